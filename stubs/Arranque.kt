// Stand-in for the Android host, which Robolectric plays here; the start command, not a test:
//   mvn -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false [-Dsegundos=30] [-Ddatos=stubs/datos.json]
// It does only the host's part: starts the stand-in server, gives the device an ANDROID_ID and lets
// MediaPlayer open the intro sound, launches the activity that the manifest names as launcher,
// starts and finishes activities as they ask, runs the main looper in real time, and prints what
// the screen shows as it changes.
package ec.roaklyn.teletapia.stubs

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import ec.roaklyn.teletapia.Canal
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Arranque {

    @Test
    fun arrancar() {
        val servidor = ServidorFalso(File(System.getProperty("datos", "stubs/datos.json"))).iniciar()
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tv-arranque")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        val pila = ArrayDeque<ActivityController<out Activity>>()
        pila += abrir(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var visto = ""
        var avisos = 0
        val fin = System.currentTimeMillis() + System.getProperty("segundos", "30").toLong() * 1000
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            var abierta = false
            while (true) {
                val nueva = shadowOf(app).nextStartedActivity ?: break
                pila.lastOrNull()?.pause()?.stop()
                pila += abrir(nueva)
                abierta = true
            }
            val frente = pila.lastOrNull()
            for (c in pila.filter { it.get().isFinishing }) {
                if (c === frente && !abierta) c.pause().stop()
                c.destroy()
                pila.remove(c)
            }
            if (!abierta && frente !== pila.lastOrNull()) pila.lastOrNull()?.restart()?.resume()

            val pantalla = pila.lastOrNull()?.get() ?: break
            val dialogo = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val ahora = "[${pantalla.javaClass.simpleName}] " + textos(pantalla.window.decorView).joinToString(" | ") +
                (dialogo?.let { "\n  Diálogo: " + textos(it.window!!.decorView).joinToString(" | ") } ?: "")
            if (ahora != visto) println(ahora)
            visto = ahora
            if (ShadowToast.shownToastCount() != avisos) println("  Aviso: " + ShadowToast.getTextOfLatestToast())
            avisos = ShadowToast.shownToastCount()
        }
        if (pila.isEmpty()) println("La app se cerró.")
        servidor.detener()
    }

    @Suppress("UNCHECKED_CAST")
    private fun abrir(intent: android.content.Intent): ActivityController<out Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    /** What a view shows: its texts, the channels of a list, and what a player plays. */
    private fun textos(v: View): List<String> = when {
        v is ListView && v.adapter != null -> listOf(
            (if (v.isShown) "Lista: " else "Lista (oculta): ") +
                (0 until v.adapter.count).joinToString(", ") { (v.adapter.getItem(it) as Canal).nombre }
        )
        !v.isShown -> emptyList()
        v is PlayerView && v.player != null -> v.player!!.let { p ->
            val estado = listOf("", "inactivo", "cargando", "listo", "terminado")[p.playbackState]
            listOf("Reproduce ${p.currentMediaItem?.localConfiguration?.uri} ($estado)")
        }
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }
}
