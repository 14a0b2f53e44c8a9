/*
 * Drives SecuenciaAdsActivity against ServidorFalso. anuncios() replaces the ad list in the data
 * with one entry per type given, video entries pointing at a sound file and the rest at an image,
 * and lets each test set the timing fields. abrir() saves the index of the next ad in the "ads"
 * preferences and starts the screen with skipAds, as MainActivity does. volvioAMain checks that
 * the screen handed back to MainActivity with skipAds and finished.
 */
package ec.roaklyn.teletapia

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class SecuenciaAdsActivityTest : ConServidor() {

    /** Opens the ad screen as MainActivity does, with [indice] saved as the next ad. */
    private fun abrir(indice: Int = 0): ActivityController<SecuenciaAdsActivity> {
        // commit writes synchronously, so the activity reads this index when it is created.
        app.getSharedPreferences("ads", 0).edit().putInt("last_ad_index", indice).commit()
        val intent = Intent(app, SecuenciaAdsActivity::class.java).putExtra("skipAds", true)
        return Robolectric.buildActivity(SecuenciaAdsActivity::class.java, intent).setup()
    }

    private fun contador(a: SecuenciaAdsActivity) = a.findViewById<TextView>(R.id.textCounter)
    private fun guardado() = app.getSharedPreferences("ads", 0).getInt("last_ad_index", -1)
    private fun jugador(a: SecuenciaAdsActivity) = a.findViewById<PlayerView>(R.id.playerViewAd).player as ExoPlayer?

    private fun anuncios(vararg tipos: String, cambio: JsonObject.() -> Unit = {}) = iniciarServidor {
        getAsJsonObject("anuncios").apply {
            add("anuncios", JsonArray().apply {
                tipos.forEachIndexed { i, tipo ->
                    add(JsonObject().apply {
                        // Ids start at 1, in the order the types are given.
                        addProperty("id", i + 1)
                        addProperty("tipo", tipo)
                        addProperty("url", "https://anuncios-server.example/media/" + if (tipo == "video") "tono.wav" else "anuncio.png")
                    })
                }
            })
            cambio()
        }
    }

    /** Asserts that MainActivity was opened with skipAds. */
    private fun volvioAMain(a: SecuenciaAdsActivity) {
        val main = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("skipAds", false))
        assertTrue(a.isFinishing)
    }

    @Test
    fun unaImagenCuentaVuelveAMainYLaSecuenciaSigueDespues() {
        anuncios("video", "imagen") {
            addProperty("tiempo_espera_imagen", 2)
            addProperty("tiempo_entre_anuncios", 3)
        }
        // Index 1 picks the image, whose counter runs 2 then 1 for the 2-second wait before
        // returning to Main at 2000 ms.
        val ads = abrir(indice = 1).get()
        esperar { contador(ads).text == "2" }
        assertTrue(ads.findViewById<ImageView>(R.id.imageViewAd).drawable != null)
        assertEquals(View.GONE, ads.findViewById<View>(R.id.playerViewAd).visibility)
        avanzar(1000)
        assertEquals("1", contador(ads).text)
        avanzar(1000)
        volvioAMain(ads)
        // The saved index wraps to 0, because the image was the last of the two ads.
        assertEquals(0, guardado())

        // The next ad screen opens tiempo_entre_anuncios (3 s) after returning: nothing at 2900
        // ms, started at 3000 ms.
        avanzar(2900)
        assertNull(shadowOf(ads).nextStartedActivity)
        avanzar(100)
        assertEquals(SecuenciaAdsActivity::class.java.name, shadowOf(ads).nextStartedActivity.component!!.className)
    }

    @Test
    fun unVideoCargaCuentaYOfreceSaltar() {
        anuncios("video") { addProperty("tiempo_espera_video", 1) }
        val ads = abrir().get()
        // Una tarea a la vez, para ver la pantalla justo después de que se arma el reproductor.
        val cola = shadowOf(Looper.getMainLooper())
        val fin = System.currentTimeMillis() + 20_000
        // Sleeps while the queue is idle, since the ad list arrives from a network thread.
        while (jugador(ads) == null && System.currentTimeMillis() < fin) if (cola.isIdle) Thread.sleep(5) else cola.runOneTask()
        assertEquals(View.VISIBLE, ads.findViewById<View>(R.id.progressLoader).visibility)
        // En pausa, el video corto no termina antes que la espera.
        jugador(ads)!!.pause()
        // The counter shows the 1-second wait once the video is ready; the skip button appears and
        // takes focus after that second.
        esperar { contador(ads).text == "1" }
        assertEquals(View.GONE, ads.findViewById<View>(R.id.progressLoader).visibility)
        avanzar(1000)
        val saltar = ads.findViewById<View>(R.id.btnSaltar)
        assertEquals(View.VISIBLE, saltar.visibility)
        assertTrue(saltar.isFocused)
        saltar.performClick()
        volvioAMain(ads)
    }

    @Test
    fun unVideoQueTerminaVuelveAMain() {
        // With a 60-second wait the short sound ends first, and its end alone returns to Main.
        anuncios("video") { addProperty("tiempo_espera_video", 60) }
        val ads = abrir().get()
        esperar { ads.isFinishing }
        volvioAMain(ads)
    }

    @Test
    fun siElIndiceGuardadoPasaElFinalEmpiezaPorElPrimero() {
        anuncios("imagen", "video")
        // Saved index 5 is past both ads, so the first ad, an image, shows with the counter
        // starting at 3.
        val ads = abrir(indice = 5).get()
        esperar { contador(ads).text == "3" }
        assertEquals(View.VISIBLE, ads.findViewById<View>(R.id.imageViewAd).visibility)
    }

    @Test
    fun sinServidorSinAnunciosConRespuestaInvalidaOTrasAtrasSeCierra() {
        // No server: the ad request fails and the screen closes without opening Main.
        val ads = abrir().get()
        esperar { ads.isFinishing }
        assertNull(shadowOf(ads).nextStartedActivity)

        // Atrás mientras cargan: la respuesta ya no muestra nada.
        anuncios("imagen")
        val atras = abrir()
        atras.get().onBackPressedDispatcher.onBackPressed()
        atras.pause().stop().destroy()
        // Waits in real time for the late answer to come back and be handled.
        Thread.sleep(1500)
        avanzar(50)

        // Without tiempo_entre_anuncios the answer is treated as invalid, and the screen closes.
        cambiarDatos { getAsJsonObject("anuncios").remove("tiempo_entre_anuncios") }
        val invalida = abrir().get()
        esperar { invalida.isFinishing }

        cambiarDatos {
            getAsJsonObject("anuncios").apply {
                addProperty("tiempo_entre_anuncios", 20)
                // An empty ad list also closes the screen, again without returning to Main.
                add("anuncios", JsonArray())
            }
        }
        val vacia = abrir().get()
        esperar { vacia.isFinishing }
        assertNull(shadowOf(vacia).nextStartedActivity)
    }

    @Test
    fun alDetenerseLiberaElReproductor() {
        anuncios("video")
        val controlador = abrir()
        esperar { jugador(controlador.get()) != null }
        val primero = jugador(controlador.get())!!
        // Stopping releases the player; restarting builds a new one that is not released.
        controlador.pause().stop()
        assertTrue(primero.isReleased)

        // Al volver, el video se muestra de nuevo con otro reproductor.
        controlador.restart().resume()
        assertTrue(jugador(controlador.get()) !== primero)
        assertFalse(jugador(controlador.get())!!.isReleased)
    }
}
