/*
 * Shows one peer's profile and per-peer settings, reading everything from the shared Messenger and
 * writing changes back through it. onCreate needs the "other" extra and a Messenger. It fills the
 * header, sets the privacy switches, attaches their listeners only after that, binds the presence
 * switch and starts the safety number load. onResume re-renders last seen and the Chat Look
 * summary, since either can change while another screen is in front. Privacy prefs are written on
 * the calling thread, while the presence override and safety number run on the IO dispatcher
 * inside lifecycleScope.
 */
package com.drarotec.control.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drarotec.control.R
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.data.Db
import com.drarotec.control.ui.look.ChatLookStore
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-contact settings sheet.
 *
 *  - **Auto-decrypt** and **Require biometric**: the contact's stored
 *    [Db.ContactPrefs], saved on every toggle.
 *  - **Share presence**: per-contact override, only editable while personal
 *    presence sharing is on.
 *  - **Safety number**: shown grouped in blocks of five, four blocks per line.
 */
class ContactDetailActivity : AppCompatActivity() {

    /**
     * Looks up Messenger on every access and asserts non-null; onCreate checks the same lookup
     * first and finishes if it is null, before any use.
     */
    private val messenger: Messenger get() = Messenger.get(this)!!
    /**
     * Peer handle taken from the "other" extra; every lookup and write on this screen is keyed by
     * it.
     */
    private lateinit var other: String

    private lateinit var autoDecrypt: MaterialSwitch
    private lateinit var requireBio: MaterialSwitch
    private lateinit var summary: TextView
    private lateinit var lastSeen: TextView
    private lateinit var sharePresence: MaterialSwitch
    private lateinit var presenceHint: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips setContentView, so no lateinit view is ever assigned and onCreate
        // does no further work.
        other = intent.getStringExtra("other") ?: run { finish(); return }
        Messenger.get(this) ?: run { finish(); return }
        setContentView(R.layout.activity_contact_detail)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Profile header.
        val name = messenger.displayOf(other)
        findViewById<ImageView>(R.id.avatar).setImageDrawable(
            Avatars.drawable(other, name, messenger.profileVersionOf(other)) { messenger.avatarOf(other) },
        )
        findViewById<TextView>(R.id.name).text = name
        findViewById<TextView>(R.id.handle).text = "@$other"
        // The peer's status line; hidden when blank.
        val status = messenger.statusOf(other)
        findViewById<TextView>(R.id.status).apply {
            text = status
            visibility = if (status.isBlank()) View.GONE else View.VISIBLE
        }
        // "Last seen <moment>" — the row is hidden when there is nothing to show.
        lastSeen = findViewById(R.id.last_seen)
        // lastSeen must be assigned first, because renderLastSeen writes to it and onResume calls
        // it again.
        renderLastSeen()

        summary = findViewById(R.id.privacy_summary)
        autoDecrypt = findViewById(R.id.switch_auto_decrypt)
        requireBio = findViewById(R.id.switch_require_bio)

        val prefs = messenger.contactPrefs(other)
        // Switch states are set before the listeners attach further down, so loading stored prefs
        // does not trigger persist or its toast.
        autoDecrypt.isChecked = prefs.autoDecrypt
        requireBio.isChecked = prefs.requireBiometric
        updateSummary()

        // Persist on every toggle.
        autoDecrypt.setOnCheckedChangeListener { _, _ -> persist() }
        requireBio.setOnCheckedChangeListener { _, _ -> persist() }

        // Per-conversation Chat Look entry.
        findViewById<View>(R.id.row_look).setOnClickListener {
            startActivity(ChatLookActivity.intent(this, other))
        }

        bindPresenceSwitch()
        loadSafetyNumber()
    }

    override fun onResume() {
        super.onResume()
        renderLastSeen()
        renderLookSummary()
    }

    private fun renderLookSummary() {
        val row = ChatLookStore.override(this, other)
        // Picks the wording by how many overrides are stored: 0 shows the inherit text, 1 the
        // singular text, and 3 passes 3 into the plural format string.
        findViewById<TextView>(R.id.look_summary).text = when (row.count) {
            0 -> getString(R.string.look_summary_inherit)
            1 -> getString(R.string.look_summary_custom_one)
            else -> getString(R.string.look_summary_custom_many, row.count)
        }
    }

    private fun renderLastSeen() {
        // A null result means nothing to show: the text becomes empty and the row is hidden.
        val text = PresenceText.format(this, messenger.lastSeenOf(other))
        lastSeen.text = text.orEmpty()
        lastSeen.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private fun bindPresenceSwitch() {
        sharePresence = findViewById(R.id.switch_share_presence)
        presenceHint = findViewById(R.id.share_presence_hint)
        // The per-contact override can only be changed while personal presence
        // sharing is on.
        val personalOn = messenger.sharePresence
        // With personal sharing off, the switch is disabled but still shows the stored per-contact
        // value.
        sharePresence.isEnabled = personalOn
        sharePresence.isChecked = messenger.sharesPresenceWith(other)
        updatePresenceHint()
        // Attached after isChecked is set, so the initial value is not written back.
        sharePresence.setOnCheckedChangeListener { _, checked ->
            updatePresenceHint()
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    // The checked state maps to Db.SHARE_ON or Db.SHARE_OFF. The write runs on the
                    // IO dispatcher and belongs to lifecycleScope.
                    messenger.setContactSharePresence(other, if (checked) Db.SHARE_ON else Db.SHARE_OFF)
                }
            }
        }
    }

    private fun updatePresenceHint() {
        // The global-off hint takes precedence over the switch state. Otherwise the on or off text
        // is joined by a space to the link text.
        presenceHint.text = if (!messenger.sharePresence) {
            getString(R.string.contact_presence_hint_global_off)
        } else {
            val state = getString(
                if (sharePresence.isChecked) R.string.contact_presence_hint_on
                else R.string.contact_presence_hint_off
            )
            "$state ${getString(R.string.contact_presence_hint_link)}"
        }
    }

    private fun persist() {
        // Both switches are saved together as one ContactPrefs, so toggling one also rewrites the
        // current value of the other.
        messenger.setContactPrefs(
            other,
            Db.ContactPrefs(autoDecrypt.isChecked, requireBio.isChecked),
        )
        updateSummary()
        Toast.makeText(this, R.string.contact_saved, Toast.LENGTH_SHORT).show()
    }

    private fun updateSummary() {
        summary.text = buildString {
            // Four combinations map to four strings; for example, auto-decrypt off and biometric
            // on gives contact_privacy_manual_bio.
            val openMode = when {
                autoDecrypt.isChecked && requireBio.isChecked -> R.string.contact_privacy_auto_bio
                autoDecrypt.isChecked -> R.string.contact_privacy_auto_plain
                requireBio.isChecked -> R.string.contact_privacy_manual_bio
                else -> R.string.contact_privacy_manual_plain
            }
            append(getString(openMode))
            append("\n\n")
            append(getString(R.string.contact_privacy_note))
        }
    }

    private fun loadSafetyNumber() {
        // Computed off the main thread; shown as blocks of five digits, four per line.
        val sn = findViewById<TextView>(R.id.safety_number)
        lifecycleScope.launch {
            try {
                val digits = withContext(Dispatchers.IO) { messenger.safetyNumber(other) }
                // The 60 digits become twelve blocks of five, joined as three lines of four blocks
                // each; a length not divisible by five leaves a shorter last block.
                sn.text = digits.chunked(5).chunked(4).joinToString("\n") { row -> row.joinToString(" ") }
            } catch (e: Exception) {
                // Any exception from computing or formatting the number is shown as UiError's
                // message for the SAFETY case.
                sn.text = UiError.message(this@ContactDetailActivity, UiError.Where.SAFETY, e)
            }
        }
    }
}
