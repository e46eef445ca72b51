package com.drarotec.control.ui.look

/**
 * Das Aussehen einer Chat-Ansicht: Hintergrund, Abdunkelung (0..85 %) über einem eigenen Bild,
 * Blasenfarben, Schriftart und Schriftgröße. Global oder als aufgelöste Sicht eines Chats
 * ([LookOverride.applyTo]).
 */
data class ChatLook(
    val background: LookBg,
    val dim: Int,
    val bubbleOut: LookColor,
    val bubbleIn: LookColor,
    val font: LookFont,
    val scale: LookScale,
) {
    /**
     * Abdunkelung für das aktuelle Theme: im dunklen Modus 10 Punkte mehr, damit helle Motive
     * die dunklen Blasen nicht überstrahlen. 0 bleibt 0 (keine Abdunkelung gewählt).
     */
    fun effectiveDim(dark: Boolean): Int =
        if (dark && dim > 0) (dim + 10).coerceAtMost(85) else dim.coerceIn(0, 85)
}
