package com.drarotec.control.messaging

import java.io.ByteArrayOutputStream

/**
 * Parses and builds invite links. [parts] accepts a full link, a link whose `#`
 * arrived percent-encoded, or a bare token.
 */
object InviteLink {

    /** Split a link into its recognised key/value fields. Tolerant to junk. */
    fun parts(raw: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var s = sanitize(raw)
        if (s.isEmpty()) return out
        if (isBareToken(s)) {
            out["t"] = s
            return out
        }
        // If the `#` is still encoded (`%23`), restore it BEFORE the fragment split so
        // the fragment stays a separate part. Values are decoded once, in `readPairs`.
        if (!s.contains('#') && s.contains("%23")) s = s.replace("%23", "#")
        // Split off the fragment first, then the query, so a query before the
        // fragment never bleeds into the path.
        val hash = s.indexOf('#')
        val base = if (hash >= 0) s.substring(0, hash) else s
        val frag = if (hash >= 0) s.substring(hash + 1) else ""
        val q = base.indexOf('?')
        val pathPart = if (q >= 0) base.substring(0, q) else base
        val query = if (q >= 0) base.substring(q + 1) else ""
        readPairs(query, out)
        readPairs(frag, out)
        // Fall back to the path of a recognised invite link.
        if (!out.containsKey("t") && isInviteLink(base)) {
            lastPathSegment(pathPart)?.let { out["t"] = it }
        }
        return out
    }

    /**
     * Is [raw] an https link to [host] whose path starts with [prefix]?
     * Any user info and port in the authority are ignored.
     */
    fun isInviteLink(raw: String, host: String = "invite.example", prefix: String = "/i/"): Boolean {
        val s = sanitize(raw)
        val sep = s.indexOf("://")
        if (sep != "https".length || !s.regionMatches(0, "https", 0, sep, ignoreCase = true)) return false
        val afterScheme = s.substring(sep + 3)
        val slash = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (slash < 0) return false
        return afterScheme.substring(0, slash).substringAfterLast('@').substringBefore(':')
            .equals(host, ignoreCase = true) &&
            afterScheme.substring(slash).substringBefore('?').substringBefore('#')
                .startsWith(prefix)
    }

    /** Does [raw] carry a complete friend payload? */
    fun hasFriendPayload(raw: String): Boolean {
        val p = parts(raw)
        return !p["u"].isNullOrBlank() && !p["aik"].isNullOrBlank()
    }

    /** Extract the token from [raw], or null. */
    fun token(raw: String): String? = parts(raw)["t"]?.takeIf { it.isNotBlank() }

    /** Classify [raw] by which parts it carries. */
    fun classify(raw: String): Kind {
        val p = parts(raw)
        val hasToken = !p["t"].isNullOrBlank()
        val hasPayload = !p["u"].isNullOrBlank() && !p["aik"].isNullOrBlank()
        return when {
            hasToken && hasPayload -> Kind.FULL
            hasToken -> Kind.TOKEN_ONLY
            hasPayload -> Kind.PAYLOAD_ONLY
            else -> Kind.NONE
        }
    }

    enum class Kind {
        /** Token and payload present. */
        FULL,

        /** Only a token. */
        TOKEN_ONLY,

        /** Only payload fields. */
        PAYLOAD_ONLY,

        /** No recognised payload. */
        NONE,
    }

    private const val MIN_TOKEN_LEN = 16
    private const val MAX_TOKEN_LEN = 128

    /** Keys read from the query and the fragment. */
    private val KEYS = setOf("t", "u", "aik", "dn")

    /** Build the invite link: token in the path, the other fields percent-encoded after it. */
    fun build(token: String, user: String, aik: String, displayName: String): String {
        return "https://invite.example/i/" + encode(token) +
            "#u=" + encode(user) +
            "&aik=" + encode(aik) +
            "&dn=" + encode(displayName)
    }

    // —— minimal percent-encoding ——

    private const val UNRESERVED =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~"
    private val HEX = "0123456789ABCDEF".toCharArray()

    /**
     * Percent-encodes every UTF-8 byte outside [UNRESERVED]; a space becomes `%20`,
     * never `+`.
     */
    fun encode(value: String): String {
        val sb = StringBuilder(value.length + 8)
        for (b in value.toByteArray(Charsets.UTF_8)) {
            val ch = (b.toInt() and 0xFF).toChar()
            if (ch in UNRESERVED) sb.append(ch)
            else { sb.append('%'); sb.append(HEX[(b.toInt() shr 4) and 0xF]); sb.append(HEX[b.toInt() and 0xF]) }
        }
        return sb.toString()
    }

    fun decode(value: String): String {
        // Fast path: nothing to unescape → return unchanged.
        if ('%' !in value) return value
        // Replace every well-formed `%XY` triplet with its byte; a stray `%` that is
        // not a valid `%XY` stays literal.
        val out = ByteArrayOutputStream(value.length)
        var i = 0
        while (i < value.length) {
            if (isEscape(value, i)) {
                out.write((hex(value[i + 1]) shl 4) or hex(value[i + 2]))
                i += 3
            } else {
                // Copy the run up to the next triplet as UTF-8 bytes.
                val start = i
                while (i < value.length && !isEscape(value, i)) i++
                out.write(value.substring(start, i).toByteArray(Charsets.UTF_8))
            }
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    private fun isEscape(s: String, i: Int): Boolean =
        s[i] == '%' && i + 2 < s.length && hex(s[i + 1]) >= 0 && hex(s[i + 2]) >= 0

    /** Trim whitespace/control characters, NBSP and BOM from both ends. */
    private fun sanitize(raw: String): String {
        var i = 0
        var j = raw.length - 1
        while (i <= j) {
            if (raw[i].code <= 0x20 || raw[i] == '\u00A0' || raw[i] == '\uFEFF') i++ else break
        }
        while (j >= i && (raw[j].code <= 0x20 || raw[j] == '\u00A0' || raw[j] == '\uFEFF')) j--
        return raw.substring(i, j + 1)
    }

    private fun isBareToken(s: String) =
        s.length in MIN_TOKEN_LEN..MAX_TOKEN_LEN &&
            s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }

    private fun readPairs(blob: String, into: MutableMap<String, String>) {
        if (blob.isEmpty()) return
        for (pair in blob.split(*charArrayOf('&', ';'))) {
            val e = pair.indexOf('=')
            if (e <= 0) continue
            val key = pair.substring(0, e)
            if (key !in KEYS) continue
            val value = decode(pair.substring(e + 1))
            // A blank value never overwrites an earlier one.
            if (value.isNotBlank()) into[key] = value
        }
    }

    /** Last non-empty path segment, percent-decoded; invalid % left literal. */
    private fun lastPathSegment(pathPart: String): String? {
        val idx = pathPart.indexOf("://")
        var p = pathPart
        if (idx >= 0) {
            val rest = pathPart.substring(idx + 3)
            val slash = rest.indexOf('/')
            if (slash < 0) return null
            p = rest.substring(slash)
        }
        val seg = p.split(*charArrayOf('/')).lastOrNull { it.isNotEmpty() } ?: return null
        return decode(seg).takeIf { it.isNotBlank() }
    }

    private fun hex(c: Char) = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
