package com.drarotec.control.messaging.media

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * An encrypted attachment as carried inside a message: the blob key, iv and integrity digest
 * travel with the message, while the ciphertext itself is stored remotely under [blobId].
 */
data class Attachment(
    val blobId: String,
    val key: ByteArray,
    val iv: ByteArray,
    val digest: ByteArray,
    val size: Long,
    val mime: String,
    val filename: String,
    val mediaKind: String,     // media kind name, "FILE" by default when parsed
    val viewOnce: Boolean = false,
    val durationMs: Long = 0,
    val thumb: ByteArray? = null,      // small in-line preview
    val waveform: IntArray? = null,    // voice-note amplitude bars
) {
    /**
     * Optional fields are written only when they differ from their defaults ("vo" only when true,
     * "dur" only when positive), and fromJson restores the same defaults when they are absent.
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("blobId", blobId)
        addProperty("key", b64(key))
        addProperty("iv", b64(iv))
        addProperty("digest", b64(digest))
        addProperty("size", size)
        addProperty("mime", mime)
        addProperty("filename", filename)
        addProperty("mk", mediaKind)
        if (viewOnce) addProperty("vo", true)
        if (durationMs > 0) addProperty("dur", durationMs)
        thumb?.let { addProperty("thumb", b64(it)) }
        waveform?.let { wf -> add("wave", JsonArray().also { arr -> wf.forEach { arr.add(it) } }) }
    }

    // The array fields compare by reference, so equality and hashing use blobId alone.
    override fun equals(other: Any?): Boolean = this === other || other is Attachment && other.blobId == blobId
    override fun hashCode(): Int = blobId.hashCode()

    /**
     * Array fields are printed by content rather than by array identity.
     */
    override fun toString(): String =
        "Attachment(blobId=$blobId, key=${key.contentToString()}, iv=${iv.contentToString()}, digest=${digest.contentToString()}, size=$size, mime=$mime, filename=$filename, mediaKind=$mediaKind, viewOnce=$viewOnce, durationMs=$durationMs, thumb=${thumb.contentToString()}, waveform=${waveform.contentToString()})"

    companion object {
        private fun b64(v: ByteArray): String = Base64.encodeToString(v, Base64.NO_WRAP)
        private fun ub64(v: String): ByteArray = Base64.decode(v, Base64.NO_WRAP)

        /**
         * blobId, key, iv and digest are required, and a missing one throws. The other fields fall
         * back to defaults. A thumb that is not valid base64 becomes null instead of failing the
         * whole parse.
         */
        fun fromJson(o: JsonObject): Attachment = Attachment(
            blobId = o["blobId"].asString,
            key = ub64(o["key"].asString),
            iv = ub64(o["iv"].asString),
            digest = ub64(o["digest"].asString),
            size = o["size"]?.asLong ?: 0,
            mime = o["mime"]?.asString ?: "application/octet-stream",
            filename = MediaFiles.safeFileName(o["filename"]?.asString, ".bin"),
            mediaKind = o["mk"]?.asString ?: "FILE",
            viewOnce = o["vo"]?.asBoolean ?: false,
            durationMs = o["dur"]?.asLong ?: 0,
            thumb = o["thumb"]?.takeIf { !it.isJsonNull }?.asString?.let { runCatching { ub64(it) }.getOrNull() },
            waveform = o.getAsJsonArray("wave")?.map { it.asInt }?.toIntArray(),
        )
    }
}
