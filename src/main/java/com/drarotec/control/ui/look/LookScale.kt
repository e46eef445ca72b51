/*
 * Defines chat text size steps, each pairing a stored key with a size multiplier.
 */
package com.drarotec.control.ui.look

/**
 * Schriftgrößen der Chat-Ansicht. Stufen S/M/L/XL ≙ 0.88/1.0/1.14/1.32x.
 */
enum class LookScale(val key: String, val factor: Float) {
    S("s", 0.88f),
    M("m", 1.00f),
    L("l", 1.14f),
    XL("xl", 1.32f),
    ;

    companion object {
        val DEFAULT = M

        /**
         * Matching ignores case and surrounding spaces, so " XL " gives XL, while null or unknown
         * keys give M with factor 1.0.
         */
        fun parse(raw: String?): LookScale =
            entries.firstOrNull { it.key.equals(raw?.trim(), ignoreCase = true) } ?: DEFAULT
    }
}
