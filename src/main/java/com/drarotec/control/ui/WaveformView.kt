package com.drarotec.control.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Forma de onda desenhada a partir dos níveis em [bars] (0..100).
 */
class WaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var bars: IntArray = IntArray(0)
        set(value) { field = value; invalidate() }

    /** 0f..1f. Barras depois deste valor ficam na cor de "ainda não tocado". */
    var progress: Float = 0f
        set(value) { field = value.coerceIn(0f, 1f); invalidate() }

    private val played = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF6D28D9.toInt() }
    private val pending = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x556D28D9 }
    private val rect = RectF()

    fun setColors(playedColor: Int, pendingColor: Int) {
        played.color = playedColor
        pending.color = pendingColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val n = if (bars.isEmpty()) PLACEHOLDER else bars.size
        if (n == 0 || width == 0) return

        val slot = width / n.toFloat()
        // Each bar fills 55% of its slot, at least 1.5 px. Width 400 with 40 bars gives slot 10,
        // bar 5.5 and radius 2.75, so the ends are fully round.
        val barW = (slot * 0.55f).coerceAtLeast(1.5f)
        val radius = barW / 2f
        val cursor = progress * n

        for (i in 0 until n) {
            // Sem dados ainda, desenha barras de altura fixa.
            val level = if (bars.isEmpty()) 26 else bars[i].coerceIn(0, 100)
            // The level maps to 16%..100% of the height, never below 3 px. The placeholder level
            // 26 gives about 38%.
            val h = (height * (0.16f + 0.84f * level / 100f)).coerceAtLeast(3f)
            val cx = slot * i + slot / 2f
            val top = (height - h) / 2f
            rect.set(cx - barW / 2f, top, cx + barW / 2f, top + h)
            // A bar counts as played once the cursor passes its start. Progress 0.51 over 40 bars
            // gives 20.4, so bars 0..20 are played.
            canvas.drawRoundRect(rect, radius, radius, if (i < cursor) played else pending)
        }
    }

    private companion object {
        /** Número de barras desenhadas enquanto não há níveis. */
        const val PLACEHOLDER = 40
    }
}
