package com.drarotec.control.ui.look

/**
 * WCAG contrast (BT.709 relative luminance, sRGB decoding point 0.03928).
 *
 * Two text tiers per bubble:
 *  - PRIMARY: text, pure white or [INK], whichever contrasts more with the bubble ([MIN_TEXT] = 4.5:1
 *    is the WCAG AA threshold).
 *  - META: the derived secondary text — the primary colour blended toward the background with
 *    [META_ALPHA]; [MIN_META] = 3.0 is the WCAG AA large-text threshold.
 */
object Contrast {

    const val WHITE = 0xFFFFFFFF.toInt()
    const val INK = 0xFF14101C.toInt()

    /** WCAG AA threshold for primary text. */
    const val MIN_TEXT = 4.5
    /** For the secondary (meta) text: the WCAG AA large-text threshold. */
    const val MIN_META = 3.0
    /** Alpha of the derived meta ink toward the background — see the class KDoc. */
    const val META_ALPHA = 0.72f

    private fun channel(v: Int): Double {
        val c = v / 255.0
        // This is the sRGB-to-linear decode; channel 128 gives 0.502, which becomes about 0.216.
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    fun luminance(color: Int): Double {
        val r = channel((color shr 16) and 0xFF)
        val g = channel((color shr 8) and 0xFF)
        val b = channel(color and 0xFF)
        // Rec. 709 weights are used, and the alpha byte is ignored.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    fun ratio(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        val hi = maxOf(la, lb)
        val lo = minOf(la, lb)
        // The +0.05 term keeps the ratio finite. White against black gives 1.05/0.05 = 21, the
        // maximum.
        return (hi + 0.05) / (lo + 0.05)
    }

    /** Primary text colour against [background] — white or [INK], whichever ratio is higher
     *  (white on a tie). */
    fun onColor(background: Int): Int =
        if (ratio(WHITE, background) >= ratio(INK, background)) WHITE else INK

    /** Secondary (meta) text colour = the primary colour blended toward the background with
     *  [META_ALPHA]. */
    fun metaColor(background: Int): Int = blend(onColor(background), background, META_ALPHA)

    /** Mixes [fg] and [bg] by [alpha] (0..1); the result is opaque. */
    fun blend(fg: Int, bg: Int, alpha: Float): Int {
        val a = alpha.coerceIn(0f, 1f)
        fun mix(shift: Int): Int {
            val cf = (fg shr shift) and 0xFF
            val cb = (bg shr shift) and 0xFF
            // For example, fg 255, bg 0 and alpha 0.72 give 183.6, which rounds to 184.
            return Math.round(cf * a + cb * (1 - a)).coerceIn(0, 255)
        }
        return 0xFF000000.toInt() or (mix(16) shl 16) or (mix(8) shl 8) or mix(0)
    }

    /** [color] with the alpha [alphaPercent] (0..100). */
    fun withAlpha(color: Int, alphaPercent: Int): Int {
        // Integer division truncates here: 20% gives 51 and 85% gives 216 out of 255.
        val a = (alphaPercent.coerceIn(0, 100) * 255 / 100) shl 24
        return (color and 0x00FFFFFF) or a
    }
}
