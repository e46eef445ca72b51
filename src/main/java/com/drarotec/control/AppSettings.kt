package com.drarotec.control

import android.content.Context
import android.content.SharedPreferences

/**
 * Local human-UX preferences. Not secret — no reason to encrypt these.
 */
class AppSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** App-lock enabled. A new install defaults to ON. */
    var appLockEnabled: Boolean
        get() = prefs.getBoolean(KEY_APP_LOCK, true)
        set(value) = prefs.edit().putBoolean(KEY_APP_LOCK, value).apply()

    /** Share presence to contacts. Default ON. */
    var sharePresence: Boolean
        get() = prefs.getBoolean(KEY_SHARE_PRESENCE, true)
        set(value) = prefs.edit().putBoolean(KEY_SHARE_PRESENCE, value).apply()

    /** Send + receive "is typing…" indicators. Default ON. */
    var typingIndicatorsEnabled: Boolean
        get() = prefs.getBoolean(KEY_TYPING, true)
        set(value) = prefs.edit().putBoolean(KEY_TYPING, value).apply()

    /** Show link previews. Default ON. */
    var linkPreviewsEnabled: Boolean
        get() = prefs.getBoolean(KEY_LINK_PREVIEWS, true)
        set(value) = prefs.edit().putBoolean(KEY_LINK_PREVIEWS, value).apply()

    /** Block screenshots. Off by default. */
    var blockScreenshots: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_SCREENSHOTS, false)
        set(value) = prefs.edit().putBoolean(KEY_BLOCK_SCREENSHOTS, value).apply()

    /** Wall-clock ms of the last update check. 0 = never. */
    var lastUpdateCheck: Long
        get() = prefs.getLong(KEY_LAST_UPDATE_CHECK, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, value).apply()

    /** Version code the user chose to snooze. 0 = nothing snoozed. */
    var updateSnoozedCode: Int
        get() = prefs.getInt(KEY_UPDATE_SNOOZED, 0)
        set(value) = prefs.edit().putInt(KEY_UPDATE_SNOOZED, value).apply()

    /** Debug-only override for the update URL. Ignored in release builds. */
    var debugUpdateUrl: String?
        get() = if (BuildConfig.DEBUG)
            prefs.getString(KEY_DEBUG_UPDATE_URL, null)?.takeIf { it.isNotBlank() }
        else null
        set(value) = prefs.edit().putString(KEY_DEBUG_UPDATE_URL, value).apply()

    /** Base address of the controller behind the tunnel (health probe and dashboard page). */
    var controllerUrl: String
        get() = prefs.getString(KEY_CONTROLLER_URL, null) ?: "http://10.10.2.1:8000"
        set(value) = prefs.edit().putString(KEY_CONTROLLER_URL, value).apply()

    private companion object {
        const val PREFS_NAME = "aegis_app_settings"
        const val KEY_APP_LOCK = "app_lock_enabled"
        const val KEY_SHARE_PRESENCE = "share_presence"
        const val KEY_TYPING = "typing_indicators"
        const val KEY_LINK_PREVIEWS = "link_previews"
        const val KEY_BLOCK_SCREENSHOTS = "block_screenshots"
        const val KEY_LAST_UPDATE_CHECK = "last_update_check"
        const val KEY_UPDATE_SNOOZED = "update_snoozed_code"
        const val KEY_DEBUG_UPDATE_URL = "debug_update_url"
        const val KEY_CONTROLLER_URL = "controller_url"
    }
}
