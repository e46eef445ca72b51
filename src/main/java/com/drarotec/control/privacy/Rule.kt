package com.drarotec.control.privacy

/**
 * A per-kind visibility rule: an audience plus an exclusion list of contact ids. With
 * [Audience.EXCEPT] the list is the set of people denied; with the other audiences it is ignored.
 */
data class Rule(
    val audience: Audience,
    val excluded: Set<String> = emptySet(),
) {
    fun allows(contact: String): Boolean = when (audience) {
        Audience.EVERYONE -> true
        Audience.EXCEPT -> contact !in excluded
        Audience.NOBODY -> false
    }

    /** An EXCEPT rule with an empty list is exactly "everyone" — collapse it. */
    fun normalized(): Rule =
        if (audience == Audience.EXCEPT && excluded.isEmpty()) copy(audience = Audience.EVERYONE)
        else this

    /** The exception set that actually matters for the current audience. Only EXCEPT has one. */
    fun effectiveExcluded(): Set<String> =
        if (audience == Audience.EXCEPT) excluded else emptySet()

    /**
     * Sorting makes equal sets serialize to the same string, one id per line, as parseList reads
     * it back.
     */
    fun serializeList(): String = excluded.sorted().joinToString("\n")

    companion object {
        val DEFAULT = Rule(Audience.EVERYONE)

        // An unknown mode becomes EVERYONE, and the list is kept even when that audience ignores
        // it.
        fun parse(mode: String?, list: String?): Rule =
            Rule(Audience.parse(mode), parseList(list))

        // Null gives an empty set, and blank lines are dropped after trimming. Duplicates
        // collapse, so "a\n b\n\na" yields {a, b}.
        fun parseList(list: String?): Set<String> =
            list?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

        /** Contacts that lose visibility when switching from [old] to [new]. */
        fun revoked(old: Rule, new: Rule, contacts: Collection<String>): List<String> =
            contacts.filter { old.allows(it) && !new.allows(it) }

        /** Contacts gaining visibility when switching from [old] to [new]. */
        fun granted(old: Rule, new: Rule, contacts: Collection<String>): List<String> =
            contacts.filter { !old.allows(it) && new.allows(it) }
    }
}
