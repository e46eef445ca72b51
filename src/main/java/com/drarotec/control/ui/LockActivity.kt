package com.drarotec.control.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drarotec.control.LockManager
import com.drarotec.control.R
import com.drarotec.control.security.BiometricGate

/**
 * The lock gate. Shown while the session is locked ([LockManager.locked]) and
 * only closed after a successful biometric verification.
 *
 * The lock itself lives in [LockManager]. This activity owns no state beyond
 * the current prompt — it authenticates on resume and, on success, unlocks and
 * finishes.
 */
class LockActivity : AppCompatActivity() {

    private lateinit var message: TextView
    private lateinit var unlockButton: Button
    private lateinit var settingsButton: Button
    private var prompting = false

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_lock)
        message = findViewById(R.id.lock_message)
        unlockButton = findViewById(R.id.lock_unlock_button)
        settingsButton = findViewById(R.id.lock_settings_button)

        unlockButton.setOnClickListener { authenticate() }
        settingsButton.setOnClickListener {
            startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
    }

    override fun onResume() {
        super.onResume()
        // Already unlocked? Just close.
        if (!LockManager.locked) {
            finish()
            return
        }
        authenticate()
    }

    private fun authenticate() {
        if (prompting) return
        when (BiometricGate.availability(this)) {
            BiometricGate.Availability.AVAILABLE -> {
                prompting = true
                settingsButton.visibility = View.GONE
                unlockButton.visibility = View.GONE
                message.text = getString(R.string.lock_authenticating)
                BiometricGate.prompt(
                    activity = this,
                    title = getString(R.string.lock_title),
                    subtitle = getString(R.string.lock_subtitle),
                    onSuccess = {
                        prompting = false
                        LockManager.unlock()
                        finish()
                    },
                    onFailure = { err ->
                        prompting = false
                        message.text = getString(R.string.lock_retry, err)
                        unlockButton.visibility = View.VISIBLE
                    },
                )
            }
            BiometricGate.Availability.NONE_ENROLLED -> {
                message.text = getString(R.string.lock_none_enrolled)
                settingsButton.visibility = View.VISIBLE
                unlockButton.visibility = View.GONE
            }
            else -> {
                message.text = getString(R.string.lock_unavailable)
                settingsButton.visibility = View.VISIBLE
                unlockButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The lock gate is not dismissible by Back. A back press moves the task to
     * the background and the lock stays intact; [onResume] re-prompts on the
     * next foreground.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
