/*
 * Runs the in-app update flow on the activity's lifecycle scope: run fetches the release on the IO
 * dispatcher, records the check, drops up-to-date or snoozed versions, then shows an offer dialog.
 * Accepting the offer leads to startDownload, which downloads and verifies the file on IO while a
 * progress dialog updates from the main thread, then hands the file to install. State shared
 * across calls is the per-process checkedThisSession flag and the snoozed version code kept in
 * AppSettings. Failures become toasts through messageFor, except in silent mode, where the fetch
 * result is dropped quietly.
 */
package com.drarotec.control.ui

import android.app.Activity
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.drarotec.control.AppSettings
import com.drarotec.control.LockManager
import com.drarotec.control.R
import com.drarotec.control.update.AppUpdater
import com.drarotec.control.update.UpdateInstaller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Полный цикл ручного обновления: проверить → согласие → скачать (с прогрессом) →
 * проверить файл → системный установщик.
 *
 * Проверка на старте — тихая: при «уже актуальная», при отложенной версии или при сбое
 * не показывает ничего. Ручная сообщает о любом исходе.
 */
object UpdateFlow {

    private const val TAG = "AegisUX"

    /** Один вызов на процесс: проверка на старте не повторяется при каждом возврате в приложение. */
    @Volatile
    private var checkedThisSession = false

    /** Сбрасывает флаг проверки за сессию. */
    fun resetSession() {
        // After a reset, the next checkOnStart call reaches the automaticCheckDue test again.
        checkedThisSession = false
    }

    /** Тихая проверка на старте. */
    fun checkOnStart(activity: Activity) {
        if (checkedThisSession) return
        // The flag is set before the due test, so a start check that turns out not to be due still
        // blocks later start checks in the same session.
        checkedThisSession = true
        if (!AppUpdater.automaticCheckDue(activity)) return
        run(activity, silent = true)
    }

    /** Ручная проверка: сообщает о любом исходе. */
    fun checkNow(activity: Activity) {
        run(activity, silent = false)
    }

    private fun run(activity: Activity, silent: Boolean) {
        // An activity that is not a LifecycleOwner gets no check and no message, even in manual
        // mode.
        val owner = activity as? LifecycleOwner ?: return
        owner.lifecycleScope.launch {
            val release = try {
                withContext(Dispatchers.IO) { AppUpdater.fetch(activity) }
            } catch (e: Exception) {
                Log.w(TAG, "update check failed", e)
                if (!silent) toast(activity, messageFor(activity, e))
                return@launch
            }
            // This point is reached only after fetch succeeds; a failed fetch returns before the
            // check is recorded.
            AppUpdater.markChecked(activity)

            if (!release.isNewer) {
                if (!silent) toast(activity, activity.getString(R.string.update_up_to_date, release.versionName))
                return@launch
            }

            val settings = AppSettings(activity)
            // A snooze only hides silent checks, and only for the exact snoozed versionCode. If 42
            // is snoozed and 43 is released, the offer appears again, and a manual check offers 42
            // as well.
            if (silent && settings.updateSnoozedCode == release.versionCode) return@launch
            if (activity.isFinishing) return@launch

            showOfferDialog(activity, release)
        }
    }

    private fun showOfferDialog(activity: Activity, release: AppUpdater.Release) {
        val body = buildString {
            // Release notes are added after a blank line only when they are non-null.
            append(activity.getString(R.string.update_available_body, release.versionName, release.size))
            release.releaseNotes?.let { notes ->
                append("\n\n").append(notes)
            }
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_available_title)
            .setMessage(body)
            .setPositiveButton(R.string.update_action_install) { _, _ -> startDownload(activity, release) }
            .setNegativeButton(R.string.update_action_later) { _, _ ->
                // «Позже» — это именно «не сейчас», а не «никогда»: новая сборка поднимет вопрос снова.
                AppSettings(activity).updateSnoozedCode = release.versionCode
            }
            .setCancelable(true)
            .show()
    }

    private fun startDownload(activity: Activity, release: AppUpdater.Release) {
        val owner = activity as? LifecycleOwner ?: return
        val sheet = activity.layoutInflater.inflate(R.layout.dialog_update_progress, null)
        val bar = sheet.findViewById<ProgressBar>(R.id.update_progress)
        val label = sheet.findViewById<TextView>(R.id.update_progress_label)

        // The flag is shared between the Cancel button on the main thread and the download on the
        // IO thread. The download reads it through the lambda passed to AppUpdater.download.
        val cancelled = AtomicBoolean(false)
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.update_downloading_title)
            .setView(sheet)
            .setNegativeButton(R.string.action_cancel) { _, _ -> cancelled.set(true) }
            .setCancelable(false)
            .create()
        dialog.show()

        // The value is multiplied before dividing, in Long. For example, 5 MiB done of 20 MiB
        // gives 100*5242880/20971520 = 25. When total is zero or less, the bar becomes
        // indeterminate and the percent is 0.
        val onProgress: (Long, Long) -> Unit = { done, total ->
            val percent = if (total > 0) (100 * done / total).toInt() else 0
            activity.runOnUiThread {
                bar.isIndeterminate = total <= 0
                bar.progress = percent
                // Sizes are whole MiB from integer division, so 1.5 MiB shows as 1.
                label.text = activity.getString(
                    R.string.update_progress_label,
                    done / (1024 * 1024),
                    total / (1024 * 1024),
                    percent,
                )
            }
        }

        owner.lifecycleScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val apk = AppUpdater.download(activity, release, onProgress) { cancelled.get() }
                    // If verify throws, the whole block fails and the install step is skipped. The
                    // file is returned only after verify returns.
                    AppUpdater.verify(activity, apk, release)
                    apk
                }
                dialog.dismiss()
                install(activity, file)
            } catch (e: InterruptedException) {
                dialog.dismiss()
                toast(activity, activity.getString(R.string.update_cancelled))
            } catch (e: Exception) {
                dialog.dismiss()
                Log.w(TAG, "update download/verify failed", e)
                toast(activity, messageFor(activity, e))
            }
        }
    }

    private fun install(activity: Activity, apk: File) {
        // Without install permission, the method offers the permission screen and returns. Nothing
        // in this object retries the install once permission is granted.
        if (!UpdateInstaller.canInstall(activity)) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.update_permission_title)
                .setMessage(R.string.update_permission_body)
                .setPositiveButton(R.string.update_permission_open) { _, _ ->
                    LockManager.suppressNextBackground()
                    UpdateInstaller.requestInstallPermission(activity)
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
            return
        }
        // Системный установщик уводит из приложения — замок не должен считать это поводом для пароля.
        LockManager.suppressNextBackground()
        try {
            UpdateInstaller.install(activity, apk)
        } catch (e: Exception) {
            Log.w(TAG, "install failed", e)
            toast(activity, activity.getString(R.string.err_update_install))
        }
    }

    /**
     * The message resource of a known UpdateException takes priority. Any other throwable falls
     * back to UiError's generic text for the update context.
     */
    private fun messageFor(activity: Activity, e: Throwable): String {
        (e as? AppUpdater.UpdateException)?.let { known ->
            activity.getString(known.messageRes)?.let { return it }
        }
        return UiError.message(activity, UiError.Where.UPDATE, e)
    }

    private fun toast(activity: Activity, msg: String) {
        // Toasts are skipped once the activity is finishing.
        if (!activity.isFinishing) Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }
}
