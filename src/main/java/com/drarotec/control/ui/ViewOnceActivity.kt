/*
 * Shows one view-once photo message and then gets rid of it. onCreate finds the message from the
 * intent extras and closes if anything is missing or the message was already opened. load
 * downloads the attachment on the IO dispatcher while showing progress, then decodes and displays
 * it. Once the photo is on screen, burn consumes the message and the 20-second countdown starts.
 * Leaving the screen finishes the activity, and onDestroy stops the timer, calls burn and shreds
 * the downloaded file.
 */
package com.drarotec.control.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drarotec.control.R
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.data.Db
import com.drarotec.control.messaging.media.MediaFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Visualização única:
 *  - a tela usa FLAG_SECURE;
 *  - a contagem só começa quando a mídia já está na tela;
 *  - ao fechar, o arquivo é apagado e, ao reabrir uma mensagem já aberta, a tela só avisa e fecha.
 */
class ViewOnceActivity : AppCompatActivity() {

    private lateinit var messenger: Messenger
    private var msg: Db.Msg? = null
    private var file: File? = null
    private var timer: CountDownTimer? = null
    /**
     * Set before the consume call is launched, so the later call from onDestroy does nothing. If
     * load never reaches burn, onDestroy still consumes the message.
     */
    private var burned = false

    override fun onCreate(s: Bundle?) {
        // A barreira de verdade: vale no seletor de apps recentes e em qualquer captura de tela.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // The flag is set before any content view exists, so the first frame is already protected.
        super.onCreate(s)
        setContentView(R.layout.activity_view_once)

        // Each missing piece ends the screen early. A missing messageId becomes -1 and is searched
        // like any other id.
        messenger = Messenger.get(this) ?: run { finish(); return }
        val other = intent.getStringExtra("other") ?: run { finish(); return }
        val id = intent.getLongExtra("messageId", -1)
        msg = messenger.messages(other).firstOrNull { it.id == id }
        val m = msg ?: run { finish(); return }

        findViewById<ImageButton>(R.id.close).setOnClickListener { finish() }

        // This check runs before load, so an opened message is never downloaded again.
        if (m.opened) {
            Toast.makeText(this, R.string.vo_already_opened, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        load(m)
    }

    private fun load(m: Db.Msg) {
        val loading = findViewById<View>(R.id.loading)
        val bar = findViewById<ProgressBar>(R.id.loading_bar)
        val text = findViewById<TextView>(R.id.loading_text)
        loading.visibility = View.VISIBLE

        lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    messenger.downloadAttachment(m) { p ->
                        runOnUiThread {
                            bar.progress = p.percent
                            text.text = getString(R.string.media_progress, p.percent)
                        }
                    }
                }
            }
            val f = result.getOrNull()

            // Both a thrown error and a result that is not a regular file end up here. Without an
            // exception, a plain Exception is passed to UiError.
            if (f == null || !f.isFile) {
                Toast.makeText(
                    this@ViewOnceActivity,
                    UiError.message(this@ViewOnceActivity, UiError.Where.MEDIA,
                        result.exceptionOrNull() ?: Exception()),
                    Toast.LENGTH_LONG
                ).show()
                finish()
                return@launch
            }

            // The file is stored before decoding, so onDestroy shreds it even when decoding fails.
            file = f
            val bmp = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(f.absolutePath) }
            if (bmp == null) {
                finish()
                return@launch
            }
            findViewById<ImageView>(R.id.photo).setImageBitmap(bmp)

            loading.visibility = View.GONE

            // O tempo só anda com a mídia visível.
            burn()
            startCountdown()
        }
    }

    private fun startCountdown() {
        val label = findViewById<TextView>(R.id.countdown)
        // Only one countdown may run at a time.
        timer?.cancel()
        timer = object : CountDownTimer(VIEW_MS, 1000) {
            override fun onTick(ms: Long) {
                // Integer division truncates, so a tick at 18950 ms shows 18.
                label.text = getString(R.string.vo_seconds_left, (ms / 1000).toInt())
            }
            override fun onFinish() = finish()
        }.start()
    }

    /** Consome a mensagem de visualização única, uma vez só. */
    private fun burn() {
        if (burned) return
        burned = true
        val m = msg ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            // Failures while consuming are ignored here.
            runCatching { messenger.consumeViewOnce(m) }
        }
    }

    /**
     * Any pause, such as switching apps, ends the viewing. The isFinishing check avoids a second
     * finish.
     */
    override fun onPause() {
        super.onPause()
        // Sair da tela encerra a visualização.
        if (!isFinishing) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        burn()
        MediaFiles.shred(file)
        findViewById<ImageView>(R.id.photo)?.setImageDrawable(null)
    }

    private companion object {
        // Duração da visualização, em ms.
        const val VIEW_MS = 20_000L
    }
}
