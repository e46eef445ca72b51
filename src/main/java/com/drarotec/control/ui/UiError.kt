/*
 * Turns any exception into one short localized message string and writes the full details to the
 * log. message logs the error and asks resolve for a string resource. resolve tries its checks in
 * a fixed order: media exception types, network and TLS classes, relay HTTP codes combined with
 * the body text from detailOf, message-text heuristics, and finally a default chosen per Where.
 * mediaMessage handles the two size cases itself, filling in a readable byte count, and passes
 * every other error on to message. Because of the check order, the first matching rule decides the
 * text when several could apply.
 */
package com.drarotec.control.ui

import android.content.Context
import android.util.Log
import com.drarotec.control.R
import com.drarotec.control.messaging.media.Attachments
import com.drarotec.control.messaging.media.LinkPreviews
import com.drarotec.control.messaging.media.MediaCrypto
import com.drarotec.control.messaging.media.MediaFiles
import com.drarotec.control.messaging.transport.RelayException
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Zentrale Fehler-Übersetzung — der Nutzer sieht eine lokalisierte Kurzmeldung,
 * Details (Klasse, Meldung, Relay-Body) landen im Log.
 *
 * Dispatch nach Fehler-*Klasse* (UnknownHostException, SSLException, RelayException …),
 * bei Relay-Fehlern zusätzlich nach HTTP-Code und Body-Text.
 */
object UiError {

    private const val TAG = "AegisUX"

    /** Wo der Fehler aufschlägt — steuert den Fallback-Text und kleine Klassen-Spezifika. */
    enum class Where {
        REGISTER, INVITE_IMPORT, INVITE_MINT, SEND, SAFETY, UPDATE, MEDIA, GENERIC
    }

    /**
     * Lokalisierte Kurzmeldung für [e] aus einem [where]. Loggt Klasse + Meldung
     * ungekürzt ins Laufzeit-Log.
     */
    fun message(ctx: Context, where: Where, e: Throwable): String {
        // Passing e as the last argument also logs the stack trace; a null message is logged as
        // "-".
        Log.w(TAG, "[$where] ${e.javaClass.simpleName}: ${e.message ?: "-"}", e)
        if (e is RelayException) {
            Log.w(TAG, "[$where] relay body: ${e.body}") // Relay-Diagnose
        }
        return ctx.getString(resolve(where, e))
    }

    /** Media-Pfad mit ausformulierter Größengrenze im Platzhalter. */
    fun mediaMessage(ctx: Context, e: Throwable): String {
        // These two early returns skip message, so the size and quota cases reached through this
        // path are not logged.
        if (e is Attachments.TooLargeException) {
            return ctx.getString(R.string.err_media_too_large,
                MediaFiles.humanSize(e.limit))
        }
        if (e is Attachments.QuotaException) {
            return ctx.getString(R.string.err_media_quota,
                MediaFiles.humanSize(e.free))
        }
        return message(ctx, Where.MEDIA, e)
    }

    /**
     * The returned value is a string resource id, not the text itself.
     */
    private fun resolve(where: Where, e: Throwable): Int {
        // Media-Spezialfälle.
        if (e is Attachments.TooLargeException) {
            return R.string.err_media_too_large_generic
        }
        if (e is Attachments.QuotaException) {
            return R.string.err_media_quota_generic
        }
        if (e is MediaCrypto.IntegrityException) {
            return R.string.err_media_integrity
        }
        if (e is LinkPreviews.BlockedTargetException) {
            return R.string.err_link_blocked
        }
        // Netz/TLS per Klasse — vor dem Relay-Zweig (SSLException ist IOException).
        when (e) {
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException,
            is SocketTimeoutException -> return R.string.err_no_network
            is SSLException -> return R.string.err_tls
        }
        // A RelayException reaches this point only if it is none of the network or TLS classes
        // checked above.
        if (e is RelayException) {
            // Body kann JSON mit "detail" sein — erst den sichtbaren Text auslesen.
            val body = detailOf(e.body).lowercase()
            // The branch order matters: 413, 507 and 429 are tested before the >= 500 rule, so 507
            // maps to the quota text and 503 maps to the server text.
            return when {
                e.code == 413 -> R.string.err_media_too_large_generic
                e.code == 507 -> R.string.err_media_quota_generic
                e.code == 429 -> R.string.err_rate_limited
                e.code >= 500 -> R.string.err_server
                e.code == 409 -> R.string.err_username_taken
                // The body was lowercased, so a detail such as "Username invalid" still matches.
                e.code == 422 && body.contains("username") -> R.string.err_handle_chars
                e.code == 422 -> R.string.err_bad_input
                // "expired" is checked before "invite", so a body such as "invite expired" gives
                // the expired text and not the invalid-invite text.
                e.code == 403 && body.contains("expired") -> R.string.err_invite_expired
                e.code == 403 && body.contains("abgelaufen") -> R.string.err_invite_expired
                e.code == 403 && body.contains("already used") -> R.string.err_invite_used
                e.code == 403 && body.contains("invite") -> R.string.err_invite_invalid
                e.code == 403 -> R.string.err_not_allowed
                // The meaning of 404 depends on the caller: an invite during registration, a media
                // item, or otherwise an unknown user.
                e.code == 404 && where == Where.REGISTER -> R.string.err_invite_invalid
                e.code == 404 && where == Where.MEDIA -> R.string.err_media_gone
                e.code == 404 -> R.string.err_user_unknown
                e.code == 400 -> R.string.err_bad_input
                e.code == 401 -> R.string.err_auth
                else -> fallback(where)
            }
        }
        // Übrige Fehler: Heuristik über den Meldungstext.
        val m = (e.message ?: "").lowercase()
        // These text checks run only for errors that are neither relay nor network errors; the
        // message is lowercased first.
        if (m.contains("invite missing")) return R.string.err_invite_no_payload
        if (m.startsWith("unknown ")) return R.string.err_user_unknown
        // This is the catch-all for I/O errors and runs after the message checks, so an
        // IOException whose message starts with "unknown " gets the unknown-user text.
        if (e is IOException) return R.string.err_no_network
        return fallback(where)
    }

    /**
     * The when covers every Where value, so a new Where value needs a branch here before the code
     * compiles.
     */
    private fun fallback(where: Where): Int = when (where) {
        Where.INVITE_MINT -> R.string.err_invite_mint_failed
        Where.INVITE_IMPORT -> R.string.err_invite_import_failed
        Where.SAFETY -> R.string.err_safety_unavailable
        Where.REGISTER -> R.string.err_register_failed
        Where.UPDATE -> R.string.err_update_check
        Where.SEND -> R.string.err_send_failed
        Where.MEDIA -> R.string.err_media_failed
        Where.GENERIC -> R.string.err_generic
    }

    // --- JSON-Body-Auslese ----------------------

    private val gson = Gson()

    /** Sichtbarer Text aus einem Body, der nackter String, {"detail":..} oder 422-Array sein kann. */
    private fun detailOf(body: String): String {
        return try {
            // A body that is plain text, or that is not a JSON object, throws here and is returned
            // unchanged by the catch.
            val root = gson.fromJson(body, JsonObject::class.java)
            val d = root?.get("detail")
            when {
                d == null || d.isJsonNull -> body
                d.isJsonPrimitive -> d.asString
                // Each array entry becomes its loc JSON text plus its msg. For example,
                // {"loc":["body","username"],"msg":"bad"} becomes ["body","username"] bad, which
                // lets the 422 username check match. An entry that is not an object throws, and
                // the raw body is returned instead.
                d.isJsonArray -> d.asJsonArray.joinToString(" ") {
                    it.asJsonObject.let { o -> "${o.get("loc")?.toString() ?: ""} ${o.get("msg")?.asString ?: ""}" }
                }
                else -> d.toString()
            }
        } catch (_: Exception) {
            body // kein auswertbares JSON → Body unverändert
        }
    }
}
