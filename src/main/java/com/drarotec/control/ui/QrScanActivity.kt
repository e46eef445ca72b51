/*
 * Shows a QR scanner with its own layout and close button on top of the library's CaptureActivity,
 * which asks initializeContent for the scanner view. In debug builds only, onCreate registers a
 * receiver that can inject a scan result, and onDestroy removes it under the same check. On
 * rotation the activity is not rebuilt: the camera preview is paused and resumed to match the new
 * orientation.
 */
package com.drarotec.control.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.drarotec.control.BuildConfig
import com.drarotec.control.R
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Eigener QR-Scanner auf Basis von CaptureActivity mit eigenem Layout
 * (activity_qr_scan.xml) und Schließen-Button.
 */
class QrScanActivity : CaptureActivity() {

    /** Test: simuliertes Scan-Ergebnis per Broadcast einschleusen. */
    private val debugScan = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A broadcast without a "text" extra is ignored and the scanner keeps running.
            val text = intent?.getStringExtra("text") ?: return
            // Uses the same SCAN_RESULT extra key as a real scan, so the caller cannot tell the
            // two apart.
            setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
            finish()
        }
    }

    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.activity_qr_scan)
        findViewById<View>(R.id.scan_close).setOnClickListener { finish() }
        // activity_qr_scan must contain a DecoratedBarcodeView with this id, because the base
        // class drives the camera through the returned view.
        return findViewById(R.id.zxing_barcode_scanner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exported, so a broadcast sent from outside the app, such as from a shell, can reach it.
        if (BuildConfig.DEBUG) ContextCompat.registerReceiver(this, debugScan, IntentFilter(DEBUG_SCAN_ACTION), ContextCompat.RECEIVER_EXPORTED)
        Log.i(TAG, "Scanner gestartet (Instanz ${hashCode()})")
    }

    /** Kein Activity-Neustart beim Drehen: nur die Kamera-Vorschau wird per
     *  Pause/Resume neu gestartet, damit sie die neue Orientierung übernimmt. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.i(TAG, "Scanner gedreht -> ${if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) "quer" else "hoch"}, ohne Neuaufbau (Instanz ${hashCode()})")
        // If the view is missing, rotation leaves the preview as it is.
        val view = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner) ?: return
        // Posting defers the restart until the new configuration has been applied, and the check
        // skips it if the activity is closing in the meantime.
        view.post {
            if (isFinishing || isDestroyed) return@post
            view.pause()
            view.resume()
        }
    }

    override fun onDestroy() {
        // Uses the same DEBUG condition as onCreate, so the receiver is only unregistered when it
        // was registered.
        if (BuildConfig.DEBUG) unregisterReceiver(debugScan)
        super.onDestroy()
    }

    private companion object {
        const val DEBUG_SCAN_ACTION = "com.drarotec.control.DEBUG_SCAN"
        const val TAG = "AegisUX"
    }
}
