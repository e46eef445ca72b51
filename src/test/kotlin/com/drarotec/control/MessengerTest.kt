/*
 * Drives two relay accounts through Messenger: me from TestEnv.registerMe and a Peer whose side is
 * always inspected inside its run block. The first test walks a whole conversation: invite import
 * and hello, text, quoted reply, edit, reaction, a peer's foreign edit and delete being ignored,
 * delete for everyone, and an encrypted attachment with a digest check. The second test checks
 * that a websocket delivery whose handler threw comes again on reconnect. The third checks that a
 * hello to an unregistered handle stays in the outbox.
 */
package com.drarotec.control

import android.util.Base64
import com.drarotec.control.messaging.InviteLink
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.crypto.ContentKey
import com.drarotec.control.messaging.data.Db
import com.drarotec.control.messaging.transport.RelayClient
import com.drarotec.control.ui.importInviteOther
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.signal.libsignal.protocol.IdentityKeyPair
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/** Two relay users talk through Messenger as the app calls it. */
@RunWith(RobolectricTestRunner::class)
class MessengerTest {
    @Before fun setUp() = TestEnv.setUp()

    @Test fun twoUsersExchangeTextReplyEditReactionDeleteAndPhoto() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        val peer = bob.handle
        // I add Bob from his invite link as the chat tab does; the hello goes out at once.
        assertEquals(peer, runBlocking { importInviteOther(me, bob.run { it.myInviteUri() }) })
        assertTrue(!me.hasPendingOutbox())
        bob.run { b ->
            assertEquals(me.username, b.receiveOnce().single().from)
            assertTrue(me.username in b.contacts())
            // Added on my first message, without Bob confirming me: stored as not verified.
            val db = TestEnv.getStatic(Db::class.java, "instance") as Db
            assertEquals(0, db.raw.rawQuery("SELECT verified FROM contacts WHERE username=?", arrayOf(me.username))
                .use { it.moveToFirst(); it.getInt(0) })
        }

        // Text, sealed to Bob's content key and opened on his side.
        val uid = me.sendText(peer, "Wie geht's?")
        bob.run { b ->
            b.receiveOnce()
            val got = b.messageByUid(me.username, uid)!!
            // The stored row holds an encrypted blob; openContent is needed to read the text.
            assertNotNull(got.contentBlob)
            assertEquals("Wie geht's?", b.openContent(got)!!.text)
        }
        // Bob's reply quotes it.
        val rUid = bob.run { it.sendText(me.username, "Gut!", Messenger.Quote(uid, me.username, "Wie geht's?")) }
        // Exactly one new message arrives on my side: the reply.
        assertEquals(1, me.receiveOnce().size)
        val reply = me.messageByUid(peer, rUid)!!
        assertEquals(uid, reply.replyTo)
        assertEquals("Gut!", me.openContent(reply)!!.text)
        assertEquals(uid, me.openContent(reply)!!.quote!!.uid)

        // Edit, reaction and delete change existing rows and add none.
        me.sendEdit(peer, uid, "Wie geht es dir?")
        bob.run { b ->
            assertTrue(b.receiveOnce().isEmpty())
            val edited = b.messageByUid(me.username, uid)!!
            assertTrue(edited.edited)
            assertEquals("Wie geht es dir?", b.openContent(edited)!!.text)
            b.sendReaction(me.username, uid, "👍", remove = false)
        }
        assertTrue(me.receiveOnce().isEmpty())
        // reactionsOf maps each message uid to its reactions. Here there is one, by the peer.
        assertEquals(listOf(peer to "👍"), me.reactionsOf(peer)[uid]!!.map { it.actor to it.emoji })
        // Bob can neither edit nor delete what I wrote.
        bob.run { b -> b.sendEdit(me.username, uid, "Gefälscht"); b.sendDeleteForEveryone(me.username, uid) }
        me.receiveOnce()
        // Both forged changes were received, yet the row keeps my edited text and is not deleted.
        me.messageByUid(peer, uid)!!.let { assertTrue(!it.deleted && it.plainCache == "Wie geht es dir?") }
        me.sendDeleteForEveryone(peer, uid)
        bob.run { b ->
            b.receiveOnce()
            val gone = b.messageByUid(me.username, uid)!!
            // Delete for everyone clears the blob and the cached text, not just the flag.
            assertTrue(gone.deleted && gone.contentBlob == null && gone.plainCache == null)
            assertEquals(Messenger.DELETED_LABEL, b.conversations().single().preview)
        }

        // A photo: encrypted upload, download, digest check.
        val photo = File(TestEnv.app.cacheDir, "foto.jpg").apply { writeBytes(Random.nextBytes(150_000)) }
        val mUid = me.sendMedia(peer, photo, "image/jpeg", "foto.jpg", "IMAGE")
        bob.run { b ->
            assertEquals("IMAGE", b.receiveOnce().single().mediaKind)
            val msg = b.messageByUid(me.username, mUid)!!
            // The downloaded file must equal the original byte for byte.
            assertArrayEquals(photo.readBytes(), b.downloadAttachment(msg).readBytes())
            assertEquals(Db.Dl.DONE, b.messageByUid(me.username, mUid)!!.dlState)
            // The same blob under a wrong digest is refused and nothing is kept.
            val att = b.openContent(msg)!!.attachment!!
            // The attachment reference is kept, but its digest is replaced.
            val forged = Messenger.Content(attachment = att.copy(digest = ByteArray(32))).toJson()
            // The forged content is sealed to this side's own content key so that openContent
            // succeeds, and it gets a new uid.
            val bad = msg.copy(uid = "forged", contentBlob =
                ContentKey.seal(ContentKey.ensureAndGetPublicWire(), forged.toString().toByteArray()).toString())
            assertThrows(Exception::class.java) { b.downloadAttachment(bad) }
            // After the refused download, the original message's row reads FAILED.
            assertEquals(Db.Dl.FAILED, b.messageByUid(me.username, mUid)!!.dlState)
        }
    }

    @Test fun aLiveDeliveryTheHandlerFailedOnIsDeliveredAgain() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob").befriend(me)
        bob.run { it.sendText(me.username, "Hallo") }
        val db = TestEnv.getStatic(Db::class.java, "instance") as Db
        // The device key is stored base64 (NO_WRAP) under "dk". Its private half authenticates the
        // websocket below.
        val dk = IdentityKeyPair(Base64.decode(db.kvGet("dk"), Base64.NO_WRAP)).privateKey
        fun live(onDeliver: (JsonObject) -> Unit) = RelayClient().connectWs(me.accountId, me.deviceId, dk, onDeliver)
        val failed = CopyOnWriteArrayList<String>()
        // This handler records the envelope id and then throws, so the delivery counts as failed.
        val first = live { failed += it.get("envelopeId").asString; error("Speicher voll") }
        TestEnv.waitFor { failed.isNotEmpty() }
        // Code 1000 is a normal WebSocket closure.
        first.close(1000, null)
        val again = CopyOnWriteArrayList<String>()
        live { again += it.get("envelopeId").asString }
        // Every envelope the first handler failed on must reach the second connection.
        TestEnv.waitFor { again.containsAll(failed) }
    }

    @Test fun aHelloToAnUnknownUserStaysQueued() {
        val me = TestEnv.registerMe()
        // A link with a fresh token and a handle that was never registered, reusing my own AIK
        // key.
        val ghost = InviteLink.build("tok_0123456789abcdef", TestEnv.handle("ghost"), me.aikPubB64, "Geist")
        val other = runBlocking { importInviteOther(me, ghost) }
        // The contact is stored under the link's display name even though the handle has no
        // account.
        assertEquals("Geist", me.displayOf(other))
        // drainOutbox reports 0 sent, and the hello remains pending.
        assertEquals(0, me.drainOutbox())
        assertTrue(me.hasPendingOutbox())
    }
}
