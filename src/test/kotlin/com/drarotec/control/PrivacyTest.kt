/*
 * Robolectric tests of the privacy screen. Each test picks an audience in the choice sheet through
 * tuiPickInSheet, and for EXCEPT ticks contacts in an AlertDialog list. Peers then report what
 * presence or profile data reached them. maybeBroadcastPresence(force = true) returns the number
 * of recipients, which shows how the saved rule filters the broadcast.
 */
package com.drarotec.control

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.drarotec.control.privacy.Audience
import com.drarotec.control.privacy.Kind
import com.drarotec.control.privacy.Rule
import com.drarotec.control.ui.PrivacyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    @Before fun setUp() = TestEnv.setUp()

    @Test fun lastSeenEveryoneExceptRetractsFromTheExcludedAndStillReachesTheOthers() {
        val me = TestEnv.registerMe()
        // "axel" sorts before "bob": a broadcast that ignored the rule would reach him first.
        val axel = Peer("axel")
        val bob = Peer("bob")
        axel.befriend(me)
        bob.befriend(me)
        // With both contacts allowed, the forced broadcast goes to 2 recipients.
        assertEquals(2, me.maybeBroadcastPresence(force = true))
        // Each peer polls until it has stored a last-seen time above zero for me.
        for (p in listOf(axel, bob)) p.run { m -> TestEnv.waitFor { m.receiveOnce(); m.lastSeenOf(me.username) > 0 } }

        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        privacy.findViewById<View>(R.id.row_last_seen)!!.performClick()
        // The sheet rows follow Audience.entries order, so the enum position is the row index.
        tuiPickInSheet(Audience.entries.indexOf(Audience.EXCEPT))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // The dialog lists contacts in contactsWithDisplay order, so axel's index there is his
        // row.
        val i = me.contactsWithDisplay().indexOfFirst { it.first == axel.handle }
        // performItemClick with the row view, position and id acts as a tap on that row.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val label = privacy.getString(R.string.privacy_value_except_one)
        // The row's value label updates later; the test waits for the "except one" text before
        // checking the saved rule.
        TestEnv.waitFor { privacy.findViewById<TextView>(R.id.value_last_seen)!!.text.toString() == label }
        assertEquals(Rule(Audience.EXCEPT, setOf(axel.handle)), me.privacyRule(Kind.LAST_SEEN))

        // The excluded contact loses my last seen; the next presence reaches only the others.
        axel.run { m -> TestEnv.waitFor { m.receiveOnce(); m.lastSeenOf(me.username) == 0L } }
        // With axel excluded, the forced broadcast now reaches 1 recipient.
        assertEquals(1, me.maybeBroadcastPresence(force = true))
        axel.run { m -> m.receiveOnce(); assertEquals(0L, m.lastSeenOf(me.username)) }
        bob.run { m -> m.receiveOnce(); assertTrue(m.lastSeenOf(me.username) > 0) }

        // Everyone again: axel gets my last seen back at once.
        privacy.findViewById<View>(R.id.row_last_seen)!!.performClick()
        // Switching back to EVERYONE restores axel's value with no forced broadcast.
        tuiPickInSheet(Audience.entries.indexOf(Audience.EVERYONE))
        axel.run { m -> TestEnv.waitFor { m.receiveOnce(); m.lastSeenOf(me.username) > 0 } }
    }

    @Test fun hidingStatusAndAvatarReSharesTheProfileWithout() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        bob.befriend(me)
        // The avatar bytes are just the values 0 to 63, used as opaque data.
        me.saveProfile("Anna", "Im Urlaub", ByteArray(64) { it.toByte() })
        me.broadcastProfile()
        bob.run { b -> TestEnv.waitFor { b.receiveOnce(); b.avatarOf(me.username) != null } }

        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        privacy.findViewById<View>(R.id.row_status)!!.performClick()
        tuiPickInSheet(Audience.entries.indexOf(Audience.NOBODY))
        privacy.findViewById<View>(R.id.row_avatar)!!.performClick()
        tuiPickInSheet(Audience.entries.indexOf(Audience.EXCEPT))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Bob is the only contact, so row 0 and id 0 are his.
        dialog.listView.performItemClick(dialog.listView.adapter.getView(0, null, dialog.listView), 0, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The rule is saved asynchronously, so the test polls until AVATAR reads EXCEPT bob.
        TestEnv.waitFor { me.privacyRule(Kind.AVATAR) == Rule(Audience.EXCEPT, setOf(bob.handle)) }
        assertEquals(privacy.getString(R.string.privacy_audience_nobody), privacy.findViewById<TextView>(R.id.value_status)!!.text.toString())
        bob.run { b ->
            TestEnv.waitFor { b.receiveOnce(); b.avatarOf(me.username) == null && b.statusOf(me.username).isEmpty() }
            // The display name is still shared after avatar and status are withheld.
            assertEquals("Anna", b.displayOf(me.username))
        }
    }
}
