package com.drarotec.control.ui.look

import android.graphics.Typeface

/**
 * Aufgelöste Farben + Typo für eine Chat-Ansicht, getrennt nach
 * ausgehenden und eingehenden Blasen.
 */
data class LookPaint(
    val bubbleOut: Int, // Grundfarbe eigener Blasen
    val onOut: Int, // Textkontrast ausgehend
    val metaOut: Int, // Meta-Farbe ausgehend
    val bubbleIn: Int, // Grundfarbe fremder Blasen
    val onIn: Int,
    val metaIn: Int,
    val typeface: Typeface, // Chat-Schriftart
    val textSp: Float, // Fließtext-Größe
    val metaSp: Float,
    val secondarySp: Float,
) {
    /**
     * true selects the values for own bubbles. bubble, on and meta all use the same flag, so text
     * and meta colours match their bubble.
     */
    fun bubble(outgoing: Boolean): Int = if (outgoing) bubbleOut else bubbleIn

    fun on(outgoing: Boolean): Int = if (outgoing) onOut else onIn

    fun meta(outgoing: Boolean): Int = if (outgoing) metaOut else metaIn
}
