/*
 * Plain JUnit tests with no Robolectric runner. They cover the InviteLink build, parse and
 * classify round trip, handle validation and folding in Handles, and Padding's bucketed
 * serialization. Each test builds its input inline and checks the returned values directly.
 */
package com.drarotec.control

import com.drarotec.control.messaging.Handles
import com.drarotec.control.messaging.InviteLink
import com.drarotec.control.messaging.Padding
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Invite links, handle rules and padding: the pure parts registering and adding a contact rest on. */
class InviteLinkTest {

    @Test fun aBuiltLinkParsesBackFullOrWithItsHashEncoded() {
        // The key contains +, / and =, and the display name contains umlauts, a space, & and =.
        // Each of these must survive being placed in and read back from the link.
        val aik = "BQx+/9aZ=="
        val link = InviteLink.build("tok_ABC-123456789", "anna_b.2", aik, "Jürgen Groß & Co=1")
        assertTrue(InviteLink.isInviteLink(link))
        val want = mapOf("t" to "tok_ABC-123456789", "u" to "anna_b.2", "aik" to aik, "dn" to "Jürgen Groß & Co=1")
        // The second form is the link as it might be pasted: a leading space, a trailing newline
        // and # written as %23. Both forms must give the same map and the FULL kind.
        for (raw in listOf(link, " " + link.replace("#", "%23") + "\n")) {
            // Passing raw as the message shows which form failed.
            assertEquals(raw, want, InviteLink.parts(raw))
            assertEquals(InviteLink.Kind.FULL, InviteLink.classify(raw))
        }
        // A bare token is a token, and nothing else.
        assertEquals(mapOf("t" to "inv-0123456789ab"), InviteLink.parts("inv-0123456789ab"))
        assertEquals(InviteLink.Kind.TOKEN_ONLY, InviteLink.classify("inv-0123456789ab"))
        // Another host or plain http is no invite link, and its path is no token.
        assertTrue(!InviteLink.isInviteLink("https://evil.example/i/tok_ABC-123456789"))
        // With plain http, token() returns null even though the path has the same shape.
        assertNull(InviteLink.token("http://invite.example/i/tok_ABC-123456789"))
    }

    @Test fun handlesAcceptTheRulesAndDisplayNamesFoldIntoThem() {
        assertNull(Handles.validationError("anna_b.2"))
        // The checks run empty, then too short ("a", one char), then bad characters (uppercase and
        // !), then too long (40 chars). The valid length therefore lies above 1 and below 40.
        assertEquals(R.string.err_handle_empty, Handles.validationError(""))
        assertEquals(R.string.err_handle_short, Handles.validationError("a"))
        assertEquals(R.string.err_handle_chars, Handles.validationError("Anna!"))
        assertEquals(R.string.err_handle_long, Handles.validationError("a".repeat(40)))
        val h = Handles.fromDisplayName("Jürgen Groß")
        // Folding turns ü into ue and ß into ss, lowercases, and joins the words with a hyphen.
        assertEquals("juergen-gross", h)
        assertNull(Handles.validationError(h))
        // Leading spaces and dashes, punctuation, diacritics and a 40-plus-letter tail still fold
        // into a handle that passes validation.
        assertNull(Handles.validationError(Handles.fromDisplayName("  --Ångström, Zoë!! " + "x".repeat(40))))
    }

    @Test fun aPaddedPayloadLandsOnABucketAndStripsBack() {
        // Each "ä" is two UTF-8 bytes, so the payloads range from a few bytes to about 4 MB and
        // cross several buckets.
        for (n in listOf(1, 600, 5000, 2_000_000)) {
            val payload = JsonObject().apply { addProperty("kind", "TEXT"); addProperty("text", "ä".repeat(n)) }
            // The copy keeps the comparison independent of whether serialize changes the payload
            // in place.
            val original = payload.deepCopy()
            val bytes = Padding.serialize(payload)
            // The serialized length must already be a bucket size, so bucketFor returns it
            // unchanged.
            assertEquals(Padding.bucketFor(bytes.size.toLong()), bytes.size.toLong())
            assertTrue(bytes.size >= original.toString().toByteArray().size)
            val back = Padding.strip(JsonParser.parseString(String(bytes)).asJsonObject)
            assertEquals(original, back)
        }
        // The smallest bucket is 512 bytes. A 2 MiB + 1 byte length rounds up to 3 MiB.
        assertEquals(512L, Padding.bucketFor(1))
        assertEquals(3L * 1048576, Padding.bucketFor(2L * 1048576 + 1))
    }
}
