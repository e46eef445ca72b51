package com.drarotec.control.privacy

/** Who may see an item. EXCEPT means "everyone except a list"; NOBODY is "only me". */
enum class Audience {
    EVERYONE,
    EXCEPT,
    NOBODY;

    companion object {
        /**
         * Null, blank or unrecognised text yields EVERYONE; case and outer spaces are ignored.
         */
        fun parse(raw: String?): Audience =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: EVERYONE
    }
}
