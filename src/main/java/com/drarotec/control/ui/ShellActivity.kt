/*
 * Hosts a bottom navigation that swaps a dashboard or chat fragment into one container, and routes
 * incoming links to invite handling. A fresh launch and each new intent both pass through the
 * debug registration hook and the invite handler. An invite is imported on a background thread,
 * which also queues a greeting and drains the outbox. The chat service is then started and the
 * chat tab selected. Without a messenger, the link is saved in shared preferences under the
 * companion keys instead. Each resume starts the connection, push and presence for registered
 * users and always runs the update check.
 */
package com.drarotec.control.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.drarotec.control.BuildConfig
import com.drarotec.control.Presence
import com.drarotec.control.R
import com.drarotec.control.messaging.ChatConnectionService
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.push.PushSetup
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Main shell: bottom navigation between chat and dashboard. */
class ShellActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the listener and selectChat depend on that having run.
     */
    private lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shell)
        bottomNav = findViewById(R.id.bottom_nav)

        // Returning true marks the item selected. Unknown ids return false and leave the selection
        // unchanged. Each selection builds a new fragment instance.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_dashboard -> { show(DashboardFragment()); true }
                R.id.nav_chat -> { show(ChatFragment()); true }
                else -> false
            }
        }
        // A recreated screen (rotation) keeps its tab and its launching intent, which was
        // handled already.
        if (savedInstanceState == null) {
            // Setting the id fires the listener above, so the first ChatFragment is shown through
            // it.
            bottomNav.selectedItemId = R.id.nav_chat
            maybeDebugUpdateUrl(intent)
            maybeDebugRegister(intent)
            handleInvite(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent)
        maybeDebugUpdateUrl(intent)
        maybeDebugRegister(intent)
        handleInvite(intent)
    }

    /**
     * Acts on an invite link: imports it, greets the new contact and opens
     * the chat tab. Accepts `aegis://add/...` as well as any link that
     * [Messenger] recognizes as an invite.
     */
    private fun handleInvite(intent: Intent?) {
        val data = intent?.data ?: return
        // Continues if the link is aegis with host add, or if Messenger accepts the whole string
        // as an invite. Otherwise it returns.
        if ((data.scheme != "aegis" || data.host != "add") &&
            !Messenger.isInviteLink(data.toString())) return
        // A second stash overwrites the first under the same key, so only the latest pending
        // invite is kept.
        val messenger = Messenger.get(this) ?: run {
            // No messenger yet — stash the invite for later.
            getSharedPreferences(PENDING_PREFS, MODE_PRIVATE)
                .edit().putString(PENDING_INVITE, data.toString()).apply()
            Toast.makeText(this, getString(R.string.invite_stashed), Toast.LENGTH_LONG).show()
            selectChat()
            return
        }
        lifecycleScope.launch {
            try {
                // The order matters: the greeting needs the id returned by import. Any exception
                // from these steps reaches the catch below.
                val peer = withContext(Dispatchers.IO) {
                    val id = messenger.importInvite(data.toString())
                    messenger.enqueueFriendHello(id)
                    messenger.drainOutbox()
                    id
                }
                // Runs back on the main thread after withContext, so starting the service and
                // showing toasts happen there.
                ChatConnectionService.start(this@ShellActivity)
                Toast.makeText(
                    this@ShellActivity,
                    getString(R.string.chat_contact_added, messenger.displayOf(peer)),
                    Toast.LENGTH_SHORT,
                ).show()
                selectChat()
            } catch (e: Exception) {
                Toast.makeText(
                    this@ShellActivity,
                    UiError.message(this@ShellActivity, UiError.Where.INVITE_IMPORT, e),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Every return to the foreground passes through onResume (LockManager shows the lock on it).
        if (Messenger.isRegistered(this)) {
            ChatConnectionService.start(this)
            PushSetup.tryRegister(this)
            Presence.onForeground(this)
        }
        UpdateFlow.checkOnStart(this)
    }

    /** Jumps to the chat tab from other surfaces. */
    fun selectChat() {
        bottomNav.selectedItemId = R.id.nav_chat
    }

    /**
     * Replaces whatever is in the container without a back stack entry, so Back does not return to
     * the previous tab.
     */
    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.shell_container, fragment)
            .commit()
    }

    /** Debug-only hook; does nothing in this build. */
    private fun maybeDebugUpdateUrl(intent: Intent) {}

    /** Debug onboarding: registers identity + mailbox immediately. Only active in debug builds. */
    private fun maybeDebugRegister(intent: Intent) {
        // Ends at once in release builds or when either extra is absent.
        if (!BuildConfig.DEBUG) return
        val user = intent.getStringExtra("register_user") ?: return
        val invite = intent.getStringExtra("register_invite") ?: return
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Reuses an existing identity. Otherwise it registers with the token taken
                    // from the invite, or the raw invite when none is found.
                    val messenger = if (Messenger.isRegistered(this@ShellActivity)) {
                        Messenger.get(this@ShellActivity)!!
                    } else {
                        Messenger.register(this@ShellActivity, user, Messenger.inviteToken(invite) ?: invite)
                    }
                    // The contact is imported only when the invite carries a friend payload.
                    if (Messenger.hasFriendPayload(invite)) {
                        val peer = messenger.importInvite(invite)
                        messenger.enqueueFriendHello(peer)
                        messenger.drainOutbox()
                    }
                }
                ChatConnectionService.start(this@ShellActivity)
                Toast.makeText(this@ShellActivity, "DEBUG registriert: $user", Toast.LENGTH_SHORT).show()
                // Shows chat directly without changing the bottom navigation selection.
                show(ChatFragment())
            } catch (e: Exception) {
                Toast.makeText(
                    this@ShellActivity,
                    UiError.message(this@ShellActivity, UiError.Where.REGISTER, e),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    companion object {
        /**
         * Shared preferences file and key under which handleInvite stores a link it cannot import
         * yet.
         */
        const val PENDING_PREFS = "aegis_pending"
        const val PENDING_INVITE = "invite"
    }
}
