/*
 * Builds the settings screen from rows and switches. The profile, privacy and look rows appear
 * only when Messenger.get returns an account, and this is checked once in onCreate. The switches
 * write directly to app.settings as soon as they are toggled. The privacy and look summaries are
 * redrawn in onResume, so changes made in those sub-screens show up on return.
 */
package com.drarotec.control.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarotec.control.AegisApp
import com.drarotec.control.BuildConfig
import com.drarotec.control.R
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.privacy.Kind
import com.drarotec.control.ui.look.ChatLookStore
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch

/** Einstellungen: Profil bearbeiten, App-Verhalten (lokale Schalter) und Version. */
class SettingsActivity : AppCompatActivity() {

    /**
     * Custom getter that reads the application on every access, and the cast fails if the
     * application is not an AegisApp.
     */
    private val app get() = application as AegisApp
    /**
     * Assigned in onCreate before onResume first calls the render functions, which read these
     * fields.
     */
    private lateinit var privacySummary: TextView
    private lateinit var lookSummary: TextView

    private lateinit var appLock: MaterialSwitch

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_settings)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Read once here, so if an account appears later the rows stay hidden until the activity
        // is recreated.
        val me = Messenger.get(this)

        findViewById<View>(R.id.row_profile).apply {
            visibility = if (me == null) View.GONE else View.VISIBLE
            setOnClickListener { startActivity(Intent(this@SettingsActivity, ProfileActivity::class.java)) }
        }
        privacySummary = findViewById(R.id.privacy_summary)
        findViewById<View>(R.id.row_privacy).apply {
            visibility = if (me == null) View.GONE else View.VISIBLE
            setOnClickListener { startActivity(Intent(this@SettingsActivity, PrivacyActivity::class.java)) }
        }
        lookSummary = findViewById(R.id.look_summary)
        findViewById<View>(R.id.row_look).apply {
            visibility = if (me != null) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(ChatLookActivity.intent(this@SettingsActivity)) }
        }

        // Each switch starts from the stored value, and every toggle writes back immediately
        // without a save step.
        bindSwitch(R.id.switch_link_previews, app.settings.linkPreviewsEnabled) { app.settings.linkPreviewsEnabled = it }
        bindSwitch(R.id.switch_block_screenshots, app.settings.blockScreenshots) { app.settings.blockScreenshots = it }
        bindSwitch(R.id.switch_typing, app.settings.typingIndicatorsEnabled) { app.settings.typingIndicatorsEnabled = it }

        // App-Sperre
        appLock = findViewById(R.id.switch_app_lock)
        // The state is set before the listener is attached, so loading the stored value does not
        // write it back.
        appLock.isChecked = app.settings.appLockEnabled
        appLock.setOnCheckedChangeListener { _, checked -> app.settings.appLockEnabled = checked }

        findViewById<TextView>(R.id.version_label).text =
            getString(R.string.settings_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        // Starts an update check from this screen.
        findViewById<View>(R.id.row_update).setOnClickListener { UpdateFlow.checkNow(this) }
    }

    override fun onResume() {
        super.onResume()
        // Rerenders on every resume, not only in onCreate, so a rule or look changed in a
        // sub-screen is visible without reloading.
        renderPrivacySummary()
        renderLookSummary()
    }

    /** Zusammenfassung der globalen Look-Defaults, damit die Zeile auf einen Blick sagt, was gilt. */
    private fun renderLookSummary() {
        // Matches the row visibility: without an account the row is hidden and the summary text is
        // left unchanged.
        if (Messenger.get(this) == null) return
        val look = ChatLookStore.global(this)
        // Joins the four label strings in order, for example "<background> · <out color> · <font>
        // · <scale>".
        lookSummary.text = listOf(
            getString(LookLabels.background(look.background)),
            getString(LookLabels.color(look.bubbleOut)),
            getString(LookLabels.font(look.font)),
            getString(LookLabels.scale(look.scale)),
        ).joinToString(" · ")
    }

    /** Kompakte Übersicht der drei globalen Regeln, damit die Zeile nicht "rät". */
    private fun renderPrivacySummary() {
        // Without an account this returns early, and the hidden row keeps its previous text.
        val me = Messenger.get(this) ?: return
        // Each pair is rendered as "label: rule text", and the three pairs are joined with " · ",
        // giving "<last seen>: <rule> · <avatar>: <rule> · <status>: <rule>".
        privacySummary.text = listOf(
            getString(R.string.privacy_last_seen) to me.privacyRule(Kind.LAST_SEEN),
            getString(R.string.privacy_avatar) to me.privacyRule(Kind.AVATAR),
            getString(R.string.privacy_status) to me.privacyRule(Kind.STATUS),
        ).joinToString(" · ") { (label, rule) -> "$label: ${PrivacyLabels.of(this, rule)}" }
    }

    private fun bindSwitch(id: Int, initial: Boolean, onChange: (Boolean) -> Unit) {
        findViewById<MaterialSwitch>(id).apply {
            // Set before the listener is attached, so setting the initial state does not call
            // onChange.
            isChecked = initial
            setOnCheckedChangeListener { _, checked -> onChange(checked) }
        }
    }
}
