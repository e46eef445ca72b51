package com.drarotec.control.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.LruCache

/**
 * Runde Profilbilder: das geladene Bild, sonst die Initialen auf einer aus dem Handle
 * abgeleiteten Farbe (gleicher Handle → gleiche Farbe, auf jedem Gerät).
 */
object Avatars {

    private val PALETTE = intArrayOf(
        0xFF6D28D9.toInt(), 0xFF4338CA.toInt(), 0xFF1D4ED8.toInt(), 0xFF0F766E.toInt(),
        0xFF15803D.toInt(), 0xFFA1520A.toInt(), 0xFF9D2B7F.toInt(), 0xFFB42318.toInt(),
    )

    /** Decoded pictures per "handle:version"; [NONE] remembers a version without a picture. */
    private val cache = LruCache<String, Any>(64)
    private val NONE = Any()

    /**
     * The picture of [handle] at profile [version], loaded through [loader] only when this
     * version is not cached yet; the initials of [name] when there is none.
     */
    fun drawable(handle: String, name: String, version: Long, loader: () -> ByteArray?): Drawable {
        val key = "$handle:$version"
        val hit = cache.get(key) ?: (decode(runCatching { loader() }.getOrNull()) ?: NONE).also { cache.put(key, it) }
        return if (hit is Bitmap) CircleBitmap(hit) else drawable(handle, name)
    }

    /** Initials of [name] (else of [handle]) on the handle's colour. */
    fun drawable(handle: String, name: String): Drawable {
        val color = PALETTE[Math.floorMod(handle.hashCode(), PALETTE.size)]
        return Initials(initials(name.ifBlank { handle }), color)
    }

    /** A round drawable of the image [bytes]; null for null, empty or undecodable bytes. */
    fun fromBytes(bytes: ByteArray?): Drawable? = decode(bytes)?.let { CircleBitmap(it) }

    private fun decode(bytes: ByteArray?): Bitmap? =
        if (bytes == null || bytes.isEmpty()) null
        else runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()

    /** First letters of the first two words, upper case; "?" when there is no letter or digit. */
    private fun initials(text: String): String {
        val words = text.trim().removePrefix("@").split(Regex("[\\s._-]+")).filter { it.isNotEmpty() }
        return words.take(2).mapNotNull { w -> w.firstOrNull { it.isLetterOrDigit() } }
            .joinToString("").uppercase().ifEmpty { "?" }
    }

    private class Initials(private val text: String, color: Int) : Drawable() {
        private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val fg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = 0xFFFFFFFF.toInt()
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            val r = minOf(b.width(), b.height()) / 2f
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, bg)
            fg.textSize = r * (if (text.length > 1) 0.8f else 0.95f)
            // Centre the text vertically on its ascent/descent.
            val y = b.exactCenterY() - (fg.descent() + fg.ascent()) / 2
            canvas.drawText(text, b.exactCenterX(), y, fg)
        }

        override fun setAlpha(alpha: Int) {
            bg.alpha = alpha
            fg.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            bg.colorFilter = colorFilter
            fg.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /** The bitmap centre-cropped into a circle. */
    private class CircleBitmap(private val bmp: Bitmap) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            if (b.isEmpty || bmp.width <= 0 || bmp.height <= 0) return
            val side = minOf(b.width(), b.height()).toFloat()
            val s = side / minOf(bmp.width, bmp.height)
            paint.shader.setLocalMatrix(Matrix().apply {
                setScale(s, s)
                postTranslate(b.exactCenterX() - bmp.width * s / 2, b.exactCenterY() - bmp.height * s / 2)
            })
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), side / 2, paint)
        }

        override fun getIntrinsicWidth() = bmp.width

        override fun getIntrinsicHeight() = bmp.height

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
