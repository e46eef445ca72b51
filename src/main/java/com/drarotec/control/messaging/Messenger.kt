package com.drarotec.control.messaging

import android.content.Context
import android.util.Base64
import android.util.Log

import com.drarotec.control.AppSettings
import com.drarotec.control.messaging.crypto.ContentKey
import com.drarotec.control.messaging.crypto.SignalStore
import com.drarotec.control.messaging.data.Db
import com.drarotec.control.messaging.media.Attachment
import com.drarotec.control.messaging.media.Attachments
import com.drarotec.control.messaging.media.BlobClient
import com.drarotec.control.messaging.media.LinkPreviews
import com.drarotec.control.messaging.media.MediaFiles
import com.drarotec.control.messaging.media.MediaLimits
import com.drarotec.control.messaging.media.Transfer
import com.drarotec.control.messaging.transport.RelayClient
import com.drarotec.control.privacy.Audience
import com.drarotec.control.privacy.Kind
import com.drarotec.control.privacy.Rule
import com.drarotec.control.security.SecureStore
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.WebSocket

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

class Messenger private constructor(
    private val ctx: Context,
    private val db: Db,
    val username: String,
    val accountId: String,
    val deviceId: Int,
    private val aik: IdentityKeyPair,
    private val dk: IdentityKeyPair,
    private val registrationId: Int,
) {
    private val relay = RelayClient()
    private val blobs = BlobClient()
    private val store = SignalStore(db, dk, registrationId)
    private val gson = Gson()
    // Created on first use.
    private val settings by lazy { AppSettings(ctx) }

    private val ioLock = Any()
    private val outboxLock = Any()
    // Background scope for outbox drains started from the UI.
    private val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val typingSentAt = HashMap<String, Long>()
    private val controlExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "aegis-control").apply { isDaemon = true }
    }

    val aikPubB64: String get() = Base64.encodeToString(aik.publicKey.serialize(), Base64.NO_WRAP)

    fun myInviteUri(): String = inviteUri(forceNew = false)

    /** [forceNew] mints a fresh token instead of reusing the stored one. */
    fun inviteUri(forceNew: Boolean): String {
        val existing =
            if (forceNew) {
                null
            } else {
                db.kvGet("myInviteToken")?.takeIf { it.isNotBlank() }
            }
        val token = existing ?: relay.mintInvite(auth()).also { db.kvPut("myInviteToken", it) }
        return InviteLink.build(token, username, aikPubB64, displayName)
    }

    /** Add the contact an invite link names; returns their handle. */
    fun importInvite(uri: String): String {
        val (user, theirAik) = parseInvite(uri)
        db.putContact(user, theirAik, verified = true)
        inviteParts(uri)["dn"]?.let { db.putContactDisplay(user, it) }
        db.upsertConversation(user, System.currentTimeMillis(), "")
        return user
    }

    fun contacts(): List<String> = db.contacts()

    fun conversations(): List<Db.Conversation> = db.conversations()

    fun messages(other: String): List<Db.Msg> = db.messages(other)

    fun reactionsOf(other: String): Map<String, List<Db.Reaction>> = db.reactionsOf(other)

    fun messageByUid(other: String, uid: String): Db.Msg? = db.messageByUid(other, uid)

    fun conversationFlags(other: String): Triple<Boolean, Boolean, Boolean> = db.conversationFlags(other)

    fun setConversationFlag(other: String, column: String, on: Boolean) {
        db.setConversationFlag(other, column, on)
    }

    fun isMuted(other: String): Boolean = db.isMuted(other)

    private fun auth() = relay.authHeader(accountId, deviceId, dk.privateKey)

    // -- profile -------------------------------------------------------------

    /** Our own display name — our handle until the user sets one. */
    var displayName: String
        get() = db.kvGet("displayName")?.takeIf { it.isNotBlank() } ?: username
        set(value) {
            val name = value.trim()
            if (name.isNotEmpty()) db.kvPut("displayName", name)
        }

    /** What to call [handle]: the name the peer shared with us, if any. */
    fun displayOf(handle: String): String = db.contactDisplay(handle)?.takeIf { it.isNotBlank() } ?: handle

    /** The status line [handle] shares with us, empty when they share none. */
    fun statusOf(handle: String): String = db.contactProfile(handle).status ?: ""

    /** [handle]'s avatar bytes, or null when none is stored. */
    fun avatarOf(handle: String): ByteArray? = db.contactAvatar(handle)

    /** Version of [handle]'s profile we last applied. */
    fun profileVersionOf(handle: String): Long = db.contactProfile(handle).version

    /**
     * Send to every device the recipient has. [fill] adds the kind-specific
     * fields to the inner payload and receives the device's published content
     * key, or null when it has none.
     */
    private fun deliver(
        to: String,
        kind: String,
        uid: String? = null,
        fill: (JsonObject, ByteArray?) -> Unit,
    ): String {
        val auth = auth()
        val bundles = relay.fetchBundles(to, auth)
        val theirAik = bundles.get("accountIdentityKey").asString
        if (!db.hasContact(to)) db.putContact(to, theirAik, verified = true)
        bundles.get("accountId")?.takeIf { !it.isJsonNull }?.asString?.let { db.setContactAccountId(to, it) }

        val devices = bundles.getAsJsonArray("devices")
        val toDevices = JsonArray()
        for (dev in devices) {
            val d = dev.asJsonObject
            val addr = SignalProtocolAddress(to, d.get("deviceId").asInt)
            if (!store.containsSession(addr)) buildSession(addr, d)

            val inner = JsonObject().apply {
                addProperty("from", username)
                addProperty("fromDeviceId", deviceId)
                addProperty("dn", displayName)
                addProperty("sentTs", System.currentTimeMillis())
                addProperty("kind", kind)
                addProperty("convId", username)
                if (uid != null) addProperty("uid", uid)
            }
            val theirKey = if (d.has("contentKey") && !d.get("contentKey").isJsonNull) {
                Base64.decode(d.get("contentKey").asString, Base64.NO_WRAP)
            } else {
                null
            }
            fill(inner, theirKey)
            // Padded before it is sealed.
            val plaintext = Padding.serialize(inner)
            val session = SessionCipher(store, addr)
            val msg: CiphertextMessage = session.encrypt(plaintext)
            val type = if (msg.type == CiphertextMessage.PREKEY_TYPE) "PREKEY" else "CIPHERTEXT"
            val envelope = JsonObject().apply {
                addProperty("from", username)
                addProperty("fromDeviceId", deviceId)
                addProperty("msg", Base64.encodeToString(msg.serialize(), Base64.NO_WRAP))
            }
            toDevices.add(JsonObject().apply {
                addProperty("to", to)
                addProperty("toDeviceId", d.get("deviceId").asInt)
                addProperty("type", type)
                addProperty("ciphertext",
                    Base64.encodeToString(envelope.toString().toByteArray(), Base64.NO_WRAP))
            })
        }
        return relay.send(toDevices, auth)
    }

    /**
     * Seal [inner] under our own `ContentKey`, so a message we sent can be
     * opened again locally. Null when unsupported or sealing fails.
     */
    private fun sealForSelf(inner: JsonObject): String? = try {
        if (ContentKey.supported) {
            ContentKey.seal(ContentKey.ensureAndGetPublicWire(), inner.toString().toByteArray()).toString()
        } else {
            null
        }
    } catch (e: Exception) {
        Log.w(TAG, "self-seal failed", e)
        null
    }

    fun sendText(to: String, text: String, quote: Quote? = null, forwarded: Boolean = false, preview: LinkPreviews.Preview? = null): String = synchronized(ioLock) {
        val uid = newUid()
        // A profile update this contact has not yet received rides along.
        val profile = profileDueFor(to)
        val content = Content(text, preview = preview, quote = quote).toJson()
        val now = System.currentTimeMillis()
        val response = deliver(to, "TEXT", uid) { inner, key ->
            if (key != null) {
                inner.add("content", ContentKey.seal(key, content.toString().toByteArray()))
            } else {
                inner.addProperty("text", text)
            }
            if (quote != null) inner.addProperty("rt", quote.uid)
            if (forwarded) inner.addProperty("fw", true)
            if (profile != null) inner.add("profile", profile)
        }
        if (profile != null) markProfileSent(to)
        // Only replies and previews need the sealed copy; the text itself is
        // stored as the row's plain text.
        val sealed = if (preview != null || quote != null) sealForSelf(content) else null
        db.insertMessage(to, true, now, "TEXT", sealed, text, deliveryState(response), uid,
            replyTo = quote?.uid, forwarded = forwarded)
        db.upsertConversation(to, now, "Du: $text")
        uid
    }

    /** Size/format limits from the relay, via [MediaLimits]. */
    fun blobLimits(): BlobClient.Limits =
        MediaLimits.get(blobs) { auth() }

    /**
     * The relay accountId for [to] — cached, otherwise looked up via the
     * bundle endpoint. Null when the lookup fails.
     */
    private fun accountIdOf(to: String): String? {
        db.contactAccountId(to)?.let { return it }
        return try {
            relay.fetchBundles(to, auth()).get("accountId")
                ?.takeIf { !it.isJsonNull }?.asString
                ?.also { db.setContactAccountId(to, it) }
        } catch (e: Exception) {
            Log.w(TAG, "accountId lookup failed for $to", e)
            null
        }
    }

    /**
     * Send an attachment: upload the encrypted blob, then deliver a pointer
     * to it. Returns the message uid.
     */
    fun sendMedia(
        to: String,
        src: File,
        mime: String,
        filename: String,
        mediaKind: String,
        viewOnce: Boolean = false,
        durationMs: Long = 0,
        thumb: ByteArray? = null,
        waveform: IntArray? = null,
        caption: String? = null,
        quote: Quote? = null,
        forwarded: Boolean = false,
        onProgress: (Transfer) -> Unit = {},
    ): String {
        val uid = newUid()
        val auth = auth()
        val att = Attachments.upload(
            ctx, blobs, auth, uid, src, mime, filename, mediaKind,
            listOfNotNull(accountIdOf(to)), viewOnce, durationMs, thumb,
            waveform, MediaLimits.get(blobs) { auth }, onProgress,
        )
        synchronized(ioLock) {
            val content = Content(caption?.takeIf { it.isNotBlank() }, att, quote = quote).toJson()
            val profile = profileDueFor(to)
            val now = System.currentTimeMillis()
            val response = deliver(to, "MEDIA", uid) { inner, key ->
                if (key != null) {
                    inner.add("content", ContentKey.seal(key, content.toString().toByteArray()))
                } else {
                    inner.addProperty("text", NO_CONTENT_KEY_NOTE)
                }
                inner.addProperty("mk", mediaKind)
                if (viewOnce) inner.addProperty("vo", true)
                if (quote != null) inner.addProperty("rt", quote.uid)
                if (forwarded) inner.addProperty("fw", true)
                if (profile != null) inner.add("profile", profile)
            }
            if (profile != null) markProfileSent(to)
            db.insertMessage(to, true, now, "MEDIA", sealForSelf(content), caption, deliveryState(response),
                uid, mediaKind = mediaKind, viewOnce = viewOnce,
                replyTo = quote?.uid, forwarded = forwarded,
                localPath = src.absolutePath, dlState = Db.Dl.DONE)
            val label = mediaPreviewLabel(mediaKind, viewOnce)
            db.upsertConversation(to, now, "Du: $label")
            return uid
        }
    }

    /** Fetch and decrypt one incoming attachment into a local file. */
    fun downloadAttachment(msg: Db.Msg, onProgress: (Transfer) -> Unit = {}): File {
        val content = openContent(msg) ?: error("no content")
        val att = content.attachment ?: error("no attachment")
        val dest = if (msg.viewOnce) MediaFiles.viewOnceFile(ctx, msg.uid)
            else File(MediaFiles.mediaDir(ctx, msg.uid),
                MediaFiles.safeFileName(att.filename, ".bin"))
        db.setLocalPath(msg.id, null, Db.Dl.RUNNING)
        try {
            Attachments.download(ctx, blobs, auth(), msg.uid, att, dest, onProgress)
        } catch (e: Exception) {
            db.setLocalPath(msg.id, null, Db.Dl.FAILED)
            throw e
        }
        if (!msg.viewOnce) {
            db.setLocalPath(msg.id, dest.absolutePath, Db.Dl.DONE)
        } else {
            // View-once media keeps no stored path.
            db.setLocalPath(msg.id, null, Db.Dl.DONE)
        }
        return dest
    }

    /**
     * A view-once photo was shown: the local file and row are burned first,
     * then the peer is told. A failed confirmation is only logged.
     */
    fun consumeViewOnce(msg: Db.Msg) {
        MediaFiles.purge(ctx, msg.uid)
        db.burnViewOnce(msg.id)
        try {
            synchronized(ioLock) {
                deliver(msg.other, "VIEWED", msg.uid) { inner, _ ->
                    inner.add("viewed", JsonObject().apply { addProperty("uid", msg.uid) })
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "view-once confirmation failed", e)
        }
    }

    /** Best-effort deletion of the relay blob behind [msg]'s attachment. */
    fun deleteBlobOf(msg: Db.Msg) {
        val att = openContent(msg)?.attachment ?: return
        try {
            blobs.delete(att.blobId, auth())
        } catch (e: Exception) {
            Log.w(TAG, "blob delete failed", e)
        }
    }

    /**
     * Build the preview card for [url]. Null when previews are disabled or the
     * fetch fails.
     */
    fun renderPreview(url: String): LinkPreviews.Preview? {
        if (!settings.linkPreviewsEnabled) return null
        return try {
            LinkPreviews.fetch(url)
        } catch (e: Exception) {
            LinkPreviews.logBlocked(url, e)
            null
        }
    }

    // -- reactions -----------------------------------------------------------

    /**
     * Set ([emoji]) or clear ([remove]) OUR reaction on message [targetUid],
     * recording our own copy locally and telling [to]'s devices.
     */
    fun sendReaction(to: String, targetUid: String, emoji: String, remove: Boolean): String = synchronized(ioLock) {
        // Recorded locally before it is sent.
        if (remove) db.removeReaction(targetUid, username)
        else db.putReaction(targetUid, username, emoji, System.currentTimeMillis())
        deliver(to, "REACTION", uid = null) { inner, _ ->
            inner.add("react", JsonObject().apply {
                addProperty("uid", targetUid)
                addProperty("e", emoji)
                addProperty("rm", remove)
            })
        }
    }

    // -- delete for everyone -------------------------------------------------

    /**
     * Delete message [targetUid] locally, then ask [to]'s devices to delete
     * it too.
     */
    fun sendDeleteForEveryone(to: String, targetUid: String): String = synchronized(ioLock) {
        db.tombstone(to, targetUid)
        MediaFiles.purge(ctx, targetUid)
        deliver(to, "DELETE", uid = null) { inner, _ ->
            inner.add("del", JsonObject().apply { addProperty("uid", targetUid) })
        }
    }

    // -- edit ----------------------------------------------------------------

    /**
     * Replace the text of OUR message [targetUid] and tell [to]'s devices,
     * then update our own copy.
     */
    fun sendEdit(to: String, targetUid: String, newText: String): Unit = synchronized(ioLock) {
        val content = Content(text = newText).toJson()
        deliver(to, KIND_EDIT, uid = targetUid) { inner, key ->
            // Sealed when the device has a content key, plain text otherwise.
            if (key != null) {
                inner.add("content", ContentKey.seal(key, content.toString().toByteArray()))
            } else {
                inner.addProperty("text", newText)
            }
            inner.add("edit", JsonObject().apply { addProperty("uid", targetUid) })
        }
        db.setContentBlobByUid(to, targetUid, contentBlob = null, plainCache = newText)
        db.setConversationPreview(to, "Du: $newText")
    }

    /**
     * Emit (or clear) OUR typing indicator towards [to]. The start signal is
     * debounced to once per [TYPING_MIN_INTERVAL_MS]; stop always goes
     * through. Failures are swallowed.
     */
    fun sendTyping(to: String, on: Boolean) {
        if (!settings.typingIndicatorsEnabled) return
        val now = System.currentTimeMillis()
        if (on) {
            if (now - (typingSentAt[to] ?: 0L) < TYPING_MIN_INTERVAL_MS) return
            typingSentAt[to] = now
        } else {
            typingSentAt.remove(to)
        }
        try {
            synchronized(ioLock) {
                deliver(to, KIND_TYPING, uid = null) { inner, _ ->
                    inner.add("typing", JsonObject().apply { addProperty("on", on) })
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Fire-and-forget variant for the UI: the caller's thread is never
     * blocked, and a failed frame is dropped.
     */
    fun sendTypingAsync(to: String, on: Boolean) {
        if (!settings.typingIndicatorsEnabled) return
        controlExecutor.execute { runCatching { sendTyping(to, on) } }
    }

    /**
     * Parse the relay's `/send` response into the outgoing message's state:
     * [Db.State.DELIVERED] when at least one recipient device got it, [Db.State.SENT] otherwise.
     */
    private fun deliveryState(body: String): Int = try {
        val results = gson.fromJson(body, JsonObject::class.java).getAsJsonArray("results")
        val accepted = results.any { it.asJsonObject.get("delivered")?.asBoolean == true }
        if (accepted) Db.State.DELIVERED else Db.State.SENT
    } catch (e: Exception) {
        Db.State.SENT
    }

    private fun sanitizeAvatar(bytes: ByteArray?): ByteArray? =
        if (bytes == null || bytes.isEmpty() || bytes.size > AVATAR_MAX_BYTES) null else bytes

    val statusText: String get() = db.kvGet("profileStatus") ?: ""

    fun myAvatar(): ByteArray? =
        db.kvGet("profileAvatar")?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }

    val profileVersion: Long get() = db.kvGet("profileVer")?.toLongOrNull() ?: 0L

    private val profileTs: Long get() = db.kvGet("profileTs")?.toLongOrNull() ?: 0L

    fun saveProfile(
        display: String? = null,
        status: String? = null,
        avatar: ByteArray? = null,
        clearAvatar: Boolean = false,
    ) {
        display?.trim()?.takeIf { it.isNotEmpty() }?.let { db.kvPut("displayName", it) }
        if (status != null) db.kvPut("profileStatus", status.trim().take(STATUS_MAX))
        if (avatar != null) {
            sanitizeAvatar(avatar)?.let { db.kvPut("profileAvatar", Base64.encodeToString(it, Base64.NO_WRAP)) }
        } else if (clearAvatar) {
            db.kvPut("profileAvatar", "")
        }
        bumpProfileVersion()
    }

    private fun bumpProfileVersion() {
        db.kvPut("profileVer", (profileVersion + 1L).toString())
        db.kvPut("profileTs", System.currentTimeMillis().toString())
    }

    /** Our profile as [to] may see it under the avatar and status rules. */
    private fun profilePayload(to: String): JsonObject {
        val avatar = myAvatar()?.takeIf { privacyRule(Kind.AVATAR).allows(to) }
        val status = if (privacyRule(Kind.STATUS).allows(to)) statusText else ""
        return JsonObject().apply {
            addProperty("v", profileVersion)
            addProperty("ts", profileTs)
            addProperty("dn", displayName)
            addProperty("st", status)
            if (avatar != null && avatar.isNotEmpty()) {
                addProperty("av", Base64.encodeToString(avatar, Base64.NO_WRAP))
            } else {
                addProperty("avNone", true)
            }
        }
    }

    /** The profile payload owed to [to], or null when they have the current one. */
    private fun profileDueFor(to: String): JsonObject? {
        val version = profileVersion
        if (version <= 0L) return null
        val sent = db.kvGet("profileSent:$to")?.toLongOrNull() ?: -1L
        return if (sent < version) profilePayload(to) else null
    }

    fun privacyRule(kind: Kind): Rule = when (kind) {
        Kind.LAST_SEEN -> lastSeenRule()
        else -> Rule.parse(db.kvGet(kind.modeKey), db.kvGet(kind.listKey))
    }

    private fun lastSeenRule(): Rule {
        db.kvGet(Kind.LAST_SEEN.modeKey)?.let { return Rule.parse(it, db.kvGet(Kind.LAST_SEEN.listKey)) }
        // Not stored yet: derive it from the presence settings and store it.
        val excluded = db.presenceExcluded()
        val audience = when {
            !settings.sharePresence -> Audience.NOBODY
            excluded.isNotEmpty() -> Audience.EXCEPT
            else -> Audience.EVERYONE
        }
        val rule = Rule(audience, excluded)
        db.kvPut(Kind.LAST_SEEN.modeKey, rule.audience.name)
        db.kvPut(Kind.LAST_SEEN.listKey, rule.serializeList())
        return rule
    }

    fun setPrivacyRule(kind: Kind, rule: Rule) {
        val old = privacyRule(kind)
        val new = rule.normalized()
        db.kvPut(kind.modeKey, new.audience.name)
        db.kvPut(kind.listKey, new.serializeList())
        if (kind == Kind.LAST_SEEN) {
            db.setPresenceExcluded(new.effectiveExcluded())
            settings.sharePresence = new.audience != Audience.NOBODY
        }
        val contacts = db.contacts()
        val revoked = Rule.revoked(old, new, contacts)
        val granted = Rule.granted(old, new, contacts)
        if (revoked.isEmpty() && granted.isEmpty()) return
        when (kind) {
            Kind.LAST_SEEN -> {
                if (revoked.isNotEmpty()) retractPresenceFrom(revoked)
                if (granted.isNotEmpty()) maybeBroadcastPresence(true)
            }
            Kind.AVATAR, Kind.STATUS -> reshareProfileWith(revoked + granted)
        }
    }

    private fun reshareProfileWith(targets: List<String>) {
        if (profileVersion <= 0L) return
        bumpProfileVersion()
        for (t in targets.distinct()) db.enqueueOutbox(t, "", "PROFILE")
        try {
            drainOutbox()
        } catch (e: Exception) {
        }
    }

    var readReceipts: Boolean
        get() = db.kvGet(KEY_READ_RECEIPTS)?.let { it == "1" } ?: true
        set(value) {
            db.kvPut(KEY_READ_RECEIPTS, if (value) "1" else "0")
            if (!value) db.dropReadStates()
        }

    fun uiPref(key: String): String? = db.kvGet(uiPrefKey(key))

    fun setUiPref(key: String, value: String) {
        db.kvPut(uiPrefKey(key), value)
    }

    private fun uiPrefKey(key: String): String {
        require(key.startsWith("look:")) { "ui pref keys are namespaced" }
        return key
    }

    private fun sendReceiptTo(to: String, upTo: Long) {
        synchronized(ioLock) {
            deliver(to, "RECEIPT") { inner, _ ->
                inner.add("receipt", JsonObject().apply { addProperty("readUpTo", upTo) })
            }
        }
    }

    /** Marks our outgoing messages to [from] read; true when any row changed. */
    private fun applyReceipt(from: String, r: JsonObject): Boolean {
        if (!readReceipts) return false
        val upTo = r.get("readUpTo")?.takeIf { !it.isJsonNull }?.asLong ?: return false
        return db.markOutgoingRead(from, upTo) > 0
    }

    private fun markProfileSent(to: String) {
        db.kvPut("profileSent:$to", profileVersion.toString())
    }

    fun sendProfileTo(to: String) {
        synchronized(ioLock) {
            if (profileVersion > 0L) {
                deliver(to, "PROFILE") { inner, _ ->
                    inner.add("profile", profilePayload(to))
                }
                markProfileSent(to)
            }
        }
    }

    fun broadcastProfile(): Int {
        for (c in db.contacts()) db.enqueueOutbox(c, "", "PROFILE")
        return drainOutbox()
    }

    val sharePresence: Boolean get() = privacyRule(Kind.LAST_SEEN).audience != Audience.NOBODY

    fun contactSharePresence(other: String): Int = db.contactSharePresence(other)

    fun sharesPresenceWith(other: String): Boolean = privacyRule(Kind.LAST_SEEN).allows(other)

    /** [value] [Db.SHARE_OFF] excludes [other] from our last-seen; anything else includes them. */
    fun setContactSharePresence(other: String, value: Int) {
        val rule = privacyRule(Kind.LAST_SEEN)
        val excluded = rule.excluded.toMutableSet()
        if (value == Db.SHARE_OFF) excluded.add(other) else excluded.remove(other)
        val audience = when {
            rule.audience == Audience.NOBODY -> Audience.NOBODY
            excluded.isEmpty() -> Audience.EVERYONE
            else -> Audience.EXCEPT
        }
        setPrivacyRule(Kind.LAST_SEEN, Rule(audience, excluded))
    }

    fun lastSeenOf(other: String): Long = db.contactLastSeen(other)

    /**
     * Send our presence to every contact the last-seen rule allows, at most
     * once per [PRESENCE_MIN_INTERVAL_MS] unless [force]d. Returns how many
     * were sent.
     */
    fun maybeBroadcastPresence(force: Boolean = false): Int {
        val rule = privacyRule(Kind.LAST_SEEN)
        if (rule.audience == Audience.NOBODY) return 0
        val now = System.currentTimeMillis()
        val last = db.kvGet("presenceSentAt")?.toLongOrNull() ?: 0L
        if (!force && now - last < PRESENCE_MIN_INTERVAL_MS) return 0
        // Rounded down to the minute.
        val ts = now / 60_000L * 60_000L
        var sent = 0
        for (c in db.contacts()) {
            if (!rule.allows(c)) continue
            try {
                synchronized(ioLock) {
                    deliver(c, "PRESENCE") { inner, _ ->
                        inner.add("presence", JsonObject().apply { addProperty("ts", ts) })
                    }
                }
                sent++
            } catch (e: Exception) {
            }
        }
        db.kvPut("presenceSentAt", now.toString())
        return sent
    }

    fun retractPresenceFrom(contacts: List<String>) {
        for (c in contacts) db.enqueueOutbox(c, "", "PRESENCE_OFF")
        try {
            drainOutbox()
        } catch (e: Exception) {
        }
    }

    fun disablePresenceSharing() {
        db.kvPut("presenceSentAt", "0")
        setPrivacyRule(Kind.LAST_SEEN, Rule(Audience.NOBODY, privacyRule(Kind.LAST_SEEN).excluded))
    }

    private fun sendPresenceOffTo(to: String): String = synchronized(ioLock) {
        deliver(to, "PRESENCE") { inner, _ ->
            inner.add("presence", JsonObject().apply { addProperty("off", true) })
        }
    }

    private fun applyProfile(from: String, p: JsonObject): Boolean {
        val version = p.get("v")?.takeIf { !it.isJsonNull }?.asLong ?: return false
        val ts = p.get("ts")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        val dn = p.get("dn")?.takeIf { !it.isJsonNull }?.asString
        val status = p.get("st")?.takeIf { !it.isJsonNull }?.asString?.take(STATUS_MAX)
        val avatarNone = p.get("avNone")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        val avatar = p.get("av")?.takeIf { !it.isJsonNull }?.asString
            ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
            ?.let { sanitizeAvatar(it) }
        return db.applyContactProfile(from, version, ts, dn, status, avatar, avatarNone)
    }

    private fun applyPresence(from: String, p: JsonObject) {
        val off = p.get("off")?.takeIf { !it.isJsonNull }
        if (off != null && off.asBoolean) {
            db.setContactLastSeenAbsolute(from, 0L)
            return
        }
        // Capped at a minute ahead of our clock.
        p.get("ts")?.takeIf { !it.isJsonNull }?.let {
            db.setContactLastSeen(from, minOf(it.asLong, System.currentTimeMillis() + 60_000L))
        }
    }

    fun contactPrefs(other: String): Db.ContactPrefs = db.contactPrefs(other)

    fun setContactPrefs(other: String, prefs: Db.ContactPrefs) {
        db.setContactPrefs(other, prefs)
    }

    fun markRead(other: String) {
        val maxTs = db.unreadIncomingMaxTs(other)
        db.markConversationRead(other)
        if (maxTs > 0L && readReceipts) {
            db.enqueueOutboxLatest(other, maxTs.toString(), "RECEIPT")
            bg.launch { runCatching { drainOutbox() } }
        }
    }

    fun deleteMessage(id: Long) {
        db.message(id)?.let { MediaFiles.purge(ctx, it.uid) }
        db.deleteMessage(id)
    }

    fun contactsWithDisplay(): List<Pair<String, String>> = db.contacts().map { it to displayOf(it) }

    /**
     * Create a Signal session for a device from its published bundle.
     * The device key must carry a certificate from the contact's stored
     * account identity key. Tolerates an absent one-time preKey.
     */
    private fun buildSession(addr: SignalProtocolAddress, d: JsonObject) {
        val deviceKey = IdentityKey(Base64.decode(d.get("deviceKey").asString, Base64.NO_WRAP))
        val accountAik = db.contactAik(addr.name) ?: error("unknown ${addr.name}")
        val accountKey = IdentityKey(Base64.decode(accountAik, Base64.NO_WRAP))
        val deviceCert = d.get("deviceCert")?.takeIf { !it.isJsonNull }?.asString
            ?: error("device ${addr.deviceId} of ${addr.name} has no certificate")
        require(accountKey.publicKey.verifySignature(deviceKey.serialize(),
            Base64.decode(deviceCert, Base64.NO_WRAP))) {
            "device key of ${addr.name} is not certified by their account identity key"
        }
        val spk = d.getAsJsonObject("signedPreKey")
        val pk = d.takeIf { it.has("preKey") && !it.get("preKey").isJsonNull }
            ?.getAsJsonObject("preKey")
        val kpk = d.getAsJsonObject("kyberPreKey")
        val bundle = PreKeyBundle(
            d.get("registrationId").asInt, addr.deviceId,
            pk?.get("keyId")?.asInt ?: -1,
            pk?.let { ECPublicKey(Base64.decode(it.get("pub").asString, Base64.NO_WRAP)) },
            spk.get("keyId").asInt,
            ECPublicKey(Base64.decode(spk.get("pub").asString, Base64.NO_WRAP)),
            Base64.decode(spk.get("sig").asString, Base64.NO_WRAP), deviceKey,
            kpk.get("keyId").asInt,
            KEMPublicKey(Base64.decode(kpk.get("pub").asString, Base64.NO_WRAP)),
            Base64.decode(kpk.get("sig").asString, Base64.NO_WRAP))
        SessionBuilder(store, addr).process(bundle)
    }

    fun receiveOnce(): List<Incoming> {
        val auth = auth()
        val out = mutableListOf<Incoming>()
        val acks = mutableListOf<String>()
        for (env in relay.fetchMessages(auth)) {
            val o = env.asJsonObject
            try {
                handleEnvelope(o)?.let(out::add)
            } catch (e: Exception) {
                // An envelope that cannot be handled is dropped, but still acked below.
            }
            acks.add(o.get("envelopeId").asString)
        }
        if (acks.isNotEmpty()) relay.ack(acks, auth)
        // Unknown senders are added once the batch is acked.
        for (i in out) ensureContact(i.from)
        return out
    }

    fun handleEnvelope(env: JsonObject): Incoming? = synchronized(ioLock) {
        val fromWire = String(Base64.decode(env.get("ciphertext").asString, Base64.NO_WRAP))
        val wire = gson.fromJson(fromWire, JsonObject::class.java)
        val from = wire.get("from").asString
        val addr = SignalProtocolAddress(from, wire.get("fromDeviceId").asInt)
        val cipher = Base64.decode(wire.get("msg").asString, Base64.NO_WRAP)
        val plain: ByteArray = when (env.get("type").asString) {
            "PREKEY" -> SessionCipher(store, addr).decrypt(PreKeySignalMessage(cipher))
            else -> SessionCipher(store, addr).decrypt(SignalMessage(cipher))
        }
        val msgJson = gson.fromJson(String(plain), JsonObject::class.java)
        val inner = Padding.strip(msgJson)
        val kind = inner.get("kind")?.asString ?: "TEXT"
        val time = inner.get("sentTs")?.asLong ?: System.currentTimeMillis()
        // The sender's message uid, used for de-duplication. May be empty.
        val uid = inner.get("uid")?.takeIf { !it.isJsonNull }?.asString ?: ""

        // The sender's chosen name is applied only to existing contacts.
        val dn = inner.get("dn")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        if (dn.isNotEmpty() && db.hasContact(from)) db.putContactDisplay(from, dn)

        // A profile may ride along with any kind.
        var metaChanged = inner.get("profile")?.takeIf { it.isJsonObject }
            ?.let { applyProfile(from, it.asJsonObject) } == true
        // So may presence.
        inner.get("presence")?.takeIf { it.isJsonObject }
            ?.asJsonObject?.let { applyPresence(from, it); metaChanged = true }
        // And a read receipt.
        inner.get("receipt")?.takeIf { it.isJsonObject }
            ?.asJsonObject?.let { metaChanged = applyReceipt(from, it) || metaChanged }

        if (handleControl(from, kind, uid, inner)) {
            // Control kinds change existing rows and store none of their own.
            MessageEvents.emitControl(from)
            null
        } else if (kind == KIND_PROFILE || kind == KIND_PRESENCE || kind == KIND_RECEIPT) {
            if (metaChanged) MessageEvents.emitMeta(from)
            null
        } else {
            val contentBlob = if (inner.has("content") && !inner.get("content").isJsonNull) {
                inner.getAsJsonObject("content").toString()
            } else {
                null
            }
            // Peers without a content key send `text` directly.
            val text = if (contentBlob == null && inner.has("text")) inner.get("text").asString else null
            val mediaKind = inner.get("mk")?.takeIf { !it.isJsonNull }?.asString
            val viewOnce = inner.get("vo")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            val replyTo = inner.get("rt")?.takeIf { !it.isJsonNull }?.asString
            val forwarded = inner.get("fw")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
            // Already stored under this uid: a duplicate delivery.
            if (uid.isNotEmpty() && db.messageByUid(from, uid) != null) null
            else {
                val id = db.insertMessage(from, false, time, kind, contentBlob, text,
                    uid = uid, mediaKind = mediaKind, viewOnce = viewOnce, replyTo = replyTo, forwarded = forwarded)
                db.upsertConversation(from, time, "Neue Nachricht")
                Incoming(from, kind, id, dn.ifEmpty { displayOf(from) }, mediaKind, viewOnce)
            }
        }
    }

    /**
     * Apply the control-plane kinds: typing, viewed, reaction, edit, delete.
     * Returns false for every other kind, which the caller then stores as a
     * row of its own. Every branch only touches the sender's conversation.
     */
    private fun handleControl(from: String, kind: String, uid: String, inner: JsonObject): Boolean {
        when (kind) {
            // Transient: no row is stored.
            KIND_TYPING -> {
                if (!settings.typingIndicatorsEnabled) return true
                val on = inner.getAsJsonObject("typing")?.get("on")?.asBoolean ?: false
                MessageEvents.emitTyping(from, on)
                return true
            }
            // A view-once photo was opened at the peer.
            KIND_VIEWED -> {
                val target = inner.getAsJsonObject("viewed")?.get("uid")?.asString ?: uid
                if (target.isNotEmpty()) db.markOpenedByUid(from, target)
                return true
            }
            KIND_REACTION -> {
                val r = inner.getAsJsonObject("react") ?: return true
                val target = r.get("uid")?.asString ?: return true
                val remove = r.get("rm")?.asBoolean == true
                if (remove) db.removeReaction(target, from)
                else db.putReaction(target, from, r.get("e")?.asString.orEmpty().take(8),
                    System.currentTimeMillis())
                return true
            }
            KIND_EDIT -> {
                val e = inner.getAsJsonObject("edit") ?: return true
                val target = e.get("uid")?.asString ?: return true
                // Only the sender's own messages: ours stay as we wrote them.
                if (db.messageByUid(from, target)?.outgoing == true) return true
                // Encrypted body wins over plain text.
                val content = inner.getAsJsonObject("content")?.toString()
                val text = if (content == null) inner.get("text")?.asString else null
                db.setContentBlobByUid(from, target, content, text)
                return true
            }
            KIND_DELETE -> {
                val d = inner.getAsJsonObject("del") ?: return true
                d.get("uid")?.asString?.takeUnless { db.messageByUid(from, it)?.outgoing == true }?.let {
                    db.tombstone(from, it)
                    MediaFiles.purge(ctx, it)
                    db.setConversationPreview(from, DELETED_LABEL)
                }
                return true
            }
        }
        return false
    }

    /**
     * Register a sender as a contact if unknown — automatically, without
     * confirmation. Failures are ignored.
     */
    fun ensureContact(from: String) {
        if (db.hasContact(from)) return
        try {
            autoFriend(from, auth())
        } catch (e: Exception) {
        }
    }

    private fun autoFriend(name: String, auth: String) {
        val bundles = relay.fetchBundles(name, auth)
        db.putContact(name, bundles.get("accountIdentityKey").asString, verified = false)
        bundles.get("accountId")?.takeIf { !it.isJsonNull }?.asString
            ?.let { db.setContactAccountId(name, it) }
    }

    /**
     * The message text that may be shown in a notification, or null when
     * none may be shown.
     */
    fun notificationPreview(other: String, messageId: Long): String? {
        val prefs = db.contactPrefs(other)
        // Biometric is checked first: auto-decrypt never overrides it.
        if (prefs.requireBiometric) return null
        if (!prefs.autoDecrypt) return null
        val msg = db.message(messageId) ?: return null
        // View-once content is never previewed.
        if (msg.viewOnce) return null
        msg.plainCache?.takeIf { it.isNotEmpty() }?.let { return it }
        val blob = msg.contentBlob ?: return null
        return try {
            decryptContent(blob)
        } catch (e: Exception) {
            null
        }
    }

    /** The display text of a stored content blob, unsealed with our ContentKey. */
    fun decryptContent(blobJson: String): String = synchronized(ioLock) {
        val wire = gson.fromJson(blobJson, JsonObject::class.java)
        val content = Content.fromJson(
            gson.fromJson(String(ContentKey.open(wire)), JsonObject::class.java))
        content.text ?: content.attachment?.let {
            mediaPreviewLabel(it.mediaKind, it.viewOnce)
        }.orEmpty()
    }

    /** Unseal a stored content blob into its [Content]. */
    fun openContent(blobJson: String): Content = synchronized(ioLock) {
        val wire = gson.fromJson(blobJson, JsonObject::class.java)
        Content.fromJson(gson.fromJson(String(ContentKey.open(wire)), JsonObject::class.java))
    }

    /**
     * The content of a stored row: unsealed from its content blob, or — when
     * it has none — built from its plain text.
     */
    fun openContent(msg: Db.Msg): Content? =
        msg.contentBlob?.let(::openContent) ?: msg.plainCache?.let { Content(text = it) }

    fun mediaPreviewLabel(mediaKind: String?, viewOnce: Boolean): String = when {
        viewOnce -> "1x sichtbares Foto"
        mediaKind == "IMAGE" -> "Foto"
        mediaKind == "VIDEO" -> "Video"
        mediaKind == "VOICE" -> "Sprachnachricht"
        mediaKind == "FILE" -> "Datei"
        else -> "Anhang"
    }

    /** Queue a one-time greeting for a new contact. */
    fun enqueueFriendHello(other: String) {
        if (db.kvGet("hello:$other") != null) return
        db.enqueueOutbox(other, "Hallo ${displayOf(other)}! (Kontaktanfrage von ${displayName})", "HELLO")
    }

    fun hasPendingOutbox(): Boolean = db.outboxPendingCount() > 0

    /**
     * Send everything whose backoff has elapsed. A failure defers the item —
     * exponentially, capped at 30 s — and never aborts the drain. Returns how
     * many items actually left.
     */
    fun drainOutbox(): Int {
        var sent = 0
        // Serialized so concurrent drains do not push the same item twice.
        synchronized(outboxLock) {
        for (o in db.outboxDue(System.currentTimeMillis())) {
            try {
                when (o.kind) {
                    KIND_RECEIPT -> if (readReceipts) o.text.toLongOrNull()
                        ?.let { sendReceiptTo(o.other, it) }
                    KIND_PROFILE -> sendProfileTo(o.other)
                    KIND_PRESENCE_OFF -> sendPresenceOffTo(o.other)
                    else -> {
                        sendText(o.other, o.text)
                        db.kvPut("hello:${o.other}", "1")
                    }
                }
                db.outboxDelete(o.id)
                sent++
            } catch (e: Exception) {
                val attempts = o.attempts + 1
                val delayMs = (1_000L shl minOf(attempts, 5)).coerceAtMost(30_000L)
                db.outboxDefer(o.id, attempts, System.currentTimeMillis() + delayMs)
            }
        }
        }
        return sent
    }

    /**
     * Open the WebSocket for live delivery. [onIncoming] fires for each
     * stored message. Decryption runs under the same [ioLock] as sending.
     */
    fun openLive(
        onIncoming: (Incoming) -> Unit,
        onAuthed: () -> Unit = {},
        onDisconnect: (String) -> Unit = {},
    ): WebSocket = relay.connectWs(accountId, deviceId, dk.privateKey, { env ->
        handleEnvelope(env)?.let(onIncoming)
    }, onAuthed, onDisconnect)

    /** Register our UnifiedPush endpoint with the relay, once per endpoint. */
    fun registerPushEndpoint(endpoint: String)  {
        if (db.kvGet("pushEndpoint") == endpoint) return
        relay.registerPush("unifiedpush", endpoint, auth())
        db.kvPut("pushEndpoint", endpoint)
    }

    /** The safety number for [other], from both account identity keys. */
    fun safetyNumber(other: String): String {
        val theirAik = db.contactAik(other) ?: error("unknown $other")
        val theirIdentity = IdentityKey(Base64.decode(theirAik, Base64.NO_WRAP))
        val gen = NumericFingerprintGenerator(ITERATIONS)
        return gen.createFor(
            VERSION,
            username.toByteArray(), aik.publicKey,
            other.toByteArray(), theirIdentity,
        ).displayableFingerprint.displayText
    }

    data class Content(
        val text: String? = null,
        val attachment: Attachment? = null,
        val preview: LinkPreviews.Preview? = null,
        // The message this one answers.
        val quote: Quote? = null,
    ) {
        fun toJson(): JsonObject = JsonObject().apply {
            if (text != null) addProperty("text", text)
            if (attachment != null) add("media", attachment.toJson())
            if (preview != null) add("preview", preview.toJson())
            if (quote != null) add("q", JsonObject().apply {
                addProperty("uid", quote.uid)
                addProperty("au", quote.author)
                addProperty("tx", quote.text)
            })
        }
        companion object {
            fun fromJson(o: JsonObject): Content = Content(
                text = o.get("text")?.takeIf { !it.isJsonNull }?.asString,
                attachment = o.getAsJsonObject("media")
                    ?.let { runCatching { Attachment.fromJson(it) }.getOrNull() },
                preview = o.getAsJsonObject("preview")
                    ?.let { runCatching { LinkPreviews.Preview.fromJson(it) }.getOrNull() },
                quote = o.getAsJsonObject("q")?.let {
                    Quote(it.get("uid")?.asString.orEmpty(), it.get("au")?.asString.orEmpty(),
                        it.get("tx")?.asString.orEmpty())
                },
            )
        }
    }

    data class Incoming(
        val from: String,
        val kind: String,
        val messageId: Long,
        val fromDisplay: String = from,
        val mediaKind: String? = null,
        val viewOnce: Boolean = false,
    )

    /** The message a reply answers. [author] is the account it was from. */
    data class Quote(val uid: String, val author: String, val text: String)

    companion object {
        const val ITERATIONS = 5200
        const val VERSION = 0
        const val KIND_DELETE = "DELETE"
        const val KIND_PRESENCE = "PRESENCE"
        const val KIND_PROFILE = "PROFILE"
        const val KIND_RECEIPT = "RECEIPT"
        const val KIND_REACTION = "REACTION"
        const val KIND_EDIT = "EDIT"
        const val KIND_MEDIA = "MEDIA"
        const val KIND_PRESENCE_OFF = "PRESENCE_OFF"
        const val KIND_TYPING = "TYPING"
        const val KIND_VIEWED = "VIEWED"

        /** What a preview shows once the sender deleted a message. */
        const val DELETED_LABEL = "Diese Nachricht wurde gelöscht"

        const val STATUS_MAX = 139
        /** Largest avatar accepted, in bytes. */
        const val AVATAR_MAX_BYTES = 204800

        /** Minimum spacing between presence pings. */
        const val PRESENCE_MIN_INTERVAL_MS = 3 * 60 * 1000L
        const val PRESENCE_ONLINE_WINDOW_MS = 300_000L

        const val TAG = "AegisUX"
        private const val NO_CONTENT_KEY_NOTE =
            "[Anhang konnte nicht zugestellt werden: das Gerät der Gegenseite unterstützt die Inhalts-Schicht nicht]"

        /** Whether peers are told when we have read their messages. */
        const val KEY_READ_RECEIPTS = "privacy:readReceipts"

        /** Minimum spacing between outgoing typing *start* frames. */
        const val TYPING_MIN_INTERVAL_MS = 4_000L
        /** Inbound typing TTL. */
        const val TYPING_TTL_MS = 8_000L

        @Volatile
        private var instance: Messenger? = null

        fun inviteParts(raw: String): Map<String, String> = InviteLink.parts(raw)

        /** Whether [raw] is one of our invite links. */
        fun isInviteLink(raw: String): Boolean = InviteLink.isInviteLink(raw)

        /** Whether the link carries a friend payload. */
        fun hasFriendPayload(raw: String): Boolean = InviteLink.hasFriendPayload(raw)

        /** Extract `u`/`aik` from an invite link. */
        private fun parseInvite(uri: String): Pair<String, String> {
            val parts = inviteParts(uri)
            val user = parts["u"] ?: error("invite missing u")
            val aik = parts["aik"] ?: error("invite missing aik")
            return user to aik
        }

        /** The invite token the link carries. */
        fun inviteToken(uri: String): String? = InviteLink.token(uri)

        fun isRegistered(ctx: Context): Boolean = get(ctx) != null

        /**
         * Load the messenger from local state. Returns null until an account is registered.
         */
        @Synchronized
        fun get(ctx: Context): Messenger? {
            instance?.let { return it }
            val app = ctx.applicationContext
            val db = Db.get(app, SecureStore(app).messengerDbKey())
            val username = db.kvGet("username") ?: return null
            val aik = IdentityKeyPair(Base64.decode(db.kvGet("aik"), Base64.NO_WRAP))
            val dk = IdentityKeyPair(Base64.decode(db.kvGet("dk"), Base64.NO_WRAP))
            val accountId = db.kvGet("accountId")!!
            val deviceId = db.kvGet("deviceId")!!.toInt()
            // Stored once at registration and published in the bundle.
            val registrationId = db.kvGet("registrationId")!!.toInt()
            return Messenger(app, db, username, accountId, deviceId, aik, dk, registrationId)
                .also { instance = it }
        }

        /**
         * Register a NEW account on the relay and persist it locally.
         */
        fun register(
            ctx: Context,
            username: String,
            inviteToken: String,
            // Our own display name.
            displayName: String = username,
        ): Messenger {
            val app = ctx.applicationContext
            val store = SecureStore(app)
            val db = Db.get(app, store.messengerDbKey())
            val aik = IdentityKeyPair.generate()
            val dk = IdentityKeyPair.generate()
            val regId = (1..16380).random()
            val signal = SignalStore(db, dk, regId)
            // Signed, one-time and Kyber prekeys, stored in the Signal store.
            val now = System.currentTimeMillis()
            val spk = ECKeyPair.generate()
            val spkSig = dk.privateKey.calculateSignature(spk.publicKey.serialize())
            signal.storeSignedPreKey(1, SignedPreKeyRecord(1, now, spk, spkSig))
            val oneTime = JsonArray()
            for (i in 1..10) {
                val pk = ECKeyPair.generate()
                signal.storePreKey(i, PreKeyRecord(i, pk))
                oneTime.add(JsonObject().apply {
                    addProperty("keyId", i)
                    addProperty("pub", Base64.encodeToString(pk.publicKey.serialize(), Base64.NO_WRAP))
                })
            }
            val kpk = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
            val kpkSig = dk.privateKey.calculateSignature(kpk.publicKey.serialize())
            signal.storeKyberPreKey(1, KyberPreKeyRecord(1, now, kpk, kpkSig))

            // Our content key, published only when the device supports it.
            val contentKey = if (ContentKey.supported) ContentKey.ensureAndGetPublicWire() else null

            // The account identity key certifies the device key.
            val cert = aik.privateKey.calculateSignature(dk.publicKey.serialize())
            val device = JsonObject().apply {
                addProperty("deviceKey", Base64.encodeToString(dk.publicKey.serialize(), Base64.NO_WRAP))
                addProperty("deviceCert", Base64.encodeToString(cert, Base64.NO_WRAP))
                addProperty("registrationId", regId)
                add("signedPreKey", JsonObject().apply {
                    addProperty("keyId", 1)
                    addProperty("pub", Base64.encodeToString(spk.publicKey.serialize(), Base64.NO_WRAP))
                    addProperty("sig", Base64.encodeToString(spkSig, Base64.NO_WRAP))
                })
                add("preKeys", oneTime)
                add("kyberPreKeys", JsonArray().apply { add(JsonObject().apply {
                    addProperty("keyId", 1)
                    addProperty("pub", Base64.encodeToString(kpk.publicKey.serialize(), Base64.NO_WRAP))
                    addProperty("sig", Base64.encodeToString(kpkSig, Base64.NO_WRAP))
                }) })
                contentKey?.let { addProperty("contentKey", Base64.encodeToString(it, Base64.NO_WRAP)) }
            }
            val body = JsonObject().apply {
                addProperty("username", username)
                addProperty("inviteToken", inviteToken)
                addProperty("accountIdentityKey", Base64.encodeToString(aik.publicKey.serialize(), Base64.NO_WRAP))
                add("device", device)
            }
            val response = RelayClient().register(body)
            db.kvPut("username", username)
            db.kvPut("accountId", response.get("accountId").asString)
            db.kvPut("deviceId", response.get("deviceId").asInt.toString())
            db.kvPut("aik", Base64.encodeToString(aik.serialize(), Base64.NO_WRAP))
            db.kvPut("dk", Base64.encodeToString(dk.serialize(), Base64.NO_WRAP))
            db.kvPut("registrationId", regId.toString())
            db.kvPut("displayName", displayName.trim().ifEmpty { username })
            instance = null
            return get(app)!!
        }

        fun newUid(): String = UUID.randomUUID().toString()
    }
}
