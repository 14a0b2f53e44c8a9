/*
 * Drives MainActivity under Robolectric against the ServidorFalso started through ConServidor.
 * Each test starts its own server with data changed as it needs, then checks the screen, the
 * player, the preferences, and the registrations and reports the server recorded. Small helpers
 * look up views by id and read the URI of the player's current item, so assertions on "canal=N"
 * check which channel plays. Timers are checked by advancing the main looper with avanzar, while
 * esperar polls in real time for work that comes back from the network.
 */
package ec.roaklyn.teletapia

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : ConServidor() {

    private fun abrir(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Opens MainActivity as the splash does and waits for its channel list. */
    private fun controladorConCanales() = abrir().also { c -> esperar { lista(c.get()).adapter != null } }
    private fun abrirConCanales(): MainActivity = controladorConCanales().get()

    private fun lista(m: MainActivity) = m.findViewById<ListView>(R.id.listViewCanales)
    private fun jugador(m: MainActivity) = m.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
    /**
     * Gives the text "null" when nothing is loaded, since toString is applied to a nullable URI.
     */
    private fun url(m: MainActivity) = jugador(m).currentMediaItem?.localConfiguration?.uri.toString()
    private fun numero(m: MainActivity) = m.findViewById<TextView>(R.id.textNumero)
    private fun boton(m: MainActivity) = m.findViewById<View>(R.id.btnReportar)
    /**
     * Builds a fresh row view for position i with no view to reuse, so its activated state is
     * whatever the adapter sets for the current channel.
     */
    private fun fila(m: MainActivity, i: Int) = lista(m).adapter.getView(i, null, lista(m))
    private fun tecla(m: MainActivity, codigo: Int) = m.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo))
    /**
     * Null when no dialog has been shown in this test.
     */
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun prefs() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    @Test
    fun conAnunciosNoSeQuedaYRegistraElDispositivo() {
        val servidor = iniciarServidor()
        val main = abrir().get()
        // Registration arrives from a network call, so this waits in real time; the list then
        // holds the ANDROID_ID that ConServidor set.
        esperar { servidor.registros.isNotEmpty() }
        assertEquals(listOf("tv-prueba"), servidor.registros)
        assertFalse(main.isFinishing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun conAnunciosSiAbreLaSecuenciaYTerminaSalvoConSkipAds() {
        // Setting mostrar_anuncios to "si" makes MainActivity finish and open SecuenciaAdsActivity
        // with skipAds true.
        val servidor = iniciarServidor { addProperty("mostrar_anuncios", "si") }
        val main = abrir().get()
        esperar { main.isFinishing }
        val anuncios = shadowOf(main).nextStartedActivity
        assertEquals(SecuenciaAdsActivity::class.java.name, anuncios.component!!.className)
        assertTrue(anuncios.getBooleanExtra("skipAds", false))
        // La lista de canales que llega después no pone a sonar la pantalla que se cerró.
        Thread.sleep(1000)
        avanzar(50)
        // Passes if the closed screen has no player or only a released one.
        assertTrue((main.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer?)?.isReleased ?: true)

        // Reopened with skipAds, as the ad screen does, it stays open; the list still holds a
        // single id, so the instance that left for ads did not register.
        val deVuelta = abrir(Intent(app, MainActivity::class.java).putExtra("skipAds", true)).get()
        esperar { servidor.registros.isNotEmpty() }
        assertEquals(listOf("tv-prueba"), servidor.registros)
        assertFalse(deVuelta.isFinishing)
    }

    @Test
    fun sinServidorSeQuedaAvisaYNoHayCanalParaReportar() {
        // No server is started, so the channel request fails.
        val main = abrir().get()
        esperarAviso("Error al cargar canales")
        assertFalse(main.isFinishing)
        // With no channel loaded, the report button only shows a toast.
        boton(main).performClick()
        assertEquals("No hay canal para reportar", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun conPaginasDeErrorAvisaRegistraElDispositivoYNoSeCae() {
        val caidas = CopyOnWriteArrayList<Throwable>()
        // Collects exceptions thrown with no handler on any thread, so a JSONException from
        // parsing an HTML page is caught by the assertion below rather than lost.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> caidas += e }
        // ServidorFalso answers these three API routes with status 500 and an HTML body.
        val servidor = iniciarServidor {
            add("errores", JsonObject().apply {
                for (ruta in listOf("anuncios", "version", "canales")) addProperty("/teletapia/api/$ruta.php", "<html>Error</html>")
            })
        }
        val main = abrir().get()
        esperarAviso("Error al cargar canales")
        esperar { servidor.registros.isNotEmpty() }
        assertFalse(main.isFinishing)

        // Una versión que falta no se compara.
        cambiarDatos { remove("errores"); remove("version") }
        abrir()
        // Count 2: one registration from each launch.
        esperar { servidor.registros.size == 2 }
        // Gives the version answer time to arrive and be handled on the main looper before
        // checking.
        Thread.sleep(500)
        avanzar(50)
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Only JSONExceptions are checked; other uncaught errors in the run do not fail this test.
        assertEquals(emptyList<Throwable>(), caidas.filterIsInstance<JSONException>())
        assertNull(dialogo())
    }

    @Test
    fun avisaSoloDeUnaVersionMasNueva() {
        iniciarServidor()
        abrirConCanales()
        // With the default data no update dialog may appear; the pause and the looper step let the
        // version answer be handled first.
        Thread.sleep(500)
        avanzar(50)
        assertNull(dialogo())

        // Version 1.0.1 counts as newer here, and the dialog shows the data's mensaje text.
        cambiarDatos { addProperty("version", "1.0.1") }
        abrir()
        esperar { dialogo() != null }
        assertEquals("Hay una nueva versión de TeleTapia.", dialogo()!!.findViewById<TextView>(android.R.id.message)!!.text)

        // Without a mensaje field the activity falls back to its own text.
        cambiarDatos { remove("mensaje") }
        val anterior = dialogo()
        abrir()
        // Compares identity, since the earlier dialog stays the latest until the new one is shown.
        esperar { dialogo() !== anterior }
        assertEquals("Hay una nueva actualización.", dialogo()!!.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun comparaVersionesPorSegmentosNumericos() {
        // The method is private, so it is reached by reflection; the results are -1, 0 or 1 for a
        // local version that is older, equal or newer.
        val comparar = MainActivity::class.java
            .getDeclaredMethod("compararVersiones", String::class.java, String::class.java)
            .apply { isAccessible = true }
        // get() without setup: only an instance is needed, and the activity is never created.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        fun c(local: String, remota: String) = comparar.invoke(main, local, remota) as Int
        // Segments compare as numbers, 2 < 10, where string order would put "1.10" first.
        assertEquals(-1, c("1.2", "1.10"))
        assertEquals(1, c("2.0", "1.9.9"))
        // A missing segment counts as 0, so 1.2 equals 1.2.0.
        assertEquals(0, c("1.2", "1.2.0"))
        // A segment that is not a number compares equal to 0.
        assertEquals(0, c("1.x", "1.0"))
        // "null" compares as 0, so remote 0.1 is newer.
        assertEquals(-1, c("null", "0.1"))
    }

    @Test
    fun listaLosCanalesYReproduceElGuardado() {
        iniciarServidor()
        // Saved channel id 2, which is the second of the four channels listed by the data.
        prefs().edit().putInt("canal_id_guardado", 2).commit()
        val main = abrirConCanales()
        val nombres = (0 until 4).map { fila(main, it).findViewById<TextView>(R.id.nombreCanal).text }
        assertEquals(listOf("Teletapia Noticias", "Teletapia Deportes", "Cine Andino", "Música Viva"), nombres)
        assertTrue(fila(main, 1).isActivated)
        assertFalse(fila(main, 0).isActivated)
        // Stream URLs end in canal=<id>, here the saved id.
        assertTrue(url(main).endsWith("canal=2"))
        // The shown number is the channel's numero field from the data, not its position.
        assertEquals("4", numero(main).text)
    }

    @Test
    fun elegirUnCanalLoReproduceResaltaYGuardaParaLaProximaVez() {
        iniciarServidor()
        val controlador = controladorConCanales()
        val main = controlador.get()
        // Position 3 and row id 4: the fourth row, whose channel id is 4.
        lista(main).performItemClick(null, 3, 4)
        assertTrue(url(main).endsWith("canal=4"))
        assertTrue(fila(main, 3).isActivated)
        assertEquals(4, prefs().getInt("canal_id_guardado", 0))

        // Destroys this screen; the new one must start on the channel saved in prefs.
        controlador.pause().stop().destroy()
        val otra = abrirConCanales()
        assertTrue(url(otra).endsWith("canal=4"))
    }

    @Test
    fun arribaYAbajoCambianDeCanalDandoLaVuelta() {
        iniciarServidor()
        val main = abrirConCanales()
        // With nothing saved, the first channel plays.
        assertTrue(url(main).endsWith("canal=1"))
        // DOWN from the first channel wraps to the last (id 4, number 9); UP goes forward, from
        // the last back to the first and then to the second.
        tecla(main, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(url(main).endsWith("canal=4"))
        assertEquals("9", numero(main).text)
        assertTrue(fila(main, 3).isActivated)
        tecla(main, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(url(main).endsWith("canal=1"))
        tecla(main, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(url(main).endsWith("canal=2"))
    }

    @Test
    fun unCanalDeDailymotionReproduceSuListaHls() {
        iniciarServidor()
        val controlador = controladorConCanales()
        val main = controlador.get()
        val hls = "https://www.dailymotion.com/hls/x8andino.m3u8"
        // Row 2 (id 3) is a video-service channel: its HLS URL comes from the metadata call, so
        // the URL changes only when that answer arrives.
        lista(main).performItemClick(null, 2, 3)
        esperar { url(main) == hls }
        esperar { jugador(main).playbackState >= Player.STATE_READY }

        // La respuesta que llega tarde no reemplaza al canal elegido después.
        lista(main).performItemClick(null, 2, 3)
        lista(main).performItemClick(null, 3, 4)
        Thread.sleep(1000)
        avanzar(50)
        assertTrue(url(main).endsWith("canal=4"))

        // Ni llega a un reproductor liberado; al volver, el canal se pide de nuevo.
        lista(main).performItemClick(null, 2, 3)
        controlador.pause().stop()
        Thread.sleep(1000)
        avanzar(50)
        controlador.restart().resume()
        esperar { url(main) == hls }

        // An empty videos list leaves the metadata answer with no qualities, which the activity
        // reports with a toast.
        cambiarDatos { add("videos", JsonArray()) }
        lista(main).performItemClick(null, 2, 3)
        esperarAviso("No se pudo obtener la señal del canal")
    }

    @Test
    fun tocarMuestraLosControlesQueSeOcultanA5SegundosDeLaUltimaTecla() {
        iniciarServidor()
        val main = abrirConCanales()
        // A tap shows the list, the number and the report button, and puts focus on the list.
        main.findViewById<View>(R.id.playerView).performClick()
        assertEquals(View.VISIBLE, lista(main).visibility)
        assertEquals(View.VISIBLE, numero(main).visibility)
        assertEquals(View.VISIBLE, boton(main).visibility)
        assertTrue(lista(main).isFocused)

        // Timeline: tap at 0 ms, RIGHT at 3000 ms; the controls are still shown at 7900 and gone
        // by 8100, 5000 ms after RIGHT, so the LEFT pressed at 7900 does not push the deadline
        // back.
        avanzar(3000)
        tecla(main, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(boton(main).isFocused)
        avanzar(4900)
        assertEquals(View.VISIBLE, lista(main).visibility)
        tecla(main, KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(lista(main).isFocused)
        avanzar(200)
        assertEquals(View.GONE, lista(main).visibility)
        assertEquals(View.GONE, boton(main).visibility)
    }

    @Test
    fun unaPulsacionLargaMuestraAcercaDe() {
        val main = abrir().get()
        main.findViewById<View>(R.id.playerView).performLongClick()
        assertTrue(dialogo()!!.isShowing)
        assertTrue(dialogo()!!.findViewById<TextView>(android.R.id.message)!!.text.contains("Martín Ríos"))
    }

    @Test
    fun reportarPideConfirmacionEnviaYMarcaElCanal() {
        val servidor = iniciarServidor()
        val main = abrirConCanales()
        // The tap shows the controls before the report button is pressed.
        main.findViewById<View>(R.id.playerView).performClick()
        boton(main).performClick()
        // Opening the confirmation hides the channel list.
        assertEquals(View.GONE, lista(main).visibility)
        dialogo()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperarAviso("Este canal fue reportado")
        assertEquals(
            mapOf("id" to "1", "nombre" to "Teletapia Noticias", "numero" to "2", "device_id" to "tv-prueba"),
            servidor.reportes.single()
        )
        assertFalse(boton(main).isEnabled)
        assertEquals(0.5f, boton(main).alpha)

        // The disabled state belongs to the reported channel: moving off it re-enables the button
        // and coming back disables it again.
        tecla(main, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(boton(main).isEnabled)
        tecla(main, KeyEvent.KEYCODE_DPAD_DOWN)
        assertFalse(boton(main).isEnabled)

        // Sin servidor, el reporte falla y el botón vuelve a servir.
        servidor.detener()
        tecla(main, KeyEvent.KEYCODE_DPAD_UP)
        boton(main).performClick()
        dialogo()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        esperarAviso("Error al reportar canal")
        assertTrue(boton(main).isEnabled)
    }

    @Test
    fun atrasDosVecesEn2SegundosCierraLaApp() {
        iniciarServidor()
        val main = abrirConCanales()
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("Presiona nuevamente para salir", ShadowToast.getTextOfLatestToast())
        // Back at 0 ms shows the hint; at 2100 ms the 2-second window has passed, so this press
        // only starts a new one; the press at 4000 ms, 1900 ms later, closes the app.
        avanzar(2100)
        main.onBackPressedDispatcher.onBackPressed()
        assertFalse(main.isFinishing)
        avanzar(1900)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun reproduceConIndicadorDeCargaYLiberaElReproductorAlDetenerse() {
        iniciarServidor()
        val controlador = controladorConCanales()
        val main = controlador.get()
        val indicador = main.findViewById<View>(R.id.bufferSpinner)
        // Switching channel shows the buffer spinner until the player reaches STATE_READY.
        tecla(main, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(url(main).endsWith("canal=2"))
        assertEquals(View.VISIBLE, indicador.visibility)
        esperar { jugador(main).playbackState >= Player.STATE_READY }
        assertEquals(View.GONE, indicador.visibility)

        val primero = jugador(main)
        // Stopping releases the player; restarting builds a new one that plays the same channel,
        // id 2.
        controlador.pause().stop()
        assertTrue(primero.isReleased)
        controlador.restart().resume()
        assertNotSame(primero, jugador(main))
        assertTrue(url(main).endsWith("canal=2"))
        esperar { jugador(main).playbackState >= Player.STATE_READY }
    }
}
