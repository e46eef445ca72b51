/*
 * Registers through the shell's own form, lets bob befriend the new user and send one text, then
 * opens each main screen and saves a numbered PNG of its window. The user is created by the UI,
 * and the later screens read that same messenger. The counter n prefixes each file name, so the
 * files sort in the order the screens were opened.
 */
package com.drarotec.control

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.drarotec.control.ui.ChatLookActivity
import com.drarotec.control.ui.ContactDetailActivity
import com.drarotec.control.ui.ConversationActivity
import com.drarotec.control.ui.InviteActivity
import com.drarotec.control.ui.PrivacyActivity
import com.drarotec.control.ui.ProfileActivity
import com.drarotec.control.ui.SettingsActivity
import com.drarotec.control.ui.ShellActivity
import com.drarotec.control.messaging.Messenger
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric with the stand-ins running (`mvn -B test -Dtest=StartApp`):
 * ShellActivity first, then the screens a user reaches, each saved as a PNG in target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * The folder is created when the test class is constructed, so shot can write without
     * checking.
     */
    private val dir = File("target/screens").apply { mkdirs() }
    private var n = 0

    /**
     * waitFor { true } never loops. It runs the main looper once, so pending layout and posted
     * work are applied before drawing.
     */
    private fun shot(a: Activity, name: String) {
        TestEnv.waitFor { true }
        val v = a.window.decorView
        // Width and height are raised to at least 1 because createBitmap rejects zero sizes, which
        // an unmeasured decor view has.
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // ++n with %02d gives "01-shell.png" for the first shot, "02-chats.png" for the second,
        // and so on.
        File(dir, "%02d-%s.png".format(++n, name)).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The default intent is an explicit intent for cls, and setup() runs create, start and resume.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(TestEnv.app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    @Test fun start() {
        TestEnv.setUp()
        // The lock is turned off so no LockActivity is started over the screens being drawn.
        TestEnv.app.settings.appLockEnabled = false
        val shell = open(ShellActivity::class.java)
        shot(shell, "shell")
        shell.findViewById<EditText>(R.id.display_input).setText("Anna")
        shell.findViewById<EditText>(R.id.handle_input).setText(TestEnv.handle("anna"))
        shell.findViewById<EditText>(R.id.invite_input).setText(TestEnv.invite())
        shell.findViewById<Button>(R.id.reg_submit).performClick()
        // The form submits in the background, so the test waits until the messenger instance
        // exists.
        TestEnv.waitFor { Messenger.get(shell) != null }
        val me = Messenger.get(shell)!!
        val bob = Peer("bob").befriend(me)
        bob.run { it.sendText(me.username, "Hallo Anna!") }
        // This pulls bob's text in before the chat list is opened.
        me.receiveOnce()
        // A new shell is opened because the first one still shows the registration view.
        val chats = open(ShellActivity::class.java)
        shot(chats, "chats")
        shot(open(ConversationActivity::class.java, ConversationActivity.intent(shell, bob.handle)), "conversation")
        shot(open(ContactDetailActivity::class.java, Intent(shell, ContactDetailActivity::class.java).putExtra("other", bob.handle)), "contact")
        shot(open(InviteActivity::class.java), "invite")
        shot(open(SettingsActivity::class.java), "settings")
        shot(open(ProfileActivity::class.java), "profile")
        shot(open(PrivacyActivity::class.java), "privacy")
        shot(open(ChatLookActivity::class.java, ChatLookActivity.intent(shell)), "look")
        chats.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_dashboard
        shot(chats, "dashboard")
        // An ACTION_VIEW intent carrying my own invite URI is the route an opened invite link
        // takes.
        shot(open(ShellActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(me.myInviteUri()))), "invite-link")
    }
}
