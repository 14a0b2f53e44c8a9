/*
 * Runs a full-screen TV player that downloads a JSON channel list, reopens the channel chosen last
 * time from shared preferences, and plays channels with ExoPlayer. Some channel links are first
 * resolved to an HLS stream. onCreate starts three separate requests: the ad check, the version
 * check and the channel list. Their OkHttp callbacks run off the main thread and post to the UI
 * thread before touching views. canales, canalActual and player are shared by the list listeners,
 * remote-key handling, reporting and the lifecycle methods. onStop releases the player and
 * onResume builds a new one for canalActual.
 */
package ec.roaklyn.teletapia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Single screen that holds the channel overlay, the playback surface and the network calls that
 * feed them; all view fields are bound in onCreate before any callback can use them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Filled once from the server reply; index positions here match adapter positions, which the
     * key and click handlers rely on.
     */
    private var canales: List<Canal> = emptyList()
    private var player: ExoPlayer? = null
    private var canalActual: Canal? = null
    /**
     * Channel ids stored as strings; the set lives only in this activity instance, so a recreated
     * screen lets a channel be reported again.
     */
    private val canalesReportados = mutableSetOf<String>()


    /**
     * True while the list, number and report button are shown; onKeyDown only switches channels
     * directly while this is false.
     */
    private var controlesVisibles = false
    private lateinit var playerView: PlayerView
    private lateinit var listView: ListView
    private lateinit var textNumero: TextView
    private lateinit var bufferSpinner: ProgressBar
    private lateinit var btnReportar: LinearLayout

    /**
     * Milliseconds within which a second back press exits; after that resetBackPressed clears the
     * flag.
     */
    private val backPressDelay = 2000L
    private var backPressedOnce = false
    private val handler = Handler(Looper.getMainLooper())
    private val resetBackPressed = Runnable { backPressedOnce = false }

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * activity, the main thread here.
     */
    private val ocultarControlesHandler = Handler()
    /**
     * Hides the whole overlay; runs from the 5-second timer and also directly before the report
     * confirmation dialog.
     */
    private val ocultarControlesRunnable = Runnable {
        listView.visibility = View.GONE
        textNumero.visibility = View.GONE
        btnReportar.visibility = View.GONE
        controlesVisibles = false
    }
    private val ocultarNumeroHandler = Handler(Looper.getMainLooper())
    /**
     * Hides only the channel number that is flashed for 3 seconds after a channel starts.
     */
    private val ocultarNumeroRunnable = Runnable {
        textNumero.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts before the layout exists; if its reply asks for ads, this screen finishes and
        // hands over to the ad sequence.
        verificarMostrarAnuncios()
        setContentView(R.layout.activity_main)
        activarModoInmersivo()

        // Keeps the display awake while watching.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        verificarActualizacionDesdeJSON()

        // Two-step exit: the first press arms backPressedOnce and shows a toast; a second press
        // within backPressDelay ends every activity of the task, otherwise the posted Runnable
        // disarms it.
        onBackPressedDispatcher.addCallback(this, object :
            OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (backPressedOnce) {
                    finishAffinity()
                } else {
                    backPressedOnce = true
                    Toast.makeText(this@MainActivity, "Presiona nuevamente para salir", Toast.LENGTH_SHORT).show()
                    handler.postDelayed(resetBackPressed, backPressDelay)
                }
            }
        })

        playerView = findViewById(R.id.playerView)
        listView = findViewById(R.id.listViewCanales)
        textNumero = findViewById(R.id.textNumero)
        bufferSpinner = findViewById(R.id.bufferSpinner)
        btnReportar = findViewById(R.id.btnReportar)

        // Built-in transport controls are turned off, so a tap reaches the click listener below
        // instead.
        playerView.useController = false

        // A tap toggles the overlay; showing it gives the list focus for remote navigation and
        // starts the auto-hide timer, hiding it cancels that timer.
        playerView.setOnClickListener {
            controlesVisibles = !controlesVisibles
            listView.visibility = if (controlesVisibles) View.VISIBLE else View.GONE
            textNumero.visibility = if (controlesVisibles) View.VISIBLE else View.GONE
            btnReportar.visibility = if (controlesVisibles) View.VISIBLE else View.GONE
            if (controlesVisibles) {
                listView.requestFocus()
                reiniciarTemporizadorDeOcultamiento()
            } else {
                ocultarControlesHandler.removeCallbacks(ocultarControlesRunnable)
            }
        }

        // Long press shows an about dialog.
        playerView.setOnLongClickListener {
            AlertDialog.Builder(this)
                .setTitle("TeleTapia ")
                .setMessage(
                    "Esta aplicación fue desarrollada por Martín Ríos con el objetivo " +
                            "de facilitar el acceso gratuito a la televisión digital, especialmente para " +
                            "personas adultas mayores que requieren un sistema sencillo de usar, y para quienes cuentan con recursos económicos limitados.\n\n" +
                            "© 2021 - 2025 · Nubeclara Indie DEV"
                )
                .setPositiveButton("Aceptar", null)
                .show()
            // Returning true consumes the long press so the tap toggle does not also fire.
            true
        }

        // Reporting needs a channel that has been played; the choice is confirmed in a dialog
        // before the request is sent.
        btnReportar.setOnClickListener {
            val canal = canalActual
            if (canal != null) {
                // Hides the overlay at once so the dialog appears over the bare video.
                ocultarControlesRunnable.run()
                AlertDialog.Builder(this)
                    .setTitle("Confirmar reporte")
                    .setMessage("¿Estás seguro de que deseas reportar el canal \"${canal.nombre}\"?")
                    .setPositiveButton("Sí") { _, _ ->
                        enviarReporteCanal(canal)
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            } else {
                Toast.makeText(this, "No hay canal para reportar", Toast.LENGTH_SHORT).show()
            }
        }

        // D-pad left from the report button returns focus to the list, mirroring the right key in
        // the list listener.
        btnReportar.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listView.requestFocus()
                true
            } else {
                false
            }
        }

        // Listeners that depend on the list are only attached once this request succeeds.
        cargarCanalesDesdeURL()
    }

    override fun onResume() {
        super.onResume()
        // onStop released the player, so the channel that was playing starts again.
        if (player == null) canalActual?.let { reproducirCanal(it) }
    }

    /**
     * Cancels any pending hide and posts a fresh one, so the overlay stays up for 5 seconds after
     * the last interaction.
     */
    private fun reiniciarTemporizadorDeOcultamiento() {
        ocultarControlesHandler.removeCallbacks(ocultarControlesRunnable)
        ocultarControlesHandler.postDelayed(ocultarControlesRunnable, 5000) // 5 segundos
    }

    /**
     * Fetches the channel array; a network error only shows a toast, and the list stays empty, so
     * keys and the saved channel do nothing.
     */
    private fun cargarCanalesDesdeURL() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://teletv.example/teletapia/api/canales.php")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Error al cargar canales", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.let {
                    val json = it.string()
                    // Anonymous TypeToken subclass keeps the generic element type, which Gson
                    // needs to build Canal objects instead of maps.
                    val tipo = object : TypeToken<List<Canal>>() {}.type
                    // A body that is not a channel list, such as an error page, fails like a lost
                    // connection.
                    val lista: List<Canal>? = try { Gson().fromJson(json, tipo) } catch (e: JsonParseException) { null }
                    if (lista == null) {
                        onFailure(call, IOException("Lista de canales no válida"))
                        return
                    }
                    // Assigned on the OkHttp thread, before the UI post that builds the adapter
                    // from it.
                    canales = lista
                    runOnUiThread {
                        // Once the screen has finished (the ad sequence replaced it), nothing
                        // starts playing.
                        if (isFinishing) return@runOnUiThread
                        listView.adapter = CanalAdapter(this@MainActivity, canales)

                        // Returns false so touches still scroll and select items while resetting
                        // the hide timer.
                        listView.setOnTouchListener { _, _ ->
                            reiniciarTemporizadorDeOcultamiento()
                            false
                        }

                        // Up and down move through the list and keep the overlay alive; right
                        // jumps to the report button and consumes the key.
                        listView.setOnKeyListener { _, keyCode, event ->
                            when (keyCode) {
                                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                                    reiniciarTemporizadorDeOcultamiento()
                                }
                                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    reiniciarTemporizadorDeOcultamiento()
                                    btnReportar.requestFocus()
                                    return@setOnKeyListener true
                                }
                            }
                            false
                        }

                        // Marks the tapped row as selected, plays that channel and saves its id so
                        // the next launch starts there.
                        listView.setOnItemClickListener { _, _, position, _ ->
                            (listView.adapter as CanalAdapter).setSelectedIndex(position)
                            (listView.adapter as CanalAdapter).notifyDataSetChanged()
                            listView.setItemChecked(position, true)
                            reproducirCanal(canales[position])
                            val canal = canales[position]
                            reproducirCanal(canal)
                            val prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE)
                            prefs.edit().putInt("canal_id_guardado", canal.id).apply()
                        }

                        val prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE)
                        // With nothing saved, id 1 is tried; if no channel has that id, nothing
                        // plays until the user picks one.
                        val canalIdGuardado = prefs.getInt("canal_id_guardado", 1)
                        val canalGuardado = canales.find { canal -> canal.id == canalIdGuardado }
                        if (canalGuardado != null) {
                            // Position of the saved channel drives both the highlight and the
                            // scroll position before it starts playing.
                            val canalIndex = canales.indexOf(canalGuardado)
                            (listView.adapter as CanalAdapter).setSelectedIndex(canalIndex)
                            (listView.adapter as CanalAdapter).notifyDataSetChanged()
                            listView.setSelection(canalIndex)
                            reproducirCanal(canalGuardado)
                        }
                    }
                }
            }
        })
    }

    /**
     * Makes canal current, refreshes the number label and report button, then loads its stream
     * into the shared player, creating the player if onStop released it.
     */
    private fun reproducirCanal(canal: Canal) {
        canalActual = canal
        textNumero.text = canal.numero.toString()
        // A channel reported earlier in this instance keeps the button dimmed to 0.5 and disabled.
        if (canalesReportados.contains(canal.id.toString())) {
            btnReportar.isEnabled = false
            btnReportar.alpha = 0.5f
        } else {
            btnReportar.isEnabled = true
            btnReportar.alpha = 1.0f
        }

        if (player == null) {
            this.player = ExoPlayer.Builder(this).build()
            playerView.player = this.player
        }

        // Stops and clears the previous stream so the new item replaces it rather than queuing
        // behind it.
        this.player!!.stop()
        this.player!!.clearMediaItems()

        // Mostrar el buffer al cargar
        bufferSpinner.visibility = View.VISIBLE
        // A new listener object is added on every call to the same player instance.
        this.player!!.addListener(object : Player.Listener {
            override fun onIsLoadingChanged(isLoading: Boolean) {
                bufferSpinner.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    bufferSpinner.visibility = View.GONE
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    bufferSpinner.visibility = View.GONE
                }
            }
        })

        // Si es un enlace de Dailymotion, primero obtenemos el .m3u8 y luego reproducimos
        if (canal.url.contains("dailymotion.com")) {
            // Resolution runs on a background thread and answers later, so the player is fed from
            // a posted UI block.
            obtenerM3U8DesdeDailymotion(canal.url) { m3u8 ->
                runOnUiThread {
                    // A reply for a channel left since, or one after onStop released the player,
                    // is dropped.
                    if (canal != canalActual || this.player == null) return@runOnUiThread
                    // A null answer means no stream could be found and is reported with a toast;
                    // the spinner set above is left as the listeners leave it.
                    if (m3u8 != null) {
                        val mediaItem = MediaItem.fromUri(Uri.parse(m3u8))
                        this.player!!.setMediaItem(mediaItem)
                        this.player!!.prepare()
                        this.player!!.play()
                        textNumero.visibility = View.VISIBLE
                        ocultarNumeroHandler.removeCallbacks(ocultarNumeroRunnable)
                        // Channel number is shown for 3 seconds; removing the pending hide first
                        // restarts the count on fast switching.
                        ocultarNumeroHandler.postDelayed(ocultarNumeroRunnable, 3000)
                    } else {
                        Toast.makeText(this, "No se pudo obtener la señal del canal", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else {
            // Any other URL is handed to ExoPlayer directly.
            val mediaItem = MediaItem.fromUri(Uri.parse(canal.url))
            this.player!!.setMediaItem(mediaItem)
            this.player!!.prepare()
            this.player!!.play()
            textNumero.visibility = View.VISIBLE
            ocultarNumeroHandler.removeCallbacks(ocultarNumeroRunnable)
            ocultarNumeroHandler.postDelayed(ocultarNumeroRunnable, 3000)
        }
    }

    /**
     * Releases the player whenever the screen leaves view; the nulled field tells onResume and
     * pending stream replies to rebuild or drop.
     */
    override fun onStop() {
        super.onStop()
        player?.let {
            it.stop()
            it.release()
        }
        // Un reproductor liberado no se puede reutilizar; se crea otro al reproducir
        player = null
    }

    /**
     * Posts the channel's id, name and number with the device id as a form; the button stays
     * disabled while the request is pending.
     */
    private fun enviarReporteCanal(canal: Canal) {
        btnReportar.isEnabled = false // bloquea el botón
        val androidId = obtenerAndroidId()
        val formBody = FormBody.Builder()
            .add("id", canal.id.toString())
            .add("nombre", canal.nombre)
            .add("numero", canal.numero.toString())
            .add("device_id", androidId)
            .build()

        val request = Request.Builder()
            .url("https://teletv.example/teletapia/php/reportar_canal.php")
            .post(formBody)
            .build()

        val client = OkHttpClient()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Error al reportar canal", Toast.LENGTH_SHORT).show()
                    // A failed request re-enables the button so the user can try again.
                    btnReportar.isEnabled = true
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Reply is trimmed and lowercased, so " True\n" and "CONFIRMADO" both count as
                // acceptance.
                val respuesta = response.body?.string()?.trim()?.lowercase()

                runOnUiThread {
                    // Only an accepted reply records the channel in canalesReportados; any other
                    // reply leaves the button disabled until reproducirCanal next sets it from
                    // that set.
                    if (respuesta == "true" || respuesta == "confirmado") {
                        canalesReportados.add(canal.id.toString())
                        btnReportar.alpha = 0.5f
                        btnReportar.isEnabled = false
                        val toast = Toast.makeText(this@MainActivity, "Este canal fue reportado", Toast.LENGTH_SHORT)
                        toast.show()

                        // Ocultar el toast después de 3 segundos
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Cancels the short toast after 3 seconds.
                            toast.cancel()
                        }, 3000)

                    }
                }
            }
        })
    }

    /**
     * Device identifier sent with reports and with the registration request.
     */
    private fun obtenerAndroidId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    private fun activarModoInmersivo() {
        // Hides the status and navigation bars, with the sticky flag letting a swipe bring them
        // back briefly; the layout flags keep the video from resizing when they appear.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
    }

    /**
     * Fetches the link as JSON, reads the qualities object's auto array, and passes the URL of the
     * first entry whose type is application/x-mpegURL; a non-success status, no match or any
     * exception gives null.
     */
    private fun obtenerM3U8DesdeDailymotion(dailymotionUrl: String, callback: (String?) -> Unit) {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(dailymotionUrl)
            .header("User-Agent", "Mozilla/5.0 (Android)")
            .build()

        // Runs a blocking call on a new thread, so callback is invoked off the main thread and
        // callers must post to the UI.
        Thread {
            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        callback(null)
                        return@use
                    }
                    val body = response.body?.string() ?: ""
                    // A body that is not a JSON object throws here and ends in the catch with
                    // null.
                    val qualitiesObj = org.json.JSONObject(body)
                        .optJSONObject("qualities")
                    val autoArray = qualitiesObj?.optJSONArray("auto")
                    if (autoArray != null) {
                        for (i in 0 until autoArray.length()) {
                            val obj = autoArray.getJSONObject(i)
                            // Entries are checked in array order; for [mp4, mpegURL, mpegURL] the
                            // second entry's url is returned.
                            if (obj.optString("type") == "application/x-mpegURL") {
                                callback(obj.optString("url"))
                                return@use
                            }
                        }
                    }
                    callback(null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
            }
        }.start()
    }

    /**
     * Asks the server whether to show ads; a failure, an empty body or any value other than "si"
     * goes on to registering the device.
     */
    private fun verificarMostrarAnuncios() {
        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://teletv.example/teletapia/api/anuncios.php")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { continuarConMain() }
            }
            override fun onResponse(call: Call, response: Response) {
                response.body?.let {
                    // A body that is not JSON, such as an error page, counts as "no".
                    val json = try {
                        org.json.JSONObject(it.string())
                    } catch (e: org.json.JSONException) {
                        org.json.JSONObject()
                    }
                    val mostrar = json.optString("mostrar", "no").lowercase()
                    runOnUiThread {
                        // skipAds is set when this screen is reopened from the ad sequence, so ads
                        // are shown at most once per pass instead of looping.
                        if (mostrar == "si" && intent?.getBooleanExtra("skipAds", false) != true) {
                            // Releases a player that may already exist before this screen
                            // finishes.
                            this@MainActivity.player?.let { p ->
                                p.stop()
                                p.release()
                            }
                            val intent = Intent(this@MainActivity, SecuenciaAdsActivity::class.java)
                            intent.putExtra("skipAds", true)
                            startActivity(intent)
                            finish()
                        } else {
                            continuarConMain()
                        }
                    }
                } ?: runOnUiThread { continuarConMain() }
            }
        })
    }

    /**
     * With the overlay hidden and channels loaded, d-pad up and down switch channels directly and
     * wrap around the list.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (!controlesVisibles && canales.isNotEmpty()) {
            // Equals Canal.equals against the current channel; -1 when nothing is playing yet.
            val idxActual = canales.indexOfFirst { it == canalActual }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up moves to the next index: with 5 channels, index 4 wraps to 0, and -1 becomes
                // 0.
                val nuevoIdx = if (idxActual < canales.size - 1) idxActual + 1 else 0
                val canal = canales[nuevoIdx]
                (listView.adapter as CanalAdapter).setSelectedIndex(nuevoIdx)
                (listView.adapter as CanalAdapter).notifyDataSetChanged()
                reproducirCanal(canal)
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down moves to the previous index: index 0 wraps to 4 with 5 channels, and -1
                // also becomes 4.
                val nuevoIdx = if (idxActual > 0) idxActual - 1 else canales.size - 1
                val canal = canales[nuevoIdx]
                (listView.adapter as CanalAdapter).setSelectedIndex(nuevoIdx)
                (listView.adapter as CanalAdapter).notifyDataSetChanged()
                listView.setItemChecked(nuevoIdx, true)
                listView.setSelection(nuevoIdx)
                reproducirCanal(canal)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Compares the installed versionName with the server's version and shows a dialog only when
     * the server's is newer.
     */
    private fun verificarActualizacionDesdeJSON() {
        val url = "https://teletv.example/teletapia/api/version.php"
        val request = Request.Builder().url(url).build()
        val client = OkHttpClient()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.body?.let {
                    val jsonString = it.string()
                    // A body that is not JSON shows nothing, as a failed request does; a missing
                    // version reads as "", which is never newer.
                    val json = try { org.json.JSONObject(jsonString) } catch (e: org.json.JSONException) { return@let }
                    val versionJson = json.optString("version")
                    val mensaje = json.optString("mensaje", "Hay una nueva actualización.")
                    // A null versionName becomes the text "null" below, which compares as 0.
                    val versionInstalada = packageManager.getPackageInfo(packageName, 0).versionName

                    // Negative means the local version is older.
                    if (compararVersiones("$versionInstalada", versionJson) < 0) {
                        runOnUiThread { mostrarDialogoActualizacion(mensaje) }
                    }
                }
            }

            // A failed version check shows nothing.
            override fun onFailure(call: Call, e: IOException) {
            }
        })
    }

    private fun mostrarDialogoActualizacion(mensaje: String) {
        AlertDialog.Builder(this)
            .setTitle("Actualización disponible")
            .setMessage(mensaje)
            .setCancelable(true)
            .setPositiveButton("Aceptar", null)
            .show()
    }

    /**
     * Compares dot-separated numbers part by part, padding the shorter side with 0 and reading
     * non-numbers as 0: "1.2" against "1.10" compares 1 with 1, then 2 with 10, and returns -1;
     * "1.0" against "1" returns 0.
     */
    private fun compararVersiones(local: String, remota: String): Int {
        val partesLocal = local.split(".")
        val partesRemota = remota.split(".")
        val max = maxOf(partesLocal.size, partesRemota.size)
        for (i in 0 until max) {
            val l = partesLocal.getOrNull(i)?.toIntOrNull() ?: 0
            val r = partesRemota.getOrNull(i)?.toIntOrNull() ?: 0
            if (l < r) return -1
            if (l > r) return 1
        }
        return 0
    }

    /**
     * Registers this device's id with the server; the result is ignored and a failure is silent.
     */
    private fun continuarConMain() {
        val androidId = obtenerAndroidId()
        val formBody = FormBody.Builder().add("device_id", androidId).build()
        val request = Request.Builder()
            .url("https://teletv.example/teletapia/php/registrar_dispositivo.php")
            .post(formBody)
            .build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // Closing the response frees its connection, since the body is never read.
                response.close()
            }
        })
    }
}
