/*
 * Names the chat view's font choices, each stored under a lowercase key.
 */
package com.drarotec.control.ui.look

/**
 * Schriftarten der Chat-Ansicht: plain · serif · mono.
 */
enum class LookFont(val key: String) {
    SYSTEM("system"), // Chat-Default
    SERIF("serif"),
    MONO("mono"),
    ;

    companion object {
        val DEFAULT = SYSTEM

        /**
         * Trims and matches keys case-insensitively, so null, blank or unknown input yields
         * SYSTEM.
         */
        fun parse(raw: String?): LookFont =
            entries.firstOrNull { it.key.equals(raw?.trim(), ignoreCase = true) } ?: DEFAULT
    }
}
