// Stand-in for the servers that the app calls and that can't be had here: its backend
// (teletv.example), its ad server (anuncios-server.example) and the video service's metadata
// (www.dailymotion.com). One HTTPS server on 127.0.0.1:443 answers them all from a data file
// (stubs/datos.json, read again on each request) and serves the media in stubs/media. stubs/hosts
// points those names at it, and stubs/certificado.p12 (password "teletapia") is its certificate.
package ec.roaklyn.teletapia.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ServidorFalso(val datos: File, private val puerto: Int = 443) {
    /** The device ids registered, in order. */
    val registros = CopyOnWriteArrayList<String>()

    /** The form fields of each report. */
    val reportes = CopyOnWriteArrayList<Map<String, String>>()

    private val carpeta = File("stubs")
    private var servidor: HttpsServer? = null

    fun iniciar(): ServidorFalso {
        val clave = "teletapia".toCharArray()
        val almacen = KeyStore.getInstance("PKCS12")
        File(carpeta, "certificado.p12").inputStream().use { almacen.load(it, clave) }
        val claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        claves.init(almacen, clave)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(claves.keyManagers, null, null)

        servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", puerto), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool()
            createContext("/") { atender(it) }
            start()
        }
        return this
    }

    fun detener() {
        servidor?.stop(0)
        servidor = null
    }

    private fun leerDatos(): JsonObject = JsonParser.parseString(datos.readText()).asJsonObject

    private fun atender(intercambio: HttpExchange) = intercambio.use {
        val ruta = it.requestURI.path
        val d = leerDatos()
        // A route named under "errores" answers that error page instead, as a failing server does.
        val error = d.getAsJsonObject("errores")?.get(ruta)
        when {
            error != null -> enviar(it, 500, "text/html", error.asString.toByteArray())
            ruta == "/teletapia/api/anuncios.php" ->
                json(it, JsonObject().apply { add("mostrar", d.get("mostrar_anuncios")) })
            ruta == "/teletapia/api/version.php" -> json(it, JsonObject().apply {
                d.get("version")?.let { v -> add("version", v) }
                d.get("mensaje")?.let { m -> add("mensaje", m) }
            })
            ruta == "/teletapia/api/canales.php" -> json(it, d.get("canales"))
            ruta == "/teletapia/php/registrar_dispositivo.php" -> {
                registros += formulario(it)["device_id"].orEmpty()
                texto(it, "ok")
            }
            ruta == "/teletapia/php/reportar_canal.php" -> {
                val campos = formulario(it)
                reportes += campos
                val delListado = d.getAsJsonArray("canales")
                    .any { c -> c.asJsonObject.get("id").asString == campos["id"] }
                texto(it, if (delListado) "true" else "canal desconocido")
            }
            // The video service: metadata for a video id, and its HLS playlist.
            ruta.startsWith("/player/metadata/video/") -> {
                val id = ruta.substringAfterLast('/')
                val auto = JsonArray()
                if (d.getAsJsonArray("videos").any { v -> v.asString == id }) {
                    auto.add(JsonObject().apply {
                        addProperty("type", "application/x-mpegURL")
                        addProperty("url", "https://www.dailymotion.com/hls/$id.m3u8")
                    })
                }
                json(it, JsonObject().apply { add("qualities", JsonObject().apply { add("auto", auto) }) })
            }
            // Every id gets the same one-segment playlist of a 3-second audio file, whereas the
            // real video service serves each video's own stream.
            ruta.startsWith("/hls/") -> enviar(
                it, 200, "application/x-mpegURL",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXTINF:3.0,\n/media/tono.mp3\n#EXT-X-ENDLIST\n"
                    .toByteArray()
            )
            ruta == "/app/api/anuncios.php" -> json(it, d.get("anuncios"))
            ruta.startsWith("/media/") && File(carpeta, ruta).isFile -> {
                val archivo = File(carpeta, ruta)
                val tipo = mapOf("wav" to "audio/wav", "mp3" to "audio/mpeg", "png" to "image/png")
                enviar(it, 200, tipo[archivo.extension] ?: "application/octet-stream", archivo.readBytes())
            }
            else -> enviar(it, 404, "text/plain", "no encontrado".toByteArray())
        }
    }

    private fun formulario(intercambio: HttpExchange): Map<String, String> =
        intercambio.requestBody.readBytes().toString(Charsets.UTF_8).split('&')
            .filter { it.contains('=') }
            .associate { campo ->
                val (nombre, valor) = campo.split('=', limit = 2)
                URLDecoder.decode(nombre, "UTF-8") to URLDecoder.decode(valor, "UTF-8")
            }

    private fun json(intercambio: HttpExchange, cuerpo: Any?) =
        enviar(intercambio, 200, "application/json", cuerpo.toString().toByteArray())

    private fun texto(intercambio: HttpExchange, cuerpo: String) =
        enviar(intercambio, 200, "text/plain", cuerpo.toByteArray())

    private fun enviar(intercambio: HttpExchange, estado: Int, tipo: String, cuerpo: ByteArray) {
        intercambio.responseHeaders.set("Content-Type", tipo)
        intercambio.sendResponseHeaders(estado, cuerpo.size.toLong())
        intercambio.responseBody.write(cuerpo)
    }
}
