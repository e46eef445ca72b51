/*
 * Lets the user pick, for last seen, profile picture and status, who may see each, and turn read
 * receipts on or off. A row tap leads to pickAudience, which either saves the chosen audience at
 * once or, for EXCEPT, opens pickExceptions first. Both paths end in save, which runs
 * Messenger.setPrivacyRule off the main thread and then calls render to refresh the three value
 * labels from the stored rules. Every method reads Messenger through a getter that asserts
 * non-null, so onCreate finishes early when there is none.
 */
package com.drarotec.control.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drarotec.control.R
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.privacy.Audience
import com.drarotec.control.privacy.Kind
import com.drarotec.control.privacy.Rule
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wer sieht was: Zuletzt online, Profilbild und Status je mit Publikum (alle / alle außer … /
 * niemand) und Lesebestätigungen. Speichern über Messenger.setPrivacyRule, das bei Entzug
 * Presence zurückzieht bzw. das Profil neu verteilt.
 */
class PrivacyActivity : AppCompatActivity() {

    /**
     * Each access calls Messenger.get again and throws if it returns null; only the check in
     * onCreate guards against that.
     */
    private val messenger: Messenger get() = Messenger.get(this)!!

    private lateinit var receiptsHint: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before any view work, as the messenger getter asserts non-null.
        if (Messenger.get(this) == null) { finish(); return }
        setContentView(R.layout.activity_privacy)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<View>(R.id.row_last_seen).setOnClickListener { pickAudience(Kind.LAST_SEEN) }
        findViewById<View>(R.id.row_avatar).setOnClickListener { pickAudience(Kind.AVATAR) }
        findViewById<View>(R.id.row_status).setOnClickListener { pickAudience(Kind.STATUS) }

        receiptsHint = findViewById(R.id.read_receipts_hint)
        findViewById<MaterialSwitch>(R.id.switch_read_receipts).apply {
            // Set before the listener, so loading the stored value writes nothing.
            isChecked = messenger.readReceipts
            renderReceiptsHint(isChecked)
            setOnCheckedChangeListener { _, checked ->
                renderReceiptsHint(checked)
                // The hint updates at once, while the stored value is written on the IO dispatcher
                // with no feedback to the user.
                lifecycleScope.launch { withContext(Dispatchers.IO) { messenger.readReceipts = checked } }
            }
        }
        // Fills the value labels from the stored rules; save calls it again after every change.
        render()
    }

    private fun renderReceiptsHint(on: Boolean) {
        receiptsHint.setText(if (on) R.string.privacy_read_receipts_hint_on else R.string.privacy_read_receipts_hint_off)
    }

    private fun render() {
        findViewById<TextView>(R.id.value_last_seen).text = PrivacyLabels.of(this, messenger.privacyRule(Kind.LAST_SEEN))
        findViewById<TextView>(R.id.value_avatar).text = PrivacyLabels.of(this, messenger.privacyRule(Kind.AVATAR))
        findViewById<TextView>(R.id.value_status).text = PrivacyLabels.of(this, messenger.privacyRule(Kind.STATUS))
    }

    private fun label(kind: Kind): String = getString(
        when (kind) {
            Kind.LAST_SEEN -> R.string.privacy_last_seen
            Kind.AVATAR -> R.string.privacy_avatar
            Kind.STATUS -> R.string.privacy_status
        },
    )

    private fun pickAudience(kind: Kind) {
        // The normalized rule preselects the current audience in the sheet and supplies the
        // excluded set carried into whichever rule is saved next.
        val current = messenger.privacyRule(kind).normalized()
        // Same order as Audience: everyone, everyone except …, nobody.
        val audiences = Audience.entries
        // The sheet returns an index into these labels, which is then used on audiences, so both
        // lists must keep the same length and order.
        val labels = listOf(
            getString(R.string.privacy_audience_everyone),
            getString(R.string.privacy_audience_except),
            getString(R.string.privacy_audience_nobody),
        )
        ChoiceSheet.showSingleChoice(
            this, getString(R.string.privacy_pick_title, label(kind)), labels,
            audiences.indexOf(current.audience),
        ) { which ->
            when (val audience = audiences[which]) {
                // Choosing EXCEPT saves nothing yet; the rule is only written when the contact
                // dialog is confirmed with OK.
                Audience.EXCEPT -> pickExceptions(kind, current)
                // The list is kept, so switching back to EXCEPT offers the last selection again.
                else -> save(kind, Rule(audience, current.excluded))
            }
        }
    }

    /** Multi-choice of the contacts to leave out; nothing ticked means "everyone". */
    private fun pickExceptions(kind: Kind, current: Rule) {
        // Each entry is used as a pair of handle first and display name second.
        val contacts = messenger.contactsWithDisplay()
        if (contacts.isEmpty()) {
            Toast.makeText(this, R.string.privacy_no_contacts, Toast.LENGTH_LONG).show()
            return
        }
        // Pre-ticks contacts already excluded; the dialog listener changes this array and OK reads
        // it. Example: contacts [alice, bob] with {bob} excluded gives [false, true].
        val ticked = BooleanArray(contacts.size) { contacts[it].first in current.excluded }
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.privacy_except_title, label(kind)))
            .setMultiChoiceItems(
                contacts.map { (handle, name) -> "$name (@$handle)" }.toTypedArray(), ticked,
            ) { _, i, checked -> ticked[i] = checked }
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_ok) { _, _ ->
                val excluded = contacts.filterIndexed { i, _ -> ticked[i] }.map { it.first }.toSet()
                // The set follows the ticked indices, so [false, true] over [alice, bob] saves
                // EXCEPT with {bob}.
                save(kind, Rule(Audience.EXCEPT, excluded))
            }
            .show()
    }

    private fun save(kind: Kind, rule: Rule) {
        lifecycleScope.launch {
            // The rule is stored first; only the retract/re-share that follows can fail, and the
            // outbox sends it later.
            val ok = withContext(Dispatchers.IO) {
                // Any exception from the call becomes ok = false instead of ending the coroutine
                // with an error.
                runCatching { messenger.setPrivacyRule(kind, rule) }.isSuccess
            }
            // Runs whether or not the call failed, so the labels always show what is stored.
            render()
            Toast.makeText(
                this@PrivacyActivity,
                if (ok) R.string.privacy_saved else R.string.privacy_saved_offline,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
