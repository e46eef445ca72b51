/*
 * Wraps the relay's HTTP endpoints and its WebSocket. Each public HTTP call builds a path or JSON
 * body and sends it through postRaw or getRaw. Most calls then compare the status with the one
 * success code their endpoint expects, parse the reply with Gson, or throw RelayException with the
 * raw body. The authenticated calls take an auth string of the form authHeader returns: it fetches
 * a challenge and signs it with the device key. connectWs instead authenticates inside the socket
 * by answering challenge messages, then passes each delivery on and acks it.
 */
package com.drarotec.control.messaging.transport

import android.util.Base64

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.signal.libsignal.protocol.ecc.ECPrivateKey

/**
 * HTTP client for the Aegis relay. Auth is an EC signature over a server challenge
 * (X-Aegis-Auth). Networking performed on call threads — invoke from a background dispatcher.
 */
class RelayClient(private val base: String = HOST_BASE) {
    companion object {
        // Compile-time app constant.
        const val HOST = "relay.example"
        /**
         * connectWs swaps the scheme of this base, so it must start with https for the socket URL
         * to become wss.
         */
        const val HOST_BASE = "https://$HOST"
    }
    private val json = "application/json".toMediaType()
    private val gson = Gson()
    /**
     * A single client serves both the plain requests and the WebSocket.
     */
    private val http = PinnedHttp.client

    /**
     * Returns the status and body text without judging the status, and a missing body becomes an
     * empty string. The auth header is set only when auth is non-null. The use block closes the
     * response even if reading the body throws.
     */
    private fun postRaw(path: String, body: JsonObject, auth: String?): Pair<Int, String> {
        val req = Request.Builder().url("$base$path")
            .post(body.toString().toRequestBody(json))
            .apply { if (auth != null) header("X-Aegis-Auth", auth) }
            .build()
        http.newCall(req).execute().use { return Pair(it.code, it.body?.string() ?: "") }
    }

    /**
     * Same contract as postRaw, but a GET without a body.
     */
    private fun getRaw(path: String, auth: String?): Pair<Int, String> {
        val req = Request.Builder().url("$base$path")
            .apply { if (auth != null) header("X-Aegis-Auth", auth) }
            .build()
        http.newCall(req).execute().use { return Pair(it.code, it.body?.string() ?: "") }
    }

    fun register(payload: JsonObject): JsonObject {
        val (code, body) = postRaw("/v1/register", payload, null)
        // Only 201 counts as success here, so even a 200 throws.
        if (code != 201) throw RelayException("register", code, body)
        return gson.fromJson(body, JsonObject::class.java)
    }

    /** Builds the X-Aegis-Auth header value for a device by signing a fresh server challenge. */
    fun authHeader(accountId: String, deviceId: Int, dkPriv: ECPrivateKey): String {
        // The challenge request itself is sent with no auth header.
        val (code, body) = postRaw("/v1/auth/challenge",
            JsonObject().apply { addProperty("accountId", accountId); addProperty("deviceId", deviceId) }, null)
        if (code != 200) throw RelayException("challenge", code, body)
        val nonce = gson.fromJson(body, JsonObject::class.java).get("challenge").asString
        // Signs the UTF-8 bytes of the nonce text exactly as received. NO_WRAP keeps the Base64 on
        // one line so it fits in a header value.
        val sig = Base64.encodeToString(dkPriv.calculateSignature(nonce.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        // Colon-joined fields: account a1, device 3, nonce n and signature s give a1:3:n:s.
        return "$accountId:$deviceId:$nonce:$sig"
    }

    fun mintInvite(auth: String): String {
        val (code, body) = postRaw("/v1/invites", JsonObject().apply { addProperty("count", 1) }, auth)
        if (code != 201) throw RelayException("invite", code, body)
        // Requests one token and returns element 0 of tokens; an empty array throws
        // IndexOutOfBoundsException.
        return gson.fromJson(body, JsonObject::class.java).getAsJsonArray("tokens")[0].asString
    }

    @Throws(RelayException::class)
    fun fetchBundles(username: String, auth: String): JsonObject {
        // The username is placed straight into the path.
        val (code, body) = getRaw("/v1/keys/$username", auth)
        if (code != 200) throw RelayException("keys", code, body)
        return gson.fromJson(body, JsonObject::class.java)
    }

    @Throws(RelayException::class)
    fun send(envelopes: JsonArray, auth: String): String {
        val (code, body) = postRaw("/v1/messages", JsonObject().apply { add("envelopes", envelopes) }, auth)
        if (code != 200) throw RelayException("send", code, body)
        // Hands back the reply text unparsed.
        return body
    }

    fun fetchMessages(auth: String): JsonArray {
        val (code, body) = getRaw("/v1/messages", auth)
        if (code != 200) throw RelayException("messages", code, body)
        return gson.fromJson(body, JsonObject::class.java).getAsJsonArray("envelopes")
    }

    fun ack(ids: List<String>, auth: String) {
        val arr = JsonArray(); ids.forEach { arr.add(it) }
        // The status is discarded, so a rejected ack raises nothing; only errors thrown by the
        // call itself reach the caller.
        postRaw("/v1/messages/ack", JsonObject().apply { add("envelopeIds", arr) }, auth)
    }

    /** Tell the relay where to push notifications for this account. */
    fun registerPush(transport: String, endpoint: String, auth: String) {
        // Like ack, the reply status is ignored.
        postRaw("/v1/push/register",
            JsonObject().apply { addProperty("transport", transport); addProperty("endpoint", endpoint) }, auth)
    }

    /**
     * Authenticate over a long-lived WebSocket. On challenges it signs the
     * nonce, on deliveries it hands the envelope JSON to [onDeliver] then acks it.
     */
    fun connectWs(
        accountId: String,
        deviceId: Int,
        dkPriv: ECPrivateKey,
        onDeliver: (JsonObject) -> Unit,
        onAuthed: () -> Unit = {},
        onDisconnect: (String) -> Unit = {}
    ): WebSocket {
        val wsBase = base.replaceFirst("https", "wss")
        val req = Request.Builder().url("$wsBase/v1/ws").build()
        // These callbacks run on OkHttp's socket threads, not the caller's, so onDeliver, onAuthed
        // and onDisconnect must be safe to call from there.
        return http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(ws: WebSocket, text: String) {
                val msg = gson.fromJson(text, JsonObject::class.java)
                // Messages with a missing or unknown op are ignored.
                when (msg.get("op")?.asString) {
                    "challenge" -> {
                        // Signed the same way as in authHeader, but sent as an auth op on the
                        // socket.
                        val nonce = msg.get("nonce").asString
                        val sig = Base64.encodeToString(
                            dkPriv.calculateSignature(nonce.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
                        ws.send(JsonObject().apply {
                            addProperty("op", "auth"); addProperty("accountId", accountId)
                            addProperty("deviceId", deviceId); addProperty("nonceSig", sig)
                        }.toString())
                    }
                    "authok" -> onAuthed()
                    "autherr" -> { onDisconnect("auth: ${msg.get("reason")?.asString}"); ws.close(1008, "auth failed") }
                    "deliver" -> {
                        val envelope = msg.getAsJsonObject("envelope")
                        // An envelope the handler fails on is not acked, so the relay keeps it
                        // for a later delivery.
                        try { onDeliver(envelope) } catch (_: Exception) { return }
                        // The ack goes out only after onDeliver returns. An envelope without
                        // "envelopeId" throws here, inside the listener.
                        ws.send(JsonObject().apply { addProperty("op", "ack"); addProperty("envelopeId", envelope.get("envelopeId").asString) }.toString())
                    }
                }
            }
            // Failures and normal closes both report through onDisconnect, so after an autherr it
            // may be called a second time once the close completes.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) { onDisconnect("failure: ${t.message}") }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) { onDisconnect("closed $code $reason") }
        })
    }
}
