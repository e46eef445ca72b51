package com.drarotec.control.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.drarotec.control.AegisApp
import com.drarotec.control.BuildConfig
import com.drarotec.control.LockManager
import com.drarotec.control.R
import com.drarotec.control.security.BiometricGate
import com.drarotec.control.vpn.AegisConnectionService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The dashboard tab — the surface that owns the tunnel lifecycle:
 *   - [onResume] brings the tunnel up and loads the dashboard (fast no-op if it's already up
 *     and loaded),
 *   - [onDestroyView] tears the tunnel and the connection service down.
 */
class DashboardFragment : Fragment(R.layout.fragment_dashboard) {

    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var statusPanel: View
    private lateinit var statusProgress: View
    private lateinit var statusText: TextView
    private lateinit var retryButton: Button
    private lateinit var onboardButton: Button

    // Set once a dashboard page has finished loading, so connectAndLoad() can just reveal the
    // already-loaded page while the tunnel is still up instead of re-running tunnel bring-up.
    private var dashboardLoaded = false
    private var notifPermRequested = false

    // The in-flight connect / reload job. Only one can be pending at a time; a new request while
    // one is outstanding is a no-op.
    private var connectJob: Job? = null

    // True between bringUpAndLoad() starting and its probe outcome landing.
    private var connecting = false

    // True while the biometric prompt has been requested but its callback hasn't fired yet.
    // Guards against stacking a duplicate prompt.
    private var gatePending = false

    // Set by onReceivedError() when the main-frame load fails. loadDashboard() resets it before
    // starting a new load. HTTP error pages reach onPageFinished normally and don't set this.
    private var loadFailed = false

    // Set when the user refuses VPN consent, so resuming leaves the error up until Retry.
    private var consentRefused = false

    // True once a main-frame load failure has already been retried silently.
    // Reset on any fresh connectAndLoad(); prevents retrying forever on permanent failures.
    private var autoReloaded = false

    /**
     * Launchers must be registered before the fragment reaches STARTED, so this is a property
     * initializer. A refused consent shows the error panel, which stays on resume; its Retry
     * button asks again.
     */
    private val vpnConsentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) bringUpAndLoad()
        else { consentRefused = true; showError(getString(R.string.main_vpn_denied)) }
    }

    /**
     * requireActivity() throws when detached, so this is only valid while attached.
     */
    private val app: AegisApp get() = requireActivity().application as AegisApp

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = view.findViewById(R.id.web_view)
        swipe = view.findViewById(R.id.swipe_refresh)
        statusPanel = view.findViewById(R.id.status_panel)
        statusProgress = view.findViewById(R.id.status_progress)
        statusText = view.findViewById(R.id.status_text)
        retryButton = view.findViewById(R.id.status_retry)
        onboardButton = view.findViewById(R.id.status_onboard)

        configureWebView()

        retryButton.setOnClickListener {
            // Always start a fresh tunnel bring-up on retry, never just a page reload, and only
            // past the lock.
            dashboardLoaded = false
            consentRefused = false
            gateThenConnect()
        }
        onboardButton.setOnClickListener {
            // Starting the onboarding activity backgrounds this one; this keeps that transition
            // from triggering the lock.
            LockManager.suppressNextBackground()
            startActivity(Intent(requireContext(), OnboardingActivity::class.java))
        }
        // Pull-to-refresh reloads the page once the dashboard has loaded; before that there is no
        // page to reload, so it starts a fresh tunnel bring-up instead, like the retry button.
        swipe.setOnRefreshListener {
            if (dashboardLoaded) {
                webView.reload()
            } else {
                // The status panel replaces the swipe container, so its spinner is stopped by
                // hand. On reload, onPageFinished stops it.
                swipe.isRefreshing = false
                connectAndLoad()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!consentRefused) resolveAndStart()
    }

    override fun onDestroyView() {
        // The coroutine never reaches its own `connecting = false` once cancelled. Without this
        // reset, connectAndLoad() would return early forever after re-entering the tab.
        connectJob?.cancel()
        connectJob = null
        connecting = false
        // Reset the gate flag so a re-entry into this tab doesn't think a gate is pending already.
        gatePending = false

        // Tear the tunnel down when leaving this tab.
        try {
            // down() is called only when the tunnel reports up. Any exception is swallowed so the
            // service stop below still runs.
            if (app.tunnelManager.isUp()) app.tunnelManager.down()
        } catch (_: Exception) {
            // Teardown is best-effort.
        }
        AegisConnectionService.stop(requireContext().applicationContext)

        super.onDestroyView()
    }

    /** Read-only state resolution, then either connect or render an actionable state. */
    private fun resolveAndStart() {
        // Without a stored config there is nothing to connect with; only the onboarding button is
        // offered.
        if (!app.secureStore.hasConfig() && !(BuildConfig.DEBUG && tryImportDebugConfig())) {
            showNoAccess()
            return
        }
        // gateThenConnect() also handles the !locked fast-path — skipping the prompt if not locked.
        gateThenConnect()
    }

    /**
     * When locked, prompt for biometric/device-credential unlock before connecting.
     * Uses [gatePending] to avoid stacking duplicate prompts; if biometrics are unavailable,
     * an explicit error is shown instead of a spinner.
     */
    private fun gateThenConnect() {
        if (!LockManager.locked) {
            connectAndLoad()
            return
        }
        val host = requireActivity()
        when (BiometricGate.availability(host)) {
            BiometricGate.Availability.AVAILABLE -> {
                // Checked after availability, so unavailable biometrics still show their error
                // even while a prompt is pending.
                if (gatePending) return  // duplicate prompt guard
                gatePending = true
                showStatus(getString(R.string.lock_authenticating))
                // Defer the prompt to the next frame.
                view?.post {
                    // By the next frame the fragment may have been detached. The flag is cleared
                    // so a later resume can prompt again.
                    if (!isAdded) {
                        gatePending = false
                        return@post
                    }
                    BiometricGate.prompt(
                        host,
                        getString(R.string.dashboard_lock_title),
                        getString(R.string.dashboard_lock_subtitle),
                        {
                            gatePending = false
                            // Unlock first, so connectAndLoad() and later resumes take the
                            // unlocked path.
                            LockManager.unlock()
                            connectAndLoad()
                        },
                        {
                            // On failure or cancel the user is moved to the chat tab rather than
                            // left on a locked dashboard.
                            gatePending = false
                            (activity as? ShellActivity)?.selectChat()
                        },
                    )
                }
            }
            BiometricGate.Availability.NONE_ENROLLED ->
                // Show an error rather than a spinner so the user understands why nothing is happening.
                showGateError(getString(R.string.lock_none_enrolled))
            else ->
                showGateError(getString(R.string.lock_unavailable))
        }
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
        }
        // WebSettingsCompat throws when a feature is unsupported, so the check must come first.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, true)
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                swipe.isRefreshing = false
                // WebView can still call onPageFinished after a main-frame error, so this flag is
                // what keeps a failed page hidden.
                if (loadFailed) {
                    // The error handler already routed through retry or error; don't reveal content.
                    return
                }
                // Enables the fast path in connectAndLoad() and page reload on pull-to-refresh.
                dashboardLoaded = true
                showContent()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only intercept main-frame errors. Subresource failures (favicon, sub-asset) must
                // not hide the dashboard or trigger an error panel.
                if (!request.isForMainFrame) return
                Log.w(TAG, "webview main-frame error ${error.errorCode} on ${request.url}")
                loadFailed = true
                dashboardLoaded = false
                // autoReloaded is cleared only by connectAndLoad(), so each top-level attempt gets
                // at most one silent reload.
                if (!autoReloaded) {
                    // First failure: re-run the probe/reload cycle once silently. The status is
                    // shown by reloadWhenReady(); a second failure falls through to the error panel.
                    autoReloaded = true
                    // No-op if a connect or reload job is still active. That job's outcome then
                    // decides what is shown.
                    reloadWhenReady()
                } else {
                    // Second or later failure: show the error panel with the Retry button.
                    showError(getString(R.string.main_unreachable))
                }
            }

            // Returning false lets the WebView load every navigation itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                false // dashboard navigation stays in-WebView
        }
    }

    /**
     * The single entry point every "bring the tunnel up and show the dashboard" path funnels
     * through (resume, retry button, swipe-refresh-while-not-yet-loaded). No-op while a connect
     * attempt is in progress. If a dashboard page already finished loading and the tunnel is
     * still up, the existing page is just shown again.
     */
    private fun connectAndLoad() {
        // `connecting` covers bring-up until the probe outcome. The job check also covers a
        // reloadWhenReady() job.
        if (connecting) return
        if (connectJob?.isActive == true) return
        // Content is revealed only while the tunnel is up. Otherwise the flags are reset and
        // bring-up starts over.
        if (dashboardLoaded && app.tunnelManager.isUp()) {
            // Tunnel still up — the cheap common case described above.
            showContent()
            return
        }
        // Reset any prior failure state for a fresh top-level attempt.
        dashboardLoaded = false
        loadFailed = false
        autoReloaded = false
        showStatus(getString(R.string.main_connecting))
        // A non-null intent means the system VPN consent dialog is needed. Its result continues in
        // vpnConsentLauncher.
        val consent = app.tunnelManager.consentIntent()
        if (consent != null) {
            // The consent dialog backgrounds the app; this keeps that transition from locking it.
            LockManager.suppressNextBackground()
            vpnConsentLauncher.launch(consent)
        } else {
            bringUpAndLoad()
        }
    }

    private fun bringUpAndLoad() {
        // Guards against being called a second time while an earlier attempt is still in flight.
        if (connectJob?.isActive == true) return
        connecting = true
        showStatus(getString(R.string.main_connecting))

        // Start the connection service for the duration of the session; it is stopped again in
        // onDestroyView() or when bring-up fails.
        val appCtx = requireContext().applicationContext
        AegisConnectionService.start(appCtx)

        // Scoped to the view lifecycle, so destroying the view cancels the job.
        connectJob = viewLifecycleOwner.lifecycleScope.launch {
            val up = withContext(Dispatchers.IO) {
                try {
                    // A missing config is treated like a failed bring-up.
                    val config = app.secureStore.loadConfig() ?: return@withContext false
                    app.tunnelManager.up(config)
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "tunnel bring-up failed", e)
                    false
                }
            }
            // The job may have been cancelled while on the IO dispatcher; the view must not be
            // touched then.
            if (!isActive) return@launch
            if (!up) {
                connecting = false
                // Tunnel is down, no need to keep the service alive.
                AegisConnectionService.stop(appCtx)
                showError(getString(R.string.main_vpn_failed))
                return@launch
            }
            showStatus(getString(R.string.main_handshake))
            // With a 20s budget and probes that fail instantly, attempts start at 0, 250, 750,
            // 1750, 3750 ms and then every 2000 ms up to 19750 ms, for 13 in all.
            val reachable = awaitDashboardReady(READY_BUDGET_MS)
            // Cleared before the isActive check, so a cancelled job cannot leave `connecting`
            // stuck. onDestroyView() also resets it.
            connecting = false
            if (!isActive) return@launch
            if (reachable) {
                loadDashboard()
            } else {
                showError(getString(R.string.main_unreachable))
            }
        }
    }

    /**
     * Recovery path after a main-frame load failure, simpler than [bringUpAndLoad]: no consent
     * flow, no SecureStore read and no tunnel bring-up. It only waits until the controller is
     * reachable again before reloading the page, with a shorter budget.
     *
     * Shares [connectJob] with the main flow so repeated events don't stack redundant probes.
     */
    private fun reloadWhenReady() {
        if (connectJob?.isActive == true) return
        showStatus(getString(R.string.main_handshake))
        connectJob = viewLifecycleOwner.lifecycleScope.launch {
            val reachable = awaitDashboardReady(RELOAD_BUDGET_MS)
            if (!isActive) return@launch
            if (reachable) loadDashboard() else showError(getString(R.string.main_unreachable))
        }
    }

    /**
     * Runs until [budgetMs] elapses or the controller first responds to a plain HTTP GET with
     * any HTTP status (see [probeController]). Returns false if the budget runs out.
     *
     * The interval between attempts starts at 250ms and doubles up to 2000ms; it starts over
     * on each call.
     */
    private suspend fun awaitDashboardReady(budgetMs: Long): Boolean = withContext(Dispatchers.IO) {
        val deadline = SystemClock.elapsedRealtime() + budgetMs
        var attempts = 0
        var backoffMs = 250L
        // The deadline is checked only before each attempt. The loop can end up to one backoff
        // plus one probe (up to about 2s with both timeouts) past the budget.
        while (isActive && SystemClock.elapsedRealtime() < deadline) {
            attempts++
            if (probeController()) {
                Log.i(TAG, "controller reachable after $attempts probe(s)")
                return@withContext true
            }
            // delay() is cancellable, so cancelling connectJob stops the loop between probes.
            delay(backoffMs)
            // Exponential backoff: double the interval, clamped to 2000ms max.
            backoffMs = (backoffMs * 2).coerceAtMost(2000L)
        }
        Log.w(TAG, "controller not reachable within ${budgetMs}ms ($attempts probes)")
        false
    }

    /**
     * Any HTTP response, success or error, counts as reachable — it proves the controller is up
     * and serving. Any connection failure means "keep waiting".
     */
    private fun probeController(): Boolean {
        return try {
            val conn = (URL("${app.settings.controllerUrl}/healthz").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = PROBE_TIMEOUT_MS
                readTimeout = PROBE_TIMEOUT_MS
                // A cached response must not make the controller look reachable.
                useCaches = false
                // A 3xx response already proves the controller answers, so no second request is
                // made.
                instanceFollowRedirects = false
            }
            try {
                // getResponseCode() returns -1 when the reply is not valid HTTP, which counts as
                // not reachable.
                conn.responseCode in 200..599
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Timeouts and refused connections land here and keep awaitDashboardReady() looping.
            false
        }
    }

    private fun loadDashboard() {
        loadFailed = false  // new top-level load — reset so onPageFinished can't be
        //                      falsely blocked by a leftover flag from a prior failed load.
        showStatus(getString(R.string.main_loading))
        webView.loadUrl("${app.settings.controllerUrl}/")
    }

    /**
     * If a config file `import.conf` exists in the app's external files dir, saves it to the
     * secure store and deletes the file. Returns true if a config was imported.
     */
    private fun tryImportDebugConfig(): Boolean = try {
        val dir = requireContext().getExternalFilesDir(null)
        if (dir == null) {
            false
        } else {
            val f = File(dir, "import.conf")
            if (!f.exists()) {
                false
            } else {
                val toml = f.readText()
                app.secureStore.saveConfig(toml)
                f.delete()
                true
            }
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Every show* helper makes the status panel and the swipe container mutually exclusive.
     */
    private fun showStatus(text: String) {
        statusText.text = text
        statusProgress.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        onboardButton.visibility = View.GONE
        statusPanel.visibility = View.VISIBLE
        swipe.visibility = View.GONE
    }

    private fun showError(text: String) {
        statusText.text = text
        statusProgress.visibility = View.GONE
        retryButton.visibility = View.VISIBLE
        onboardButton.visibility = View.GONE
        statusPanel.visibility = View.VISIBLE
        swipe.visibility = View.GONE
    }

    private fun showGateError(text: String) {
        statusText.text = text
        statusProgress.visibility = View.GONE
        retryButton.visibility = View.VISIBLE
        onboardButton.visibility = View.GONE
        statusPanel.visibility = View.VISIBLE
        swipe.visibility = View.GONE
    }

    private fun showNoAccess() {
        statusText.text = getString(R.string.dashboard_no_access)
        statusProgress.visibility = View.GONE
        retryButton.visibility = View.GONE
        onboardButton.visibility = View.VISIBLE
        statusPanel.visibility = View.VISIBLE
        swipe.visibility = View.GONE
    }

    private fun showContent() {
        statusPanel.visibility = View.GONE
        swipe.visibility = View.VISIBLE
        maybeRequestNotificationPermission()
    }

    // API 33+ POST_NOTIFICATIONS — requested on first content reveal so the user sees the prompt
    // in the context of the working dashboard. The requested-once guard prevents a re-prompt.
    private fun maybeRequestNotificationPermission() {
        if (notifPermRequested) return
        // Set before the checks, so each fragment instance asks at most once. The flag is not
        // saved across recreation.
        notifPermRequested = true
        // Before API 33 this permission does not exist as a runtime prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            requireContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // About to launch a system permission dialog — suppress the lock for the dialog's
            // background transition.
            LockManager.suppressNextBackground()
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Declared after its use but still initialized at construction, before any showContent() can
     * run.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or denied — notifications are best-effort; no action needed */ }

    private companion object {
        // Probe budget for a cold tunnel bring-up.
        const val READY_BUDGET_MS = 20_000L

        // Shorter than READY_BUDGET_MS: on this path the tunnel is already up (see reloadWhenReady).
        const val RELOAD_BUDGET_MS = 15_000L

        // Short per-probe timeout so many fast attempts are cheap.
        const val PROBE_TIMEOUT_MS = 1_000

        const val TAG = "AegisUX"
    }
}
