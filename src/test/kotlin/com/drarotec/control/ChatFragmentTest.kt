/*
 * Robolectric tests of the chat tab in ShellActivity, played against Peer instances that act as
 * other users and the shared TestEnv setup. One test walks registration errors, registration and
 * adding a contact by pasting a link; one checks that a link opened before registering is kept and
 * used, and that a registered launch imports once; one checks unread badges, pin, mute and archive
 * flags, and updates over the live connection. The small Activity helpers below press buttons and
 * read fields, and submit blocks until the button is enabled again.
 */
package com.drarotec.control

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drarotec.control.messaging.ChatConnectionService
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.ui.ConversationActivity
import com.drarotec.control.ui.ShellActivity
import com.drarotec.control.ui.importInviteOther
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The chat tab: registering, adding a contact by paste or link, opening the conversation. */
@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {
    /**
     * Runs before each test, so every test starts from what TestEnv.setUp prepares.
     */
    @Before fun setUp() = TestEnv.setUp()

    /**
     * With data the shell is launched by an ACTION_VIEW intent carrying that link, as a tapped
     * link would launch it; without data it gets no intent.
     */
    private fun shell(data: String? = null): ShellActivity =
        Robolectric.buildActivity(ShellActivity::class.java, data?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup().get()

    private fun Activity.text(id: Int) = findViewById<EditText>(id)
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    /**
     * Returns only once the submit button reports enabled again, so checks that follow read the
     * result of this attempt.
     */
    private fun Activity.submit() { findViewById<View>(R.id.reg_submit).performClick(); TestEnv.waitFor { findViewById<View>(R.id.reg_submit).isEnabled } }
    private fun Activity.listShown() = findViewById<View>(R.id.view_conversations).visibility == View.VISIBLE

    /** Bob received my hello. */
    private fun Peer.gotHelloFrom(me: String) = run { b -> b.receiveOnce().single().from == me && me in b.contacts() }

    @Test fun registersFromTheChatTabAddsAContactAndOpensTheConversation() {
        val bob = Peer("bob")
        val a = shell()
        // Each field's error shows before anything is sent.
        a.submit()
        // Submitting an empty form shows the handle error first.
        assertEquals(a.getString(R.string.err_handle_empty), a.error(R.id.handle_layout))
        a.text(R.id.display_input).setText("Anna Müller")
        // Typing the display name fills the handle: "Anna Müller" becomes "anna-mueller",
        // lowercased, ü as ue and the space as a hyphen.
        assertEquals("anna-mueller", a.text(R.id.handle_input).text.toString())
        val handle = TestEnv.handle("anna")
        a.text(R.id.handle_input).setText(handle)
        a.submit()
        assertEquals(a.getString(R.string.err_invite_missing), a.error(R.id.invite_layout))
        // The relay refuses an unknown token, then a taken handle: each says why, nothing is stored.
        fun status() = a.findViewById<TextView>(R.id.reg_status).text.toString()
        // An unknown invite token is reported in the status line, not as a field error.
        a.text(R.id.invite_input).setText("inv-unknown-000000")
        a.submit()
        assertEquals(a.getString(R.string.err_invite_invalid), status())
        // Bob's existing handle with a valid invite reaches the taken-handle check.
        a.text(R.id.handle_input).setText(bob.handle)
        a.text(R.id.invite_input).setText(TestEnv.invite())
        a.submit()
        assertEquals(a.getString(R.string.err_username_taken), status())
        // After both refusals nothing is registered and the conversation list stays hidden.
        assertTrue(!Messenger.isRegistered(a) && !a.listShown())

        // The valid invite from the previous attempt is still in its field, so only the handle
        // changes.
        a.text(R.id.handle_input).setText(handle)
        a.submit()
        TestEnv.waitFor { a.listShown() }
        val me = Messenger.get(a)!!
        assertEquals(handle, me.username)
        assertEquals("Anna Müller", me.displayName)

        // Pasted into the add dialog: a link without a friend payload is refused; Bob's link adds,
        // greets and lists him.
        fun paste(link: String) {
            a.findViewById<View>(R.id.empty_action).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.invite_input)!!.setText(link)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // A link without a friend payload is refused with a toast and adds no one.
        paste("https://invite.example/i/inv-0123456789ab")
        TestEnv.waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.err_invite_no_payload) }
        paste(bob.run { it.myInviteUri() })
        val list = a.findViewById<RecyclerView>(R.id.conversation_list)
        // Waits for the adapter count and the laid-out child as well, because getChildAt(0) is
        // clicked below.
        TestEnv.waitFor { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertTrue(bob.gotHelloFrom(handle))
        list.getChildAt(0).performClick()
        // Takes the intent the row click recorded, to check the target activity and the contact
        // handle passed.
        val started = shadowOf(a).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, started.component!!.className)
        assertEquals(bob.handle, started.getStringExtra(ConversationActivity.EXTRA_OTHER))
    }

    @Test fun anInviteLinkIsStashedBeforeRegisteringAndImportedOnceRegistered() {
        val bob = Peer("bob")
        val carol = Peer("carol")
        val bobLink = bob.run { it.myInviteUri() }
        val a = shell(bobLink)
        // Not registered: stashed, and the register view offers it.
        assertEquals(bobLink, a.text(R.id.invite_input).text.toString())
        val handle = TestEnv.handle("dora")
        a.text(R.id.handle_input).setText(handle)
        // No invite is typed here; the stashed link already fills the field, so Bob's token is
        // used.
        a.submit()
        TestEnv.waitFor { a.listShown() }
        // Bob's own token registered me, and Bob is my contact.
        val me = Messenger.get(a)!!
        assertTrue(bob.handle in me.contacts())
        assertTrue(bob.gotHelloFrom(handle))
        // Once the import is done the pending invite entry is removed from the preferences.
        assertNull(a.getSharedPreferences(ShellActivity.PENDING_PREFS, Context.MODE_PRIVATE)
            .getString(ShellActivity.PENDING_INVITE, null))

        // Registered: an aegis://add link is imported at once, and a rotation imports it no more.
        val carolLink = carol.run { it.myInviteUri() }.replace("https://invite.example/i/", "aegis://add/")
        // Baseline for the toast count; the import shows a toast, so a higher count marks it done.
        val toasts = ShadowToast.shownToastCount()
        val c = Robolectric.buildActivity(ShellActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(carolLink))).setup()
        TestEnv.waitFor { ShadowToast.shownToastCount() > toasts }
        assertTrue(carol.handle in me.contacts() && carol.gotHelloFrom(handle))
        c.recreate()
        // After recreate no second toast may appear: waiting three seconds for one must time out,
        // so a failed runCatching is the expected result.
        assertTrue(runCatching { TestEnv.waitFor(3_000) { ShadowToast.shownToastCount() > toasts + 1 } }.isFailure)
    }

    @Test fun theListShowsUnreadAndFlagsAndFollowsLiveMessages() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        val carol = Peer("carol")
        // Both peers are added straight through importInviteOther, before the UI is opened.
        for (p in listOf(bob, carol)) runBlocking { importInviteOther(me, p.run { it.myInviteUri() }) }
        // Bob takes his inbox once, then sends two texts to me.
        bob.run { b -> b.receiveOnce(); b.sendText(me.username, "Eins"); b.sendText(me.username, "Zwei") }
        val a = shell()
        val list = a.findViewById<RecyclerView>(R.id.conversation_list)
        fun row(h: String) = (0 until list.childCount).map(list::getChildAt).firstOrNull { it.findViewById<TextView>(R.id.name).text == h }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
        // Opening the tab fetches Bob's two messages: newest first, unread badge.
        TestEnv.waitFor { row(bob.handle)?.text(R.id.badge) == "2" }
        assertEquals(bob.handle, list.getChildAt(0).text(R.id.name))
        // The preview shows this fixed text, not the content "Zwei".
        assertEquals("Neue Nachricht", row(bob.handle)!!.text(R.id.preview))
        assertTrue(!row(carol.handle)!!.shows(R.id.badge))

        // Long press: pin, mute, archive.
        fun flag(h: String, option: Int, done: () -> Boolean) {
            row(h)!!.performLongClick()
            // option indexes the rows of the latest dialog's sheet, so the indices used below
            // depend on the sheet's row order.
            ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.sheet_rows).getChildAt(option).performClick()
            TestEnv.waitFor(done = done)
        }
        // Pinned, Carol moves to the top even though Bob's messages are newer.
        flag(carol.handle, 0) { list.getChildAt(0).text(R.id.name) == carol.handle }
        assertTrue(list.getChildAt(0).shows(R.id.flag_pinned))
        flag(bob.handle, 1) { row(bob.handle)!!.shows(R.id.flag_muted) }
        assertTrue(me.isMuted(bob.handle))
        // Archiving Bob leaves only Carol in the main list.
        flag(bob.handle, 2) { list.childCount == 1 }
        a.findViewById<MaterialToolbar>(R.id.chat_toolbar).menu.performIdentifierAction(R.id.action_archived, 0)
        // In the archived view Bob's row shows with alpha 0.6.
        TestEnv.waitFor { row(bob.handle)?.alpha == 0.6f }

        // A message arriving on the live socket refreshes the list.
        val live = Robolectric.buildService(ChatConnectionService::class.java).create().startCommand(0, 1)
        try {
            val connected = a.getString(R.string.chat_service_connected)
            // Waits until the notification reports connected, so Carol's message comes in over the
            // live connection.
            TestEnv.waitFor { shadowOf(live.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT) == connected }
            carol.run { it.sendText(me.username, "Drei") }
            TestEnv.waitFor { row(carol.handle)?.text(R.id.badge) == "1" }
        } finally {
            // Destroyed in finally so the service does not stay running after a failed wait.
            live.destroy()
        }
    }
}
