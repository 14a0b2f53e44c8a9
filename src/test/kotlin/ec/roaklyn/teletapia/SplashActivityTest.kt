/*
 * Checks the launch screen: the launcher intent names SplashActivity, which shows the logo, keeps
 * the screen on and plays its intro sound. It opens MainActivity and finishes after 3 seconds, and
 * it releases the sound when destroyed. A second run, backed out at 1 second, must open nothing.
 */
package ec.roaklyn.teletapia

import android.media.MediaPlayer
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun muestraElLogoSuenaYALos3SegundosAbreMain() {
        val app = RuntimeEnvironment.getApplication()
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, lanzador.component!!.className)
        // La parte del anfitrión: el reproductor conoce el sonido.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        val controlador = Robolectric.buildActivity(SplashActivity::class.java, lanzador).setup()
        val splash = controlador.get()
        assertNotNull(splash.findViewById(R.id.logoTeleTapia))
        assertTrue(splash.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // The player is a private field, read by reflection to check that it plays.
        val campo = SplashActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
        val sonido = campo.get(splash) as MediaPlayer
        assertTrue(sonido.isPlaying)

        // 2900 ms is before the deadline; the next 100 ms reaches 3000, when Main opens and the
        // splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        controlador.pause().stop().destroy()
        // END is the state MediaPlayer enters after release, so destroying the activity releases
        // the sound.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sonido).state)

        // Si se sale antes de los 3 segundos, Main ya no se abre.
        val otro = Robolectric.buildActivity(SplashActivity::class.java, lanzador).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        otro.get().onBackPressedDispatcher.onBackPressed()
        otro.pause().stop().destroy()
        // Advances past the 3-second mark to show that the pending start was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertNull(shadowOf(otro.get()).nextStartedActivity)
    }
}
