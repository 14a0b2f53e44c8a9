package ec.roaklyn.teletapia

import android.os.Looper
import android.provider.Settings
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ec.roaklyn.teletapia.stubs.ServidorFalso
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Base of the tests that run the app against the stand-in server, each with its own data. */
@RunWith(RobolectricTestRunner::class)
abstract class ConServidor {
    protected val app get() = RuntimeEnvironment.getApplication()
    private val datos = File.createTempFile("datos", ".json").apply { deleteOnExit() }
    private var servidor: ServidorFalso? = null

    @Before
    fun dispositivo() {
        // La parte del anfitrión: un dispositivo tiene su ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "tv-prueba")
        datos.writeText(File("stubs/datos.json").readText())
    }

    @After
    fun detenerServidor() {
        servidor?.detener()
    }

    /** Starts the stand-in with stubs/datos.json, changed by [cambio]. */
    protected fun iniciarServidor(cambio: JsonObject.() -> Unit = {}): ServidorFalso {
        cambiarDatos(cambio)
        return ServidorFalso(datos).iniciar().also { servidor = it }
    }

    /** Changes the data that the running stand-in answers from. */
    protected fun cambiarDatos(cambio: JsonObject.() -> Unit) {
        val json = JsonParser.parseString(datos.readText()).asJsonObject
        json.cambio()
        datos.writeText(json.toString())
    }

    /** Runs the main looper in real time until [condicion] holds. */
    protected fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20_000
        while (!condicion()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin)
            avanzar(50)
            Thread.sleep(20)
        }
    }

    protected fun avanzar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun esperarAviso(texto: String) = esperar { ShadowToast.showedToast(texto) }
}
