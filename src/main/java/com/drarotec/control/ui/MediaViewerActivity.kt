package com.drarotec.control.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.drarotec.control.AegisApp
import com.drarotec.control.R
import com.drarotec.control.messaging.media.MediaFiles
import java.io.File

/**
 * Full-screen viewer for an image file. Tapping the photo toggles the chrome
 * (title + actions), so the picture can get the whole screen.
 *
 * The file arrives as a path, optionally with a caption; without one the
 * caption is built from the file itself.
 */
class MediaViewerActivity : AppCompatActivity() {

    private lateinit var chrome: View

    override fun onCreate(s: Bundle?) {
        if ((application as AegisApp).settings.blockScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }
        super.onCreate(s)
        setContentView(R.layout.activity_media_viewer)

        val file = intent.getStringExtra(EXTRA_PATH)?.let { File(it) }
        if (file == null || !file.isFile) {
            finish()
            return
        }
        chrome = findViewById(R.id.chrome)

        findViewById<TextView>(R.id.title).text = file.name
        findViewById<TextView>(R.id.subtitle).text =
            intent.getStringExtra(EXTRA_SUBTITLE) ?: subtitleFor(file)

        findViewById<ImageButton>(R.id.close).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.share).setOnClickListener { share(file) }

        // Decode with the long edge capped; only if that fails, fall back to a
        // plain decode of the file.
        val bitmap = MediaFiles.decodeScaled(file, MAX_EDGE) ?: BitmapFactory.decodeFile(file.absolutePath)
        if (bitmap == null) {
            // A format Android cannot decode. Bow out rather than show emptiness.
            finish()
            return
        }

        findViewById<ZoomImageView>(R.id.photo).apply {
            setImageBitmap(bitmap)
            // A single tap toggles the chrome.
            setOnSingleTap { toggleChrome() }
        }
    }

    private fun toggleChrome() {
        val show = chrome.visibility != View.VISIBLE
        chrome.animate()
            .alpha(if (show) 1f else 0f)
            .setDuration(150L)
            .withStartAction { if (show) { chrome.alpha = 0f; chrome.visibility = View.VISIBLE } }
            .withEndAction { if (!show) chrome.visibility = View.GONE }
            .start()
    }

    /**
     * Day · time · size of the file; without a modification time only the
     * size.
     */
    private fun subtitleFor(file: File): String {
        val modified = file.lastModified()
        if (modified <= 0) return MediaFiles.humanSize(file.length())
        val day = TimeFormat.daySeparator(this, modified)
        val time = TimeFormat.time(modified)
        return "$day · $time · ${MediaFiles.humanSize(file.length())}"
    }

    private fun share(file: File) {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = MediaFiles.guessMime(file.name)
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.action_share)))
        } catch (e: Exception) {
            Toast.makeText(this, UiError.message(this, UiError.Where.MEDIA, e), Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val EXTRA_PATH = "path"
        private const val EXTRA_SUBTITLE = "subtitle"

        /** Cap for the long edge of the decoded image. */
        private const val MAX_EDGE = 2048
    }
}
