package com.drarotec.control.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView with pinch and double-tap zoom and panning. Without [cropFrame] the image is fitted
 * into the view; with one (crop screen) the image always covers that square, which is drawn as a
 * frame over a dimmed surrounding, and [cropFraction] reports the covered part.
 */
class ZoomImageView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(ctx, attrs) {

    private val m = Matrix()
    private var zoom = 1f
    private var onTap: (() -> Unit)? = null

    /** Crop mode: the square (view coordinates) the image must cover; set by the crop screen. */
    var cropFrame: RectF? = null
        private set

    private val shade = Paint().apply { color = 0x99000000.toInt() }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2f * resources.displayMetrics.density
    }

    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoomBy(d.scaleFactor, d.focusX, d.focusY)
            return true
        }
    })

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            m.postTranslate(-dx, -dy)
            clampAndApply()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onTap?.invoke()
            return onTap != null
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Zoomed in → back to the start; otherwise zoom to 2.5x around the tapped point.
            if (zoom > 1.05f) reset() else zoomBy(DOUBLE_TAP_ZOOM, e.x, e.y)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setOnSingleTap(action: () -> Unit) {
        onTap = action
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        reset()
    }

    /** Turns crop mode on: a centred square of [fraction] of the shorter view edge. */
    fun useCropFrame(fraction: Float) {
        frameShare = fraction
        reset()
    }

    private var frameShare = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        reset()
    }

    /** The part of the image inside [cropFrame], in fractions of the image (0..1); null without
     *  crop mode or image. */
    fun cropFraction(): RectF? {
        val frame = cropFrame ?: return null
        val r = imageRect() ?: return null
        return RectF(
            ((frame.left - r.left) / r.width()).coerceIn(0f, 1f),
            ((frame.top - r.top) / r.height()).coerceIn(0f, 1f),
            ((frame.right - r.left) / r.width()).coerceIn(0f, 1f),
            ((frame.bottom - r.top) / r.height()).coerceIn(0f, 1f),
        )
    }

    private fun imageRect(): RectF? {
        val d = drawable ?: return null
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return null
        return RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()).also { m.mapRect(it) }
    }

    /** The area the image is kept in: the crop frame, else the whole view. */
    private fun bounds(): RectF = cropFrame ?: RectF(0f, 0f, width.toFloat(), height.toFloat())

    private fun reset() {
        val d = drawable
        zoom = 1f
        if (d == null || width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        cropFrame = if (frameShare > 0f) {
            val side = minOf(width, height) * frameShare
            RectF((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2)
        } else null
        val b = bounds()
        val dw = d.intrinsicWidth.toFloat()
        val dh = d.intrinsicHeight.toFloat()
        // Viewer: fit inside. Crop: cover the frame.
        val s = if (cropFrame == null) minOf(b.width() / dw, b.height() / dh)
        else maxOf(b.width() / dw, b.height() / dh)
        m.setScale(s, s)
        m.postTranslate(b.centerX() - dw * s / 2, b.centerY() - dh * s / 2)
        imageMatrix = m
    }

    private fun zoomBy(factor: Float, fx: Float, fy: Float) {
        val next = (zoom * factor).coerceIn(1f, MAX_ZOOM)
        val f = next / zoom
        zoom = next
        m.postScale(f, f, fx, fy)
        clampAndApply()
    }

    /** Keeps the image over [bounds]: centred while smaller, edges never pulled inside. */
    private fun clampAndApply() {
        val r = imageRect() ?: return
        val b = bounds()
        val dx = when {
            r.width() <= b.width() -> b.centerX() - r.centerX()
            r.left > b.left -> b.left - r.left
            r.right < b.right -> b.right - r.right
            else -> 0f
        }
        val dy = when {
            r.height() <= b.height() -> b.centerY() - r.centerY()
            r.top > b.top -> b.top - r.top
            r.bottom < b.bottom -> b.bottom - r.bottom
            else -> 0f
        }
        m.postTranslate(dx, dy)
        imageMatrix = m
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        if (!scaler.isInProgress) gestures.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val frame = cropFrame ?: return
        // Dim everything outside the square, then outline it.
        val outside = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CW)
        }
        canvas.drawPath(outside, shade)
        canvas.drawRect(frame, stroke)
    }

    private companion object {
        const val MAX_ZOOM = 5f
        const val DOUBLE_TAP_ZOOM = 2.5f
    }
}
