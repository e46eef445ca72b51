/*
 * Tests the app lock and the settings screen under Robolectric: backgrounding locks the app, drops
 * the tunnel and sends a presence update, the lock screen reacts to biometric state and prompt
 * results, and the settings switches persist and change what the messenger sends. Each test starts
 * from TestEnv.setUp, which resets LockManager's fields and clears the process-wide Messenger and
 * Db instances, so no lock state carries over between tests. Bob is another relay user in the same
 * process, and his messenger exists only inside Peer.run, which swaps those instances in and back
 * out.
 */
package com.drarotec.control

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.drarotec.control.messaging.MessageEvents
import com.drarotec.control.ui.ConversationActivity
import com.drarotec.control.ui.LockActivity
import com.drarotec.control.ui.SettingsActivity
import com.drarotec.control.ui.ShellActivity
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowVpnService
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class SettingsAndLockTest {
    /**
     * Before each test, LockManager is reset to locked, not in the foreground, zero started and
     * unsuppressed.
     */
    @Before fun setUp() = TestEnv.setUp()

    /**
     * SettingsActivity is backgrounded twice. The first stop uses up a suppression and changes
     * nothing. The second comes after a resume has cleared the suppression, so it locks, clears
     * the foreground flag and takes the tunnel down.
     */
    @Test fun backgroundLocksDropsTheTunnelAndSendsPresenceUnlessSuppressed() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        bob.befriend(me)
        val tunnel = TestEnv.app.tunnelManager
        // With a null prepare result, VpnService.prepare returns no consent intent, so the tunnel
        // can come up without a consent screen.
        ShadowVpnService.setPrepareResult(null) // the user allowed the VPN
        // Both key pairs are generated fresh on each run, and the peer endpoint is on loopback.
        tunnel.up(Config.parse(("[Interface]\nPrivateKey = ${KeyPair().privateKey.toBase64()}\nAddress = 10.10.2.2/32\n" +
            "[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nAllowedIPs = 10.10.2.0/24\nEndpoint = 127.0.0.1:51820\n").byteInputStream()))
        // The test starts unlocked, so a lock seen later can only come from the backgrounding and
        // not from setUp's initial locked state.
        LockManager.unlock()
        // setup() runs create, start and resume, so the screen counts as in the foreground before
        // the first pause.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()

        // Our own transition (picker, camera): neither locks nor counts as leaving.
        LockManager.suppressNextBackground()
        screen.pause().stop()
        // The stop after the suppression left both the lock and the tunnel untouched.
        assertFalse(LockManager.locked)
        assertTrue(tunnel.isUp())
        // A suppression no background used up ends with the next resume.
        LockManager.suppressNextBackground()
        // This resume clears the unused suppression, so the next stop counts as leaving the app.
        screen.restart().resume()
        screen.pause().stop()
        assertTrue(LockManager.locked)
        assertFalse(LockManager.appInForeground)
        assertFalse(tunnel.isUp())
        // The presence goes out in the background; bob may only take the process's messenger after it.
        val presence = (TestEnv.getStatic(Presence::class.java, "scope") as CoroutineScope).coroutineContext[Job]!!
        // The test waits until no presence send is running, so my messenger is finished with the
        // shared instance before bob's run swaps it out.
        TestEnv.waitFor { presence.children.none() }
        // receiveOnce pulls bob's inbox on every pass, and a lastSeenOf above zero shows that the
        // presence sent on backgrounding arrived.
        bob.run { b -> TestEnv.waitFor { b.receiveOnce(); b.lastSeenOf(me.username) > 0 } }
    }

    /**
     * LockActivity is checked under three biometric states: none enrolled, unable to authenticate,
     * and able. In the last state a cancelled prompt keeps the lock, and a retried prompt that
     * succeeds unlocks the app and finishes the activity.
     */
    @Test fun lockScreenTextFollowsBiometricsAndUnlocksOnSuccess() {
        // The shadow sets what the platform BiometricManager reports to LockActivity.
        val bio = Shadow.extract<ShadowBiometricManager>(TestEnv.app.getSystemService(BiometricManager::class.java))
        // Each call builds a new activity, so its text follows the biometric state set just
        // before.
        fun lock() = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        fun LockActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
        fun LockActivity.message() = findViewById<TextView>(R.id.lock_message)!!.text.toString()

        // With none enrolled, only the settings button is offered.
        bio.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        lock().run {
            assertEquals(getString(R.string.lock_none_enrolled), message())
            assertTrue(shown(R.id.lock_settings_button) && !shown(R.id.lock_unlock_button))
        }
        // Type 0 clears the none-enrolled state, so the next case is decided by
        // setCanAuthenticate(false) alone, which shows both buttons.
        bio.setAuthenticatorType(0)
        bio.setCanAuthenticate(false)
        lock().run {
            assertEquals(getString(R.string.lock_unavailable), message())
            assertTrue(shown(R.id.lock_settings_button) && shown(R.id.lock_unlock_button))
        }
        // With biometrics available, the activity starts a prompt by itself. waitFor runs the
        // looper until the shadow holds that prompt.
        bio.setCanAuthenticate(true)
        val a = lock()
        assertEquals(a.getString(R.string.lock_authenticating), a.message())
        TestEnv.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A cancelled prompt keeps the lock and offers another try.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abgebrochen")
        // The unlock button reappearing shows that the error callback ran, and the message carries
        // the error text through lock_retry.
        TestEnv.waitFor { a.shown(R.id.lock_unlock_button) }
        assertEquals(a.getString(R.string.lock_retry, "Abgebrochen"), a.message())
        assertTrue(LockManager.locked && !a.isFinishing)
        // Clicking unlock starts a new prompt. Its success must clear LockManager.locked and
        // finish the activity.
        a.findViewById<View>(R.id.lock_unlock_button)!!.performClick()
        TestEnv.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        TestEnv.waitFor { !LockManager.locked }
        assertTrue(a.isFinishing)
    }

    /**
     * A chat that is stopped and then resumed starts LockActivity exactly once. After the unlock,
     * a pause and resume start no further gate.
     */
    @Test fun returningLockedIntoTheChatShowsTheLockUntilUnlocked() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob").befriend(me)
        LockManager.unlock()
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.intent(TestEnv.app, bob.handle)).setup()
        // gates() drains Robolectric's queue of activities started from the chat and keeps only
        // the LockActivity intents. Because the queue is drained, each call sees only the starts
        // made since the previous call.
        fun gates() = generateSequence { shadowOf(chat.get()).nextStartedActivity }
            .filter { it.component?.className == LockActivity::class.java.name }.toList()
        // The first resume, right after unlock(), starts no gate.
        assertTrue(gates().isEmpty())
        chat.pause().stop()
        chat.restart().resume()
        // single() fails if no gate or more than one gate was started.
        val gate = gates().single()
        // The LockActivity is built from the started intent itself.
        val lock = Robolectric.buildActivity(LockActivity::class.java, gate).setup().get()
        TestEnv.waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        TestEnv.waitFor { !LockManager.locked }
        assertTrue(lock.isFinishing)
        // After the unlock, a pause and resume without a stop must not raise the gate again.
        chat.pause().resume()
        assertTrue(gates().isEmpty())
    }

    /**
     * gates() counts and drains the LockActivity starts queued on the application.
     */
    @Test fun appLockSwitchDecidesWhetherTheShellAsksToUnlock() {
        fun gates() = generateSequence { shadowOf(TestEnv.app).nextStartedActivity }
            .count { it.component?.className == LockActivity::class.java.name }
        fun shellGates(): Int {
            Robolectric.buildActivity(ShellActivity::class.java).setup()
            return gates()
        }
        // With default settings a new shell starts one gate, because setUp leaves LockManager
        // locked.
        assertEquals(1, shellGates())
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .findViewById<View>(R.id.switch_app_lock)!!.performClick()
        assertEquals(1, gates()) // the settings screen opened locked
        assertFalse(AppSettings(TestEnv.app).appLockEnabled)
        // With the switch off, a new shell starts no gate, even though LockManager is still locked
        // from setUp.
        assertEquals(0, shellGates())
    }

    @Test fun switchesPersistAndTurnOffTypingPreviewsAndScreenshots() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        bob.befriend(me)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Each click flips one switch. The assertion below shows they go from on, on and off to
        // off, off and on.
        for (id in listOf(R.id.switch_typing, R.id.switch_link_previews, R.id.switch_block_screenshots))
            settings.findViewById<View>(id)!!.performClick()
        AppSettings(TestEnv.app).run { assertTrue(!typingIndicatorsEnabled && !linkPreviewsEnabled && blockScreenshots) }

        // The list is synchronized because the collector runs on whatever thread emits the typing
        // event.
        val typing = Collections.synchronizedList(mutableListOf<String>())
        // Unconfined runs the collector on the emitting thread with no dispatch hop. The job is
        // cancelled at the end of the test.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { MessageEvents.typing.collect { typing += it.from } }
        val chat = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.intent(TestEnv.app, bob.handle)).setup().get()
        // blockScreenshots puts FLAG_SECURE on the chat window.
        assertTrue(chat.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        fun send(text: String) {
            chat.findViewById<EditText>(R.id.input)!!.setText(text)
            chat.findViewById<View>(R.id.send)!!.performClick()
        }
        send("Schau https://preview.example/seite")
        // Bob reads with typing on: whatever arrived would show.
        TestEnv.app.settings.typingIndicatorsEnabled = true
        // Bob already holds my hello; each sent text adds one.
        fun received(n: Int) = bob.run { b ->
            TestEnv.waitFor { b.receiveOnce(); b.messages(me.username).count { !it.outgoing } == n + 1 }
            b.openContent(b.messages(me.username).last { !it.outgoing })
        }
        // The first text was sent while link previews were off, so it carries no preview.
        assertNull(received(1)!!.preview)
        assertTrue(typing.isEmpty())

        // Switched on again, both go out.
        TestEnv.app.settings.linkPreviewsEnabled = true
        send("Noch mal https://preview.example/seite")
        assertNotNull(received(2)!!.preview)
        // A typing event from me shows up in the process-wide flow once bob has received it.
        bob.run { b -> TestEnv.waitFor { b.receiveOnce(); me.username in typing } }
        watch.cancel()
    }
}
