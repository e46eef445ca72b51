/*
 * Runs first-run setup from a QR code. A button starts the scan through an activity-result
 * launcher, and the scanned text is handed to the app's secure store as configuration. The
 * activity finishes only after the store accepts that text. A cancelled scan or a rejected text
 * keeps the screen open with an error line, so the user can scan again.
 */
package com.drarotec.control.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.drarotec.control.AegisApp
import com.drarotec.control.R
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * First-run screen. The user scans a provisioning QR code; on a successful
 * parse the config is persisted via the secure store and this activity
 * finishes.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * The launcher is registered as a property initializer, so it exists before the activity
     * starts, which the result API requires. A null contents means the scan returned no text, for
     * example when the user backed out.
     */
    private val scanLauncher: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        if (contents == null) {
            showError(getString(R.string.onboarding_scan_cancelled))
        } else {
            handleScan(contents)
        }
    }

    private lateinit var errorText: TextView

    private val app get() = application as AegisApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        errorText = findViewById(R.id.onboarding_error)
        findViewById<Button>(R.id.onboarding_scan_button).setOnClickListener {
            launchScanner()
        }
    }

    private fun launchScanner() {
        // Clears any earlier error before each new attempt, so a stale message does not stay up
        // over a fresh scan.
        errorText.visibility = View.GONE
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setCaptureActivity(QrScanActivity::class.java)
            .setPrompt(getString(R.string.onboarding_scan_prompt))
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        scanLauncher.launch(options)
    }

    private fun handleScan(text: String) {
        // Any exception from saveConfig counts as an unusable code. The error is shown and the
        // activity stays open, so finish runs only after a save returned normally.
        try {
            app.secureStore.saveConfig(text)
            finish()
        } catch (e: Exception) {
            showError(getString(R.string.onboarding_parse_error))
        }
    }

    private fun showError(msg: String) {
        errorText.text = msg
        errorText.visibility = View.VISIBLE
    }
}
