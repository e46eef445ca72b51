package com.drarotec.control.ui.look

/**
 * Chat-Hintergründe mit je einem Farbpaar für hell und dunkel.
 *
 * Gleiche Top- und Bottom-Werte ergeben eine flache Fläche, verschiedene
 * einen Verlauf ([isGradient]). [IMAGE] steht für ein eigenes Bild und ist
 * nicht Teil der [PRESETS].
 */
enum class LookBg(
    val key: String,
    val lightTop: Int,
    val lightBottom: Int,
    val darkTop: Int,
    val darkBottom: Int,
) {
    /**
     * The first six entries repeat the same value for top and bottom in both modes, so they render
     * as flat fills.
     */
    STANDARD("standard", 0xFFF4F1FA.toInt(), 0xFFF4F1FA.toInt(), 0xFF0F0A18.toInt(), 0xFF0F0A18.toInt()),
    PAPIER("papier", 0xFFFBF9FF.toInt(), 0xFFFBF9FF.toInt(), 0xFF0B0713.toInt(), 0xFF0B0713.toInt()),
    NEBEL("nebel", 0xFFEEF1F7.toInt(), 0xFFEEF1F7.toInt(), 0xFF101419.toInt(), 0xFF101419.toInt()),
    SALBEI("salbei", 0xFFEDF4EE.toInt(), 0xFFEDF4EE.toInt(), 0xFF0C120E.toInt(), 0xFF0C120E.toInt()),
    SAND("sand", 0xFFF8F2E8.toInt(), 0xFFF8F2E8.toInt(), 0xFF14110B.toInt(), 0xFF14110B.toInt()),
    SCHIEFER("schiefer", 0xFFE9E9F0.toInt(), 0xFFE9E9F0.toInt(), 0xFF0D0D12.toInt(), 0xFF0D0D12.toInt()),
    /**
     * From here on, top and bottom differ, which makes isGradient true for these entries.
     */
    LILA("lila", 0xFFF1ECFE.toInt(), 0xFFE2DAFA.toInt(), 0xFF1A1030.toInt(), 0xFF0B0616.toInt()),
    DAEMMERUNG("daemmerung", 0xFFFDE7F3.toInt(), 0xFFEAE2FB.toInt(), 0xFF2A0F24.toInt(), 0xFF0F0A1A.toInt()),
    TIEFE("tiefe", 0xFFE4ECFB.toInt(), 0xFFE9E4FB.toInt(), 0xFF0B1226.toInt(), 0xFF140C22.toInt()),
    WALD("wald", 0xFFE6F3EC.toInt(), 0xFFEAF3E4.toInt(), 0xFF071A14.toInt(), 0xFF0D1A0C.toInt()),
    /** Eigenes Bild — Fläche neutral, das Motiv trägt den Hintergrund. */
    IMAGE("bild", 0xFFF4F1FA.toInt(), 0xFFF4F1FA.toInt(), 0xFF0F0A18.toInt(), 0xFF0F0A18.toInt()),
    ;

    fun top(dark: Boolean): Int = if (dark) darkTop else lightTop

    fun bottom(dark: Boolean): Int = if (dark) darkBottom else lightBottom

    /**
     * One differing pair is enough to count as a gradient. LILA differs in both modes; STANDARD
     * differs in neither.
     */
    val isGradient: Boolean
        get() = lightTop != lightBottom || darkTop != darkBottom

    companion object {
        val DEFAULT = STANDARD

        /** Alle auswählbaren Vorlagen ohne [IMAGE]. */
        val PRESETS: List<LookBg> = entries.filter { it != IMAGE }

        /**
         * The key is trimmed and compared ignoring case. Null, blank or unknown input yields
         * STANDARD. "bild" still resolves to IMAGE even though IMAGE is not in PRESETS.
         */
        fun parse(raw: String?): LookBg =
            entries.firstOrNull { it.key.equals(raw?.trim(), ignoreCase = true) } ?: DEFAULT
    }
}
