/*
 * Shows a server-defined sequence of ads full screen, one ad per opening, then hands over to
 * MainActivity and reopens itself after a server-set delay. onCreate sets up the views and calls
 * cargarAnunciosDesdeJson, whose background callback fills anuncios and the three timings, then
 * mostrarAnuncio on the main thread. mostrarAnuncio shows a video through a new ExoPlayer or an
 * image through Glide. When the media is ready it starts iniciarContador, a one-second countdown.
 * The countdown, the skip button or the end of a video leads to redirigirComoBtnSaltar, which
 * advances and saves the index under "last_ad_index" in the "ads" preferences.
 */
package ec.roaklyn.teletapia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class SecuenciaAdsActivity : AppCompatActivity() {
    private lateinit var playerView: PlayerView
    private lateinit var imageView: ImageView
    private lateinit var counterText: TextView
    private lateinit var btnSaltar: Button
    private lateinit var progressLoader: ProgressBar

    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * actual is the index into anuncios of the ad on screen.
     */
    private var anuncios: List<Anuncio> = emptyList()
    private var actual = 0
    /**
     * contador counts down the whole seconds left. conteoActivo keeps a single countdown per ad,
     * because the player's ready state can come again.
     */
    private var contador = 5
    private var esVideo = false
    private var conteoActivo = false

    /**
     * These are seconds taken from the server reply; each defaults to 5 until the reply arrives.
     */
    private var tiempoEntre = 5
    private var tiempoEsperaVideo = 5
    private var tiempoEsperaImagen = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activarModoInmersivo()
        setContentView(R.layout.activity_secuencia_ads)

        progressLoader = findViewById(R.id.progressLoader)
        playerView = findViewById(R.id.playerViewAd)
        imageView = findViewById(R.id.imageViewAd)
        counterText = findViewById(R.id.textCounter)
        btnSaltar = findViewById(R.id.btnSaltar)

        playerView.useController = false

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        btnSaltar.setOnClickListener {
            redirigirComoBtnSaltar()
        }

        cargarAnunciosDesdeJson()
    }

    private fun cargarAnunciosDesdeJson() {
        val prefs = getSharedPreferences("ads", MODE_PRIVATE)
        // The saved index can be beyond the end of a shorter new list; mostrarAnuncio wraps it
        // back to 0.
        actual = prefs.getInt("last_ad_index", 0) // Recuperar último anuncio mostrado

        val client = OkHttpClient()
        val request = Request.Builder()
            .url("https://anuncios-server.example/app/api/anuncios.php")
            .build()

        // OkHttp runs these callbacks on a background thread, so every view change and finish goes
        // through runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { finish() }
            }

            override fun onResponse(call: Call, response: Response) {
                response.body?.let { body ->
                    try {
                        val json = JSONObject(body.string())
                        // getInt throws when the key is missing, which goes to the JSONException
                        // branch; the two waits fall back to 5 instead.
                        tiempoEntre = json.getInt("tiempo_entre_anuncios")
                        tiempoEsperaVideo = json.optInt("tiempo_espera_video", 5)
                        tiempoEsperaImagen = json.optInt("tiempo_espera_imagen", 5)

                        val array = json.getJSONArray("anuncios")
                        val lista = mutableListOf<Anuncio>()
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            lista.add(
                                Anuncio(
                                    obj.getInt("id"),
                                    obj.getString("tipo"),
                                    obj.getString("url")
                                )
                            )
                        }

                        anuncios = lista
                        // A reply after Back closed the screen shows nothing.
                        runOnUiThread { if (!isFinishing) mostrarAnuncio() }
                    } catch (e: JSONException) {
                        // A body that is not JSON, or that lacks a key read with get, closes the
                        // screen as a network failure does.
                        runOnUiThread { finish() }
                    }
                }
            }
        })
    }

    private fun mostrarAnuncio() {
        // With no ads there is nothing to show, so the screen closes as a network failure does.
        if (anuncios.isEmpty()) {
            finish()
            return
        }
        // Example: a saved index of 3 with a list of 3 ads starts again at ad 0.
        if (actual >= anuncios.size) {
            actual = 0
        }

        val anuncio = anuncios[actual]
        esVideo = anuncio.tipo == "video"
        // Cleared so that this ad's first ready or loaded event starts its own countdown.
        conteoActivo = false

        btnSaltar.visibility = View.GONE
        counterText.visibility = View.VISIBLE
        contador = if (esVideo) tiempoEsperaVideo else tiempoEsperaImagen

        if (esVideo) {
            imageView.visibility = View.GONE
            playerView.visibility = View.VISIBLE

            // Each video ad gets a new player; it is kept in player so that later release calls
            // reach it.
            val exoPlayer = ExoPlayer.Builder(this).build()
            playerView.player = exoPlayer
            exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(anuncio.url)))
            exoPlayer.prepare()
            exoPlayer.play()

            progressLoader.visibility = View.VISIBLE

            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_BUFFERING,
                        Player.STATE_IDLE -> {
                            progressLoader.visibility = View.VISIBLE
                        }
                        Player.STATE_READY -> {
                            progressLoader.visibility = View.GONE
                            // Ready can be reported again after rebuffering; the flag stops a
                            // second countdown chain from starting.
                            if (!conteoActivo) {
                                conteoActivo = true
                                iniciarContador()
                            }
                        }
                        // An ended video leaves the screen even if the countdown has not finished
                        // or the skip button was never pressed.
                        Player.STATE_ENDED -> {
                            progressLoader.visibility = View.GONE
                            redirigirComoBtnSaltar()
                        }
                    }
                }
            })

            player = exoPlayer

        } else {
            playerView.visibility = View.GONE
            imageView.visibility = View.VISIBLE

            // The countdown for an image starts only once Glide delivers the drawable, so time
            // spent loading is not counted.
            Glide.with(this)
                .load(anuncio.url)
                .into(object : com.bumptech.glide.request.target.CustomTarget<android.graphics.drawable.Drawable>() {
                    override fun onResourceReady(resource: android.graphics.drawable.Drawable, transition: com.bumptech.glide.request.transition.Transition<in android.graphics.drawable.Drawable>?) {
                        imageView.setImageDrawable(resource)
                        if (!conteoActivo) {
                            conteoActivo = true
                            iniciarContador()
                        }
                    }

                    override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {}
                })

        }
    }

    /**
     * Each tick lowers contador by one after 1 s and posts itself again while it stays above 0.
     * Example: a wait of 5 shows 5, 4, 3, 2 and 1, and the final action runs 5 s after start. A
     * wait of 0 or less ends on the first tick.
     */
    private fun iniciarContador() {
        counterText.text = contador.toString()
        handler.postDelayed(object : Runnable {
            override fun run() {
                // Once the screen is closing (Back, or a video that ended), the countdown stops.
                if (isFinishing) return
                contador--
                if (contador > 0) {
                    counterText.text = contador.toString()
                    handler.postDelayed(this, 1000)
                } else {
                    counterText.visibility = View.GONE
                    // A video then waits for the skip button or for its end, while an image leaves
                    // at once.
                    if (esVideo) {
                        btnSaltar.visibility = View.VISIBLE
                        btnSaltar.setBackground(resources.getDrawable(R.drawable.boton_redondeado, null))
                        btnSaltar.requestFocus()
                    } else {
                        redirigirComoBtnSaltar()
                    }
                }
            }
        }, 1000)
    }

    /**
     * Advances to the next ad, saves it for the next opening and opens MainActivity with skipAds
     * set. It then finishes this screen. The delayed post goes to a main-looper handler, so it
     * still runs after finish and reopens this screen over MainActivity.
     */
    private fun redirigirComoBtnSaltar() {
        player?.release()
        // Example: the last of 3 ads, index 2, gives (2 + 1) % 3 = 0, so the next opening starts
        // over.
        actual = (actual + 1) % anuncios.size

        val prefs = getSharedPreferences("ads", MODE_PRIVATE)
        prefs.edit().putInt("last_ad_index", actual).apply()

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("skipAds", true)
        }
        startActivity(intent)

        // Example: tiempoEntre of 30 reopens the ads after 30000 ms.
        handler.postDelayed({
            val intentAds = Intent(this, SecuenciaAdsActivity::class.java)
            startActivity(intentAds)
        }, tiempoEntre * 1000L)

        finish()
    }

    private fun siguienteAnuncioConDelay() {
        handler.postDelayed({
            siguienteAnuncio()
        }, tiempoEntre * 1000L)
    }

    private fun siguienteAnuncio() {
        player?.release()
        actual = (actual + 1) % anuncios.size

        val prefs = getSharedPreferences("ads", MODE_PRIVATE)
        prefs.edit().putInt("last_ad_index", actual).apply()

        mostrarAnuncio()
    }

    private fun irAMain() {
        player?.release()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun activarModoInmersivo() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }

    override fun onStop() {
        super.onStop()
        player?.release()
    }

    /**
     * A video ad lost its player in onStop, so it is shown again with a new player and a new
     * countdown.
     */
    override fun onRestart() {
        super.onRestart()
        if (esVideo) {
            player?.release()
            // The pending countdown tick is dropped so that the old countdown does not run beside
            // the new one that mostrarAnuncio starts.
            handler.removeCallbacksAndMessages(null)
            mostrarAnuncio()
        }
    }
}
