package com.drarotec.control

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.drarotec.control.ui.LockActivity

/**
 * The session lock. A new process starts locked; [unlock] opens it after a successful
 * biometric check, and it closes again whenever the app goes to the background (its last
 * started activity stops) — unless [suppressNextBackground] announced that transition as our
 * own (camera, picker, installer, system dialogs).
 */
object LockManager {

    @Volatile
    var locked: Boolean = true
        private set

    /** True while at least one activity of the app is started. Read from background threads. */
    @Volatile
    var appInForeground: Boolean = false
        private set

    /** Runs on every real transition to the background, after the lock has closed. */
    var onEnteredBackground: (() -> Unit)? = null

    private var started = 0
    private var suppressed = false

    fun unlock() {
        locked = false
    }

    /** The next transition to the background neither locks nor counts as leaving the app. */
    fun suppressNextBackground() {
        suppressed = true
    }

    fun lifecycleCallbacks(): Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            started++
            appInForeground = true
        }

        override fun onActivityResumed(activity: Activity) {
            // Back in the app: a suppression that no background used up must not carry over.
            suppressed = false
            // Back locked: the gate covers whichever screen is on top.
            if (locked && activity !is LockActivity && (activity.application as AegisApp).settings.appLockEnabled)
                activity.startActivity(Intent(activity, LockActivity::class.java))
        }

        override fun onActivityStopped(activity: Activity) {
            started = (started - 1).coerceAtLeast(0)
            // A rotation stops and restarts the activity; that is no background.
            if (started > 0 || activity.isChangingConfigurations) return
            appInForeground = false
            if (suppressed) {
                suppressed = false
                return
            }
            locked = true
            onEnteredBackground?.invoke()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
