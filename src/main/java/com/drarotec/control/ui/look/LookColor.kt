package com.drarotec.control.ui.look

/**
 * Palette für die Blasenfarben, je eine Farbe für hell und dunkel.
 * Text- und Meta-Farbe werden per [Contrast] aus der Grundfarbe abgeleitet.
 */
enum class LookColor(
    val key: String,
    val light: Int,
    val dark: Int,
) {
    NEUTRAL("neutral", 0xFFFFFFFF.toInt(), 0xFF241B33.toInt()),
    VIOLETT("violett", 0xFF6D28D9.toInt(), 0xFF5B21B6.toInt()),
    FLIEDER("flieder", 0xFFB9A7F7.toInt(), 0xFF7C3AED.toInt()),
    INDIGO("indigo", 0xFF4338CA.toInt(), 0xFF3730A3.toInt()),
    PFLAUME("pflaume", 0xFF9D2B7F.toInt(), 0xFF7A1F63.toInt()),
    ROSE("rose", 0xFFE8B4C8.toInt(), 0xFF8F3D5C.toInt()),
    OZEAN("ozean", 0xFF1D4ED8.toInt(), 0xFF1E40AF.toInt()),
    PETROL("petrol", 0xFF0F766E.toInt(), 0xFF115E59.toInt()),
    MOOS("moos", 0xFF15803D.toInt(), 0xFF14532D.toInt()),
    BERNSTEIN("bernstein", 0xFFA1520A.toInt(), 0xFF92400E.toInt()),
    CREME("creme", 0xFFF2E8D5.toInt(), 0xFF3A3326.toInt()),
    GRAPHIT("graphit", 0xFF3F3F46.toInt(), 0xFF27272A.toInt()),
    ;

    /**
     * The parameter shadows the property of the same name, so `this.dark` is required to read the
     * stored colour.
     */
    fun color(dark: Boolean): Int = if (dark) this.dark else light

    /**
     * Text and meta colours follow the base colour of the chosen mode, so they change together
     * with it.
     */
    fun onColor(dark: Boolean): Int = Contrast.onColor(color(dark))

    fun metaColor(dark: Boolean): Int = Contrast.metaColor(color(dark))

    companion object {
        /** Standardfarbe der ausgehenden Blasen. */
        val DEFAULT_OUT = VIOLETT

        /** Standardfarbe der eingehenden Blasen. */
        val DEFAULT_IN = NEUTRAL

        // The caller supplies the fallback because outgoing and incoming bubbles have different
        // defaults, DEFAULT_OUT and DEFAULT_IN. Null, blank or unknown input returns that
        // fallback.
        fun parse(raw: String?, fallback: LookColor): LookColor =
            entries.firstOrNull { it.key.equals(raw?.trim(), ignoreCase = true) } ?: fallback
    }
}
