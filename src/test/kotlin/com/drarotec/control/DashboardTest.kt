/*
 * Tests the dashboard tab of the shell. Without a stored config, onboarding accepts a scanned
 * config or shows a parse error and stores nothing. With a config, the flow runs through the app
 * lock, VPN consent, tunnel start and a reachability probe with a time budget and Retry, then
 * loads the controller page; leaving the tab brings the tunnel down and stops the connection
 * service. The second test shares the stored config, the settings and one shell controller across
 * its steps, so they run in a fixed order with explicit pause, resume and looper idling between
 * them.
 */
package com.drarotec.control

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.drarotec.control.ui.OnboardingActivity
import com.drarotec.control.ui.QrScanActivity
import com.drarotec.control.ui.ShellActivity
import com.drarotec.control.vpn.AegisConnectionService
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.vpn.ShadowGoBackend
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * A getter, so TestEnv.app is read at each use rather than when the test object is built,
     * before setUp runs.
     */
    private val app get() = TestEnv.app
    /**
     * The controller's port comes from the system property stubs.controllerPort, with 8000 when it
     * is unset.
     */
    private val controller = "http://127.0.0.1:" + System.getProperty("stubs.controllerPort", "8000")
    /**
     * One interface with a /32 address inside the peer's /24 AllowedIPs, and an endpoint on this
     * machine.
     */
    private val config = """
        [Interface]
        PrivateKey = ${"AQEB".repeat(10)}AQE=
        Address = 10.10.2.2/32

        [Peer]
        PublicKey = ${"AgIC".repeat(10)}AgI=
        AllowedIPs = 10.10.2.0/24
        Endpoint = 127.0.0.1:51820
    """.trimIndent()

    @Before fun setUp() {
        TestEnv.setUp()
        app.settings.appLockEnabled = false
    }

    /**
     * Kept so the second test can pause and resume the same shell.
     */
    private lateinit var shellController: ActivityController<ShellActivity>

    private fun dashboard(): ShellActivity = Robolectric.buildActivity(ShellActivity::class.java)
        .also { shellController = it }.setup().get().also {
        it.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_dashboard
        TestEnv.waitFor { true }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun withoutConfigOnboardingStoresAScannedConfigOrShowsTheParseError() {
        val shell = dashboard()
        assertEquals(app.getString(R.string.dashboard_no_access), shell.text(R.id.status_text))
        // Onboarding is built from the intent the shell recorded as started.
        shell.findViewById<Button>(R.id.status_onboard).performClick()
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(shell).nextStartedActivity)
            .setup().get()

        // One scan round: the onboarding button requests the scanner, the debug broadcast hands it
        // the text, the scanner finishes, and its result code and intent go back to onboarding.
        fun scan(text: String) {
            onboarding.findViewById<Button>(R.id.onboarding_scan_button).performClick()
            val request = shadowOf(onboarding).nextStartedActivityForResult
            assertEquals(QrScanActivity::class.java.name, request.intent.component?.className)
            // The scanner's result as the host hands it back (no camera here: the debug scan hook).
            val scanner = Robolectric.buildActivity(QrScanActivity::class.java, request.intent).setup().get()
            app.sendBroadcast(Intent("com.drarotec.control.DEBUG_SCAN").putExtra("text", text))
            TestEnv.waitFor { scanner.isFinishing }
            shadowOf(onboarding).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            TestEnv.waitFor { true }
        }
        // A key the parser rejects shows the parse error and stores no config.
        scan("[Interface]\nPrivateKey = kaputt\n")
        assertTrue(onboarding.shown(R.id.onboarding_error))
        assertEquals(app.getString(R.string.onboarding_parse_error), onboarding.text(R.id.onboarding_error))
        assertFalse(app.secureStore.hasConfig())

        scan(config)
        assertTrue(onboarding.isFinishing)
        // The accepted text is stored and parses to one peer.
        assertEquals(1, app.secureStore.loadConfig()!!.peers.size)
    }

    @Test fun consentTunnelProbeLoadRetryAndTeardown() {
        app.secureStore.saveConfig(config)
        // First the controller does not answer: a closed port on this machine.
        app.settings.controllerUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // Locked, and no biometrics here: Retry keeps the gate and asks for no consent.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val shell = dashboard()
        assertEquals(app.getString(R.string.lock_unavailable), shell.text(R.id.status_text))
        shell.findViewById<Button>(R.id.status_retry).performClick()
        assertNull(shadowOf(shell).nextStartedActivityForResult)
        LockManager.unlock()
        // After unlocking, pause and resume let the shell go on to ask for VPN consent.
        shellController.pause().resume()

        // The system asks for VPN consent: refused, the error stays on resume and offers Retry,
        // which asks again.
        val refused = shadowOf(shell).nextStartedActivityForResult
        // RESULT_CANCELED is the refusal.
        shadowOf(shell).receiveResult(refused.intent, Activity.RESULT_CANCELED, null)
        shellController.pause().resume()
        TestEnv.waitFor { true }
        // A resume after a refusal does not ask again on its own; only Retry does.
        assertNull(shadowOf(shell).nextStartedActivityForResult)
        assertEquals(app.getString(R.string.main_vpn_denied), shell.text(R.id.status_text))
        shell.findViewById<Button>(R.id.status_retry).performClick()
        val consent = shadowOf(shell).nextStartedActivityForResult
        // A null prepare result makes VpnService.prepare report consent as already given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(shell).receiveResult(consent.intent, Activity.RESULT_OK, null)
        TestEnv.waitFor { app.tunnelManager.isUp() }
        // The backend received the stored config's peers.
        assertEquals(app.secureStore.loadConfig()!!.peers, ShadowGoBackend.lastConfig!!.peers)
        assertEquals(AegisConnectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // The probe backs off until its 20 s budget is spent, then shows the error with Retry.
        TestEnv.waitFor { shell.text(R.id.status_text) == app.getString(R.string.main_handshake) }
        // 21 s of looper time exceeds the 20 s budget, so the probe gives up and offers Retry.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS)
        TestEnv.waitFor { shell.shown(R.id.status_retry) }
        assertEquals(app.getString(R.string.main_unreachable), shell.text(R.id.status_text))

        // Retry starts over (service and tunnel again) and, with the controller up, loads its page.
        app.settings.controllerUrl = controller
        val web = shell.findViewById<WebView>(R.id.web_view)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()  // the page engine finishes each load
        shell.findViewById<Button>(R.id.status_retry).performClick()
        TestEnv.waitFor { shell.shown(R.id.swipe_refresh) }
        // The controller URL is loaded with a trailing slash.
        assertEquals("$controller/", shadowOf(web).lastLoadedUrl)
        assertEquals(AegisConnectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Once the page shows, the status panel is hidden.
        assertFalse(shell.shown(R.id.status_panel))

        // Leaving the tab brings the tunnel down and stops the service.
        shell.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_chat
        TestEnv.waitFor { true }
        assertFalse(app.tunnelManager.isUp())
        assertEquals(AegisConnectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
