/*
 * Tests the contact detail screen and the presence text formatter. The first test opens the screen
 * for a befriended peer and checks, in turn, the last-seen row before and after his presence
 * broadcast, the safety number's layout and agreement with the peer's own computation, the two
 * per-contact switches stored through contactPrefs, and the presence-sharing switch. That switch
 * writes a LAST_SEEN rule excluding the contact and is disabled once the global rule is NOBODY.
 * The second test walks PresenceText.format through its steps from no time through online, minutes
 * ago and yesterday to a full date.
 */
package com.drarotec.control

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.drarotec.control.messaging.data.Db
import com.drarotec.control.privacy.Audience
import com.drarotec.control.privacy.Kind
import com.drarotec.control.privacy.Rule
import com.drarotec.control.ui.ContactDetailActivity
import com.drarotec.control.ui.PresenceText
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ContactDetailTest {
    @Before fun setUp() = TestEnv.setUp()

    /**
     * Each call builds a fresh activity, so reopening shows what was stored rather than what the
     * current widgets hold.
     */
    private fun open(other: String) = Robolectric.buildActivity(
        ContactDetailActivity::class.java,
        Intent(TestEnv.app, ContactDetailActivity::class.java).putExtra("other", other),
    ).setup().get()

    private fun ContactDetailActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test fun togglesPrefsAndPresenceSharingAndShowsTheSafetyNumber() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        bob.befriend(me)
        val a = open(bob.handle)
        // Nothing heard from bob yet: no last-seen row; his presence makes it "online".
        assertEquals(View.GONE, a.findViewById<View>(R.id.last_seen)!!.visibility)
        // force = true makes bob broadcast at once; the wait then keeps receiving until a
        // last-seen time is recorded.
        bob.run { it.maybeBroadcastPresence(force = true) }
        TestEnv.waitFor { me.receiveOnce(); me.lastSeenOf(bob.handle) > 0 }
        // A new screen is opened because the first one was laid out before any presence arrived.
        assertEquals(a.getString(R.string.presence_online), open(bob.handle).text(R.id.last_seen))

        // Safety number in blocks of five, four per line, the same digits bob computes.
        TestEnv.waitFor { a.text(R.id.safety_number).isNotEmpty() }
        val sn = a.text(R.id.safety_number)
        // Every line must be four groups of five digits joined by single spaces; the number itself
        // is the failure message.
        assertTrue(sn, sn.lines().all { Regex("\\d{5}( \\d{5}){3}").matches(it) })
        // Stripping all whitespace leaves the bare digits, which must equal what bob computes for
        // me, so both sides show the same number.
        assertEquals(bob.run { it.safetyNumber(me.username) }, sn.replace(Regex("\\s"), ""))

        // Both start on; each toggle is stored at once.
        assertTrue(a.text(R.id.privacy_summary).startsWith(a.getString(R.string.contact_privacy_auto_bio)))
        a.findViewById<MaterialSwitch>(R.id.switch_auto_decrypt)!!.performClick()
        // One click stores auto-decrypt off while the biometric requirement stays on.
        assertEquals(Db.ContactPrefs(false, true), me.contactPrefs(bob.handle))
        assertTrue(a.text(R.id.privacy_summary).startsWith(a.getString(R.string.contact_privacy_manual_bio)))
        a.findViewById<MaterialSwitch>(R.id.switch_require_bio)!!.performClick()
        assertEquals(Db.ContactPrefs(false, false), me.contactPrefs(bob.handle))
        assertFalse(open(bob.handle).findViewById<MaterialSwitch>(R.id.switch_require_bio)!!.isChecked)

        val share = a.findViewById<MaterialSwitch>(R.id.switch_share_presence)!!
        assertTrue(share.isEnabled && share.isChecked)
        share.performClick()
        TestEnv.waitFor { !me.sharesPresenceWith(bob.handle) }
        // Turning sharing off for one contact is stored as an EXCEPT rule holding only that
        // handle.
        assertEquals(Rule(Audience.EXCEPT, setOf(bob.handle)), me.privacyRule(Kind.LAST_SEEN))
        assertTrue(a.text(R.id.share_presence_hint).startsWith(a.getString(R.string.contact_presence_hint_off)))

        // With sharing off for everyone the per-contact switch is locked.
        me.setPrivacyRule(Kind.LAST_SEEN, Rule(Audience.NOBODY))
        val off = open(bob.handle)
        assertFalse(off.findViewById<MaterialSwitch>(R.id.switch_share_presence)!!.isEnabled)
        assertEquals(off.getString(R.string.contact_presence_hint_global_off), off.text(R.id.share_presence_hint))
    }

    @Test fun presenceTextSteps() {
        val ctx = TestEnv.app
        val now = System.currentTimeMillis()
        // Yesterday at 12:05 local time lands in the "yesterday" step whenever the test runs.
        val yesterdayNoon = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 5)
        }.timeInMillis
        // Zero means nothing heard, so there is no text.
        assertNull(PresenceText.format(ctx, 0L))
        // A time 30 s ahead still counts as online.
        assertEquals("online", PresenceText.format(ctx, now + 30_000))
        // Four minutes ago is still online while ten minutes and five seconds is shown as minutes
        // ago, so the online window ends between the two.
        assertEquals("online", PresenceText.format(ctx, now - 4 * 60_000))
        assertEquals("vor 10 Min.", PresenceText.format(ctx, now - 10 * 60_000 - 5_000))
        assertEquals("gestern um 12:05", PresenceText.format(ctx, yesterdayNoon))
        val old = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 9, 7, 30) }.timeInMillis
        assertEquals("am 09.03.24 um 07:30", PresenceText.format(ctx, old))
    }
}
