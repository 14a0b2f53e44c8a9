/*
 * Opens the app with a splash screen: a full-screen layout without system bars that keeps the
 * screen on while an intro sound plays. After 3 s it opens MainActivity and closes. The handler
 * and the sound player are fields so that onDestroy can cancel the pending move and release the
 * sound.
 */
package ec.roaklyn.teletapia

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        activarModoInmersivo()

        // 🔹 Mantener pantalla encendida
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        reproducirSonido()

        // Tiempo en milisegundos: 3000ms = 3s
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 3000)
    }

    private fun reproducirSonido() {
        // MediaPlayer.create returns null when the sound cannot be set up, so the safe call skips
        // playback and the splash continues silently.
        mediaPlayer = MediaPlayer.create(this, R.raw.sonido_intro)
        mediaPlayer?.start()
    }

    private fun activarModoInmersivo() {
        window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }

    /**
     * The sound player is released here, which also stops a sound still playing when the splash
     * closes. A splash closed before 3 s no longer opens MainActivity.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
