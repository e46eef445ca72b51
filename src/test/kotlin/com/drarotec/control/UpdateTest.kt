/*
 * publish writes an APK and a version.json manifest into the folder the update host serves. The
 * tests then start a check from SettingsActivity's update row or from ShellActivity's start, and
 * read the outcome from toasts, dialogs and the app settings. toastAfter and dialogAfter record a
 * count before the action and wait for it to grow, so they see only what that action produced.
 * setUp resets UpdateFlow's session and turns off the app lock, and tearDown removes the published
 * files.
 */
package com.drarotec.control

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.drarotec.control.ui.SettingsActivity
import com.drarotec.control.ui.ShellActivity
import com.drarotec.control.ui.UpdateFlow
import com.drarotec.control.update.AppUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = TestEnv.app
    /** What the update host serves (the stand-in serves this folder under /download/). */
    private val hostDir = File(System.getProperty("stubs.updateDir")).apply { mkdirs() }
    /** An APK not signed with the release key: anything else counts as another signer. */
    private val apk = Random(7).nextBytes(300_000)
    /**
     * The app's download folder, where partial downloads live and which must be empty after a
     * refused install.
     */
    private val updates get() = File(app.filesDir, "updates")

    @Before fun setUp() {
        TestEnv.setUp()
        // Clears the per-session state, so a start check in one test does not carry over into the
        // next.
        UpdateFlow.resetSession()
        app.settings.appLockEnabled = false
    }

    /**
     * Only the published files are removed here. The updates folder is checked inside the tests.
     */
    @After fun tearDown() { File(hostDir, "version.json").delete(); File(hostDir, "aegis.apk").delete() }

    /**
     * Formatting a Byte with %x adds 256 to negative values, so -1 prints as "ff", and a 32-byte
     * digest becomes 64 hex digits.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * publish(7) advertises versionName "1.7", versionCode 7 and bytes 300000. The size text "0,3
     * MB" is what the offer dialog shows.
     */
    private fun publish(code: Int, sha256: String = sha(apk)) {
        File(hostDir, "aegis.apk").writeBytes(apk)
        File(hostDir, "version.json").writeText(
            """{"versionName":"1.$code","versionCode":$code,"bytes":${apk.size},"size":"0,3 MB","sha256":"$sha256"}""")
    }

    private fun toastAfter(action: () -> Unit): String {
        val before = ShadowToast.shownToastCount()
        action()
        TestEnv.waitFor { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The cast fails if the newest dialog is not an AlertDialog.
     */
    private fun dialogAfter(action: () -> Unit): AlertDialog {
        val before = ShadowDialog.getShownDialogs().size
        action()
        TestEnv.waitFor { ShadowDialog.getShownDialogs().size > before }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * android.R.id.message is the view that holds an AlertDialog's body text.
     */
    private fun AlertDialog.text() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test fun manualCheckReportsUpToDateOrOffersTheUpdate() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val row = settings.findViewById<View>(R.id.row_update)
        // With version 6 published, a manual check must report "up to date" and name 1.6.
        publish(6)
        assertEquals(app.getString(R.string.update_up_to_date, "1.6"), toastAfter { row.performClick() })
        // A snoozed version only silences the start check; asked by hand, it is offered.
        app.settings.updateSnoozedCode = 7
        // A snoozed code of 7 must not keep a manual check from offering version 7.
        publish(7)
        val offer = dialogAfter { row.performClick() }
        assertEquals(app.getString(R.string.update_available_body, "1.7", "0,3 MB"), offer.text())
    }

    @Test fun downloadResumesShowsProgressAndRefusesBadHashAndAnotherSigner() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // install() opens the offer, presses its positive button and returns the toast that
        // follows.
        fun install(): String {
            val offer = dialogAfter { settings.findViewById<View>(R.id.row_update).performClick() }
            return toastAfter { offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        }
        // The manifest names a fixed hash instead of the APK's digest, so the test expects
        // err_update_corrupt and no files left behind.
        publish(7, sha256 = "00".repeat(32))
        assertEquals(app.getString(R.string.err_update_corrupt), install())
        assertTrue(updates.list()!!.isEmpty())

        // A partial download whose bytes differ from the host's: only a download resumed after
        // them (Range) hashes to the manifest's sha256.
        val part = ByteArray(100_000) { 1 }
        // The expected hash covers 100000 one-bytes followed by the APK's bytes from offset 100000
        // to 300000. It can match only if the download keeps the partial file and fetches the rest
        // with a Range request.
        publish(7, sha256 = sha(part + apk.copyOfRange(part.size, apk.size)))
        // The partial file is named after version code 7, the code just published.
        File(updates, "aegis-7.apk.part").writeBytes(part)
        // Passing the hash check brings the download to the signature check, which these random
        // bytes fail.
        assertEquals(app.getString(R.string.err_update_signature), install())
        val progress: Dialog = ShadowDialog.getLatestDialog()
        assertFalse(progress.isShowing)
        // The progress dialog has been dismissed, but its bar and label keep their final values.
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.update_progress).progress)
        assertEquals(app.getString(R.string.update_progress_label, 0, 0, 100),
            progress.findViewById<TextView>(R.id.update_progress_label).text.toString())
        // Refusing the signature also removes the downloaded file.
        assertTrue(updates.list()!!.isEmpty())
    }

    @Test fun startCheckIsThrottledAndHonoursASnoozedVersion() {
        publish(7)
        // Each start builds a new shell, then runs the looper once so its start-up work is
        // applied.
        fun start() = Robolectric.buildActivity(ShellActivity::class.java).setup().also { TestEnv.waitFor { true } }
        // First start: the check is due and offers 7; "Später" snoozes that version.
        dialogAfter { start() }.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // This runs the work triggered by the negative click before the snooze is read.
        TestEnv.waitFor { true }
        assertEquals(7, app.settings.updateSnoozedCode)
        // The check time and the dialog count are recorded for the comparisons below.
        val checked = app.settings.lastUpdateCheck
        val shown = ShadowDialog.getShownDialogs().size

        // Within the next 24 h a start does not check at all.
        UpdateFlow.resetSession()
        // A start within the interval leaves lastUpdateCheck unchanged, which shows that no check
        // ran.
        start()
        assertEquals(checked, app.settings.lastUpdateCheck)

        // A day later it checks again but stays silent about the snoozed version.
        app.settings.lastUpdateCheck = checked - AppUpdater.CHECK_INTERVAL_MS
        UpdateFlow.resetSession()
        start()
        // lastUpdateCheck was set below checked, so any new check time satisfies this wait.
        TestEnv.waitFor { app.settings.lastUpdateCheck >= checked }
        // No new dialog appeared for the snoozed version 7.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        // A newer version than the snoozed one is offered again.
        publish(8)
        // A last check of 0 makes a check due whatever the current time is.
        app.settings.lastUpdateCheck = 0
        UpdateFlow.resetSession()
        // Version 8 is newer than the snoozed 7, so it is offered again.
        assertEquals(app.getString(R.string.update_available_body, "1.8", "0,3 MB"), dialogAfter { start() }.text())
    }
}
