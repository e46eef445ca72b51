package com.drarotec.control.privacy

/** A privacy-controlled item. The key is the prefix used when deriving its KV rows. */
enum class Kind(val key: String) {
    LAST_SEEN("lastSeen"),
    AVATAR("avatar"),
    STATUS("status");

    /**
     * For LAST_SEEN the rows are privacy:lastSeen:mode and privacy:lastSeen:except.
     */
    val modeKey: String get() = "privacy:$key:mode"
    val listKey: String get() = "privacy:$key:except"
}
