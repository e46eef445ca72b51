package com.drarotec.control.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drarotec.control.R
import com.drarotec.control.messaging.ProfileImages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Quadratischer Zuschnitt eines Profilbilds: verschieben, zoomen, in 90°-Schritten drehen.
 * Liefert die Bild-URI zurück und den gewählten Ausschnitt als [ProfileImages.Crop]
 * (Bruchteile des EXIF-korrigierten und gedrehten Bildes); kodiert wird erst beim Aufrufer.
 */
class CropActivity : AppCompatActivity() {

    private lateinit var cropView: ZoomImageView
    private lateinit var uri: Uri

    /** EXIF-corrected work buffer; the view shows it turned by [rotation]. */
    private var source: Bitmap? = null
    private var rotation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uri = intent.data ?: run { finish(); return }
        setContentView(R.layout.activity_crop)
        title = getString(R.string.crop_title)

        cropView = findViewById(R.id.crop_view)
        cropView.useCropFrame(FRAME_SHARE)
        findViewById<View>(R.id.crop_cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.crop_rotate).setOnClickListener { rotate() }
        findViewById<View>(R.id.crop_accept).setOnClickListener { accept() }

        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) { ProfileImages.decodeForCrop(this@CropActivity, uri) }
            if (bmp == null) {
                Toast.makeText(this@CropActivity, R.string.err_avatar_decode, Toast.LENGTH_LONG).show()
                finish()
                return@launch
            }
            source = bmp
            show()
        }
    }

    private fun rotate() {
        if (source == null) return
        rotation = (rotation + 90) % 360
        show()
    }

    /** Shows the buffer turned the same way ProfileImages.encode will turn it. */
    private fun show() {
        val src = source ?: return
        val shown = if (rotation == 0) src else {
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }
        cropView.setImageBitmap(shown)
    }

    private fun accept() {
        val rect = cropView.cropFraction() ?: return
        setResult(
            RESULT_OK,
            Intent().setData(uri)
                .putExtra(EXTRA_RECT, floatArrayOf(rect.left, rect.top, rect.right, rect.bottom))
                .putExtra(EXTRA_ROTATION, rotation),
        )
        finish()
    }

    companion object {
        private const val EXTRA_RECT = "crop_rect"
        private const val EXTRA_ROTATION = "crop_rotation"

        /** The frame takes this share of the shorter screen edge. */
        private const val FRAME_SHARE = 0.86f

        fun intent(ctx: Context, uri: Uri): Intent = Intent(ctx, CropActivity::class.java).setData(uri)

        /** The picked image and its crop from a RESULT_OK intent; null when anything is missing. */
        fun result(data: Intent?): Pair<Uri, ProfileImages.Crop>? {
            val uri = data?.data ?: return null
            val r = data.getFloatArrayExtra(EXTRA_RECT)?.takeIf { it.size == 4 } ?: return null
            val rotation = data.getIntExtra(EXTRA_ROTATION, 0)
            return uri to ProfileImages.Crop(RectF(r[0], r[1], r[2], r[3]), rotation)
        }
    }
}
