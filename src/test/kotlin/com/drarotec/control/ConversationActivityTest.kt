package com.drarotec.control

import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.data.Db
import com.drarotec.control.messaging.media.LinkPreviews
import com.drarotec.control.messaging.MessageEvents
import com.drarotec.control.ui.ContactDetailActivity
import com.drarotec.control.ui.ConversationActivity
import com.drarotec.control.ui.MessageAdapter
import com.drarotec.control.ui.MessageAdapter.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import stubs.keystore.StandInKeyStore

/** A new contact of [me] as the app makes one: I import their invite link, my hello reaches them. */
internal fun convContact(me: Messenger, prefix: String = "bob"): Peer = Peer(prefix).befriend(me).also { p ->
    me.setContactPrefs(p.handle, Db.ContactPrefs(autoDecrypt = true, requireBiometric = false))
}

/** The conversation with [p], started as ChatFragment starts it, past the app lock. */
internal fun convOpen(p: Peer): ConversationActivity = LockManager.unlock().let {
    Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.intent(TestEnv.app, p.handle)).setup().get()
}

internal val ConversationActivity.convItems: List<Item>
    get() = (findViewById<RecyclerView>(R.id.message_list)!!.adapter as MessageAdapter).snapshot()

internal fun ConversationActivity.convBubble(ok: (Item.Bubble) -> Boolean): Item.Bubble {
    TestEnv.waitFor { convItems.any { it is Item.Bubble && ok(it) } }
    return convItems.first { it is Item.Bubble && ok(it) } as Item.Bubble
}

internal fun ConversationActivity.convBubble(text: String): Item.Bubble = convBubble { it.text == text }

internal fun ConversationActivity.convSend(text: String) {
    findViewById<EditText>(R.id.input)!!.setText(text)
    findViewById<View>(R.id.send)!!.performClick()
}

/** The laid-out view of [b]'s bubble. */
internal fun ConversationActivity.convHolder(b: Item.Bubble): MessageAdapter.BubbleHolder {
    val list = findViewById<RecyclerView>(R.id.message_list)!!
    val i = (list.adapter as MessageAdapter).indexOfUid(b.msg.uid)
    list.scrollToPosition(i)
    TestEnv.waitFor { list.findViewHolderForAdapterPosition(i) != null }
    return list.findViewHolderForAdapterPosition(i) as MessageAdapter.BubbleHolder
}

/** The peer's copy of [me]'s message [uid] after a receive pass, once [ok] holds for it. */
internal fun Peer.convSees(me: Messenger, uid: String, ok: (Db.Msg) -> Boolean = { true }): Db.Msg {
    var row: Db.Msg? = null
    TestEnv.waitFor { run { b -> b.receiveOnce(); b.messageByUid(me.username, uid) }?.takeIf(ok).also { row = it } != null }
    return row!!
}

/** What the connection service does with a new message: receive it and tell the screens. */
internal fun Messenger.convReceive(from: Peer) { receiveOnce(); MessageEvents.emit(from.handle) }

/** The conversation screen against the relay stand-in: me (the app's user) and peers as contacts. */
@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest {
    private lateinit var me: Messenger

    @Before fun setUp() { TestEnv.setUp(); me = TestEnv.registerMe() }

    private fun contact(prefix: String = "bob") = convContact(me, prefix)
    private fun Peer.sees(uid: String, ok: (Db.Msg) -> Boolean = { true }) = convSees(me, uid, ok)

    /** Long-presses the bubble of [b] and picks [action] in the sheet that opens. */
    private fun ConversationActivity.longPress(b: Item.Bubble, action: Int) {
        convHolder(b).bubble.performLongClick()
        pick(getString(action))
    }

    /** Taps the row of the open choice sheet whose title or subtitle is [label]. */
    private fun pick(label: String) {
        TestEnv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.sheet_rows).children.first { r ->
            listOf(R.id.choice_title, R.id.choice_subtitle).any { r.findViewById<TextView>(it).text == label }
        }.performClick()
    }

    private fun confirm() {
        TestEnv.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test fun sendsAndReceivesTextUnderADateHeaderAndMarksRead() {
        val bob = contact()
        bob.run { it.sendText(me.username, "Hallo du") }
        val a = convOpen(bob)
        assertTrue(!a.convBubble("Hallo du").msg.outgoing)
        a.convSend("Wie geht's?")
        val mine = a.convBubble("Wie geht's?").msg
        assertTrue(mine.outgoing)
        // One header for today, above the first bubble.
        assertTrue(a.convItems.first() is Item.DateHeader)
        assertEquals(1, a.convItems.count { it is Item.DateHeader })
        // Bob gets my text, and my read receipt marks his message read.
        TestEnv.waitFor {
            bob.run { b -> b.receiveOnce(); b.messages(me.username) }.let { ms ->
                ms.any { it.uid == mine.uid } && ms.first { it.plainCache == "Hallo du" }.state == Db.State.READ
            }
        }
    }

    @Test fun repliesForwardsEditsReactsAndDeletes() {
        val bob = contact()
        val carol = contact("carol")
        bob.run { it.sendText(me.username, "Frage?") }
        val a = convOpen(bob)
        val q = a.convBubble("Frage?")
        // Reply with a quote: bob's copy points at his message.
        a.longPress(q, R.string.action_reply)
        a.convSend("Antwort")
        val reply = a.convBubble("Antwort")
        assertEquals(q.msg.uid, reply.quote?.uid)
        assertEquals(q.msg.uid, bob.sees(reply.msg.uid).replyTo)
        // Edit my reply: the field is filled, the new text replaces it here and at bob's.
        a.longPress(reply, R.string.action_edit)
        assertEquals("Antwort", a.findViewById<EditText>(R.id.input)!!.text.toString())
        a.convSend("Antwort 2")
        assertTrue(a.convBubble("Antwort 2").msg.uid == reply.msg.uid)
        bob.sees(reply.msg.uid) { r -> bob.run { it.openContent(r)?.text } == "Antwort 2" }
        // React to bob's message.
        a.longPress(q, R.string.action_react)
        pick("👍")
        TestEnv.waitFor { a.convBubble("Frage?").reactions.any { it.actor == me.username && it.emoji == "👍" } }
        TestEnv.waitFor { bob.run { b -> b.receiveOnce(); b.reactionsOf(me.username)[q.msg.uid] }?.any { it.emoji == "👍" } == true }
        // Forward bob's message to carol: she gets it marked as forwarded.
        a.longPress(q, R.string.action_forward)
        pick("@" + carol.handle)
        TestEnv.waitFor { carol.run { c -> c.receiveOnce(); c.messages(me.username) }.any { it.forwarded } }
        // Delete my reply for everyone: a tombstone here and at bob's.
        a.longPress(a.convBubble("Antwort 2"), R.string.action_delete_for_all)
        confirm()
        TestEnv.waitFor { a.convItems.any { it is Item.Bubble && it.msg.uid == reply.msg.uid && it.msg.deleted } }
        bob.sees(reply.msg.uid) { it.deleted }
        // Delete bob's message only here.
        a.longPress(q, R.string.action_delete_for_me)
        confirm()
        TestEnv.waitFor { a.convItems.none { it is Item.Bubble && it.msg.uid == q.msg.uid } }
        assertFalse(bob.sees(q.msg.uid).deleted)
    }

    @Test fun typingIndicatorGoesOutOnlyWhenEnabledAndComesIn() {
        val bob = contact()
        val a = convOpen(bob)
        val seen = ArrayList<MessageEvents.Typing>()
        val job = CoroutineScope(Dispatchers.Unconfined).launch { MessageEvents.typing.collect { seen += it } }
        val settings = AppSettings(a)
        // Off: typing sends nothing.
        settings.typingIndicatorsEnabled = false
        a.findViewById<EditText>(R.id.input)!!.setText("a")
        a.findViewById<EditText>(R.id.input)!!.setText("")
        Thread.sleep(500)
        settings.typingIndicatorsEnabled = true
        bob.run { it.receiveOnce() }
        assertTrue(seen.isEmpty())
        // On: bob learns that I am typing.
        a.findViewById<EditText>(R.id.input)!!.setText("Hal")
        TestEnv.waitFor { bob.run { it.receiveOnce() }; MessageEvents.Typing(me.username, true) in seen }
        job.cancel()
        // In: bob types, the header says so until TYPING_TTL_MS has passed.
        bob.run { it.sendTyping(me.username, true) }
        me.receiveOnce()
        val subtitle = a.findViewById<TextView>(R.id.subtitle)!!
        TestEnv.waitFor { subtitle.text == a.getString(R.string.chat_typing) }
        Thread.sleep(Messenger.TYPING_TTL_MS)
        shadowOf(a.mainLooper).idleFor(java.time.Duration.ofMillis(Messenger.TYPING_TTL_MS + 300))
        assertTrue(subtitle.text != a.getString(R.string.chat_typing))
    }

    @Test fun linkPreviewOnlyWhenEnabledAndNeverForLoopback() {
        val bob = contact()
        val a = convOpen(bob)
        a.convSend("Schau https://preview.example/rote-katzen")
        TestEnv.waitFor { a.convBubble("Schau https://preview.example/rote-katzen").preview != null }
        val p = a.convBubble("Schau https://preview.example/rote-katzen").preview!!
        assertEquals("rote katzen", p.title)
        assertNotNull(p.image)
        // Never fetched from a loopback address.
        assertThrows(LinkPreviews.BlockedTargetException::class.java) { LinkPreviews.fetch("https://127.0.0.1/rote-katzen") }
        // Switched off: none at all.
        AppSettings(a).linkPreviewsEnabled = false
        a.convSend("Aus https://preview.example/gruen")
        // Only a card (or a quote) makes the sent row carry a sealed content.
        assertNull(a.convBubble("Aus https://preview.example/gruen").msg.contentBlob)
    }

    @Test fun contactHeaderOpensDetailsAndScreenshotsFollowTheSetting() {
        val bob = contact()
        val a = convOpen(bob)
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        a.findViewById<View>(R.id.contact_header)!!.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ContactDetailActivity::class.java.name, next.component?.className)
        assertEquals(bob.handle, next.getStringExtra("other"))
        AppSettings(a).blockScreenshots = true
        val b = convOpen(bob)
        assertTrue(b.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test fun sealedMessagesOpenAfterThePromptAndLockAgainWhenTheAuthWindowEnds() {
        val bob = contact()
        me.setContactPrefs(bob.handle, Db.ContactPrefs(autoDecrypt = true, requireBiometric = true))
        Shadow.extract<ShadowBiometricManager>(TestEnv.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        bob.run { it.sendText(me.username, "Geheim 1") }
        val a = convOpen(bob)
        val banner = a.findViewById<View>(R.id.lock_banner)!!
        // Locked until the prompt (opened on its own, auto-decrypt) succeeds.
        a.convBubble { it.sealed }
        assertEquals(View.VISIBLE, banner.visibility)
        TestEnv.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        a.convBubble("Geheim 1")
        TestEnv.waitFor { banner.visibility == View.GONE }
        // The key's auth window runs out: the new message stays locked, the opened one open.
        StandInKeyStore.authExpired = true
        bob.run { it.sendText(me.username, "Geheim 2") }
        me.convReceive(bob)
        TestEnv.waitFor { a.convItems.count { it is Item.Bubble && it.sealed } == 1 && banner.visibility == View.VISIBLE }
        a.convBubble("Geheim 1")
        // The prompt that follows is cancelled: still locked. A tap on the banner asks again.
        TestEnv.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Abgebrochen")
        TestEnv.waitFor { true }
        assertTrue(a.convItems.any { it is Item.Bubble && it.sealed })
        a.findViewById<View>(R.id.lock_banner_action)!!.performClick()
        TestEnv.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        StandInKeyStore.userAuthenticated()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        a.convBubble("Geheim 2")
    }
}
