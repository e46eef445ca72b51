package com.drarotec.control.messaging

import com.drarotec.control.R
import java.text.Normalizer

/**
 * User handles: the human-facing address.
 *
 * Rules:
 *  - [MIN] to [MAX] characters
 *  - case-insensitive (always stored lowercase)
 */
object Handles {
    const val MIN = 3
    const val MAX = 32
    const val DISPLAY_MAX = MAX
    const val PATTERN = "[a-z0-9][a-z0-9._-]{1,30}[a-z0-9]"

    private val RE = Regex(PATTERN)

    fun isValid(handle: String): Boolean = RE.matches(handle)

    /**
     * Normalise user input — lowercase, trim, drop characters not in the
     * allowed set, and cap at [MAX].
     */
    fun normalize(raw: String): String {
        val lowered = raw.trim().lowercase()
        // Keep only allowed characters.
        val sb = StringBuilder()
        for (c in lowered) if (isAllowed(c)) sb.append(c)
        return sb.toString().take(MAX)
    }

    /** Error string resource id to show under the field, or null if valid. */
    fun validationError(handle: String): Int? = when {
        handle.isBlank() -> R.string.err_handle_empty
        handle.length < MIN -> R.string.err_handle_short
        handle.length > MAX -> R.string.err_handle_long
        !isValid(handle) -> R.string.err_handle_chars
        else -> null
    }

    /** Error string resource id if the display name is too long, else null. */
    fun displayError(display: String): Int? =
        if (display.length > DISPLAY_MAX) R.string.err_display_long else null

    /**
     * Build a handle from a display name: allowed characters are kept and each
     * run of other characters becomes a single '-'. Empty if nothing usable
     * survives.
     */
    fun fromDisplayName(display: String): String {
        val out = transliterate(display.trim().lowercase())
        val sb = StringBuilder()
        for (c in out) {
            if (isAllowed(c)) {
                sb.append(c)
            } else if (sb.isNotEmpty() && sb.last() != '-') {
                sb.append('-')
            }
        }
        var s = sb.toString().trim(*charArrayOf('-', '.', '_'))
        if (s.length > MAX) s = s.substring(0, MAX).trim(*charArrayOf('-', '.', '_'))
        return s
    }

    /** Character folding applied before filtering, followed by NFD
     * normalisation and a pattern-based cleanup. */
    private fun transliterate(s: String): String {
        var t = s
            .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
            .replace("ß", "ss").replace("æ", "ae").replace("ø", "oe")
            .replace("å", "aa").replace("œ", "oe").replace("ł", "l")
            .replace("đ", "d").replace("þ", "th")
        t = Normalizer.normalize(t, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        return t
    }

    fun isAllowed(c: Char): Boolean =
        c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '.' || c == '-'
}
