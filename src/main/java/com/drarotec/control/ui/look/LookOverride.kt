package com.drarotec.control.ui.look

/**
 * Abweichung eines Chats von seiner Vorgabe.
 *
 * Semantik je Feld: `null` = folgt der Vorgabe, Wert = abweichend.
 */
data class LookOverride(
    val background: LookBg? = null,
    val dim: Int? = null,
    val bubbleOut: LookColor? = null,
    val bubbleIn: LookColor? = null,
    val font: LookFont? = null,
    val scale: LookScale? = null,
) {
    /**
     * This is true exactly when count is 0. A field set to the same value as the base still counts
     * as a deviation.
     */
    val isEmpty: Boolean
        get() = background == null && dim == null &&
            bubbleOut == null && bubbleIn == null && font == null && scale == null

    /** Anzahl abweichender Felder. */
    val count: Int
        get() = listOfNotNull(background, dim, bubbleOut, bubbleIn, font, scale).size

    /** Die abweichende Sicht als Render-[ChatLook] (Delta über die Vorgabe). */
    fun applyTo(base: ChatLook): ChatLook = ChatLook(
        background ?: base.background,
        dim ?: base.dim,
        bubbleOut ?: base.bubbleOut,
        bubbleIn ?: base.bubbleIn,
        font ?: base.font,
        scale ?: base.scale,
    )

    companion object {
        // Every field is null, so applyTo returns a ChatLook equal to the base.
        val NONE = LookOverride()
    }
}
