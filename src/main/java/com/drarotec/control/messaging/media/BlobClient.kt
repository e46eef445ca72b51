/*
 * Wraps the relay's blob endpoints: reading storage limits, streaming uploads, resumable
 * downloads, HEAD size checks and deletes. Every request carries the caller's auth string in the
 * X-Aegis-Auth header. Any unexpected status becomes a RelayException holding an operation tag,
 * the status code and the body. Downloads always call size first, then either return at once,
 * discard an oversized partial file, or request only the missing tail with Range and write it
 * through RandomAccessFile. Both transfer directions report progress through a caller-supplied
 * (done, total) callback.
 */
package com.drarotec.control.messaging.media

import com.drarotec.control.messaging.transport.PinnedHttp
import com.drarotec.control.messaging.transport.RelayException
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/**
 * HTTP client for the relay's blob storage.
 *
 * Resumable transfer via `Range`:
 * - [upload] streams the file from disk (never loaded whole into memory).
 * - [download] resumes a partial file from its current byte offset
 *   with `Range: bytes=N-`, checking the total against HEAD first.
 *
 * @param base relay origin, no trailing slash
 */
class BlobClient(private val base: String = "https://relay.example") {

    data class Limits(
        val usedBytes: Long,
        val quotaBytes: Long,
        val blobCount: Int,
        val maxBlobBytes: Long,
        val ttlDays: Int,
        val maxRecipients: Int,
    ) {
        /**
         * Clamped at zero, so usage above quota never shows as negative space: used 120 with quota
         * 100 gives 0, not -20.
         */
        val freeBytes: Long get() = (quotaBytes - usedBytes).coerceAtLeast(0L)
    }

    data class Uploaded(val blobId: String, val size: Long, val expiresAt: String)

    private val gson = Gson()

    /**
     * newBuilder keeps the shared client's settings and connection pool and changes only the
     * timeouts below.
     */
    private val http = PinnedHttp.client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS) // large transfers run unbounded
        .build()

    @Throws(IOException::class)
    fun quota(auth: String): Limits {
        val req = Request.Builder()
            .url("$base/v1/blobs/quota")
            .header("X-Aegis-Auth", auth)
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (resp.code != 200) throw RelayException("blob-quota", resp.code, body)
            // usedBytes, quotaBytes and maxBlobBytes have no fallback, so a reply missing one
            // fails with an exception instead of a default.
            val o = gson.fromJson(body, JsonObject::class.java)
            return Limits(
                usedBytes = o["usedBytes"].asLong,
                quotaBytes = o["quotaBytes"].asLong,
                blobCount = o["blobCount"]?.asInt ?: 0,
                maxBlobBytes = o["maxBlobBytes"].asLong,
                ttlDays = o["ttlDays"]?.asInt ?: 30,
                maxRecipients = o["maxRecipients"]?.asInt ?: 16,
            )
        }
    }

    /**
     * Streams [file] to the relay. [recipientAccountIds] is sent as a
     * comma-separated header when not empty.
     * @throws RelayException on any status other than 201
     */
    @Throws(RelayException::class)
    fun upload(
        file: File,
        recipientAccountIds: List<String>,
        auth: String,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): Uploaded {
        val total = file.length()
        // A fixed contentLength lets the body be sent with a known length. Each writeTo call
        // reopens the file and starts from byte 0.
        val body = object : RequestBody() {
            override fun contentType() = OCTET
            override fun contentLength() = total
            override fun writeTo(sink: BufferedSink) {
                var sent = 0L
                file.source().use { src ->
                    while (true) {
                        // Reads at most CHUNK bytes into the sink's buffer, and the flush sends
                        // them before the next read, so memory use stays near one chunk. A 600 KiB
                        // file could report 256 KiB, 512 KiB, then 600 KiB.
                        val read = src.read(sink.buffer, CHUNK)
                        if (read == -1L) break
                        sink.flush()
                        sent += read
                        onProgress(sent, total)
                    }
                }
            }
        }
        val req = Request.Builder()
            .url("$base/v1/blobs")
            .post(body)
            .header("X-Aegis-Auth", auth)
        // An empty list sends no recipients header at all, not an empty one.
        if (recipientAccountIds.isNotEmpty()) {
            req.header("X-Aegis-Blob-Recipients", recipientAccountIds.joinToString(","))
        }
        http.newCall(req.build()).execute().use { resp ->
            val respBody = resp.body?.string().orEmpty()
            if (resp.code != 201) throw RelayException("blob-upload", resp.code, respBody)
            val o = gson.fromJson(respBody, JsonObject::class.java)
            return Uploaded(
                blobId = o["blobId"].asString,
                size = o["size"].asLong,
                expiresAt = o["expiresAt"]?.asString ?: "",
            )
        }
    }

    /** Total byte size via HEAD, or -1 if unknown. */
    @Throws(IOException::class)
    fun size(blobId: String, auth: String): Long {
        val req = Request.Builder()
            .url("$base/v1/blobs/$blobId")
            .head()
            .header("X-Aegis-Auth", auth)
            .build()
        http.newCall(req).execute().use { resp ->
            if (resp.code != 200) throw RelayException("blob-head", resp.code, "")
            // Returns -1 when Content-Length is absent or not a number. download then skips its
            // completeness checks.
            return resp.header("Content-Length")?.toLongOrNull() ?: -1L
        }
    }

    /**
     * Downloads into [target], resuming from its current length via an
     * HTTP `Range` request. Returns the final byte count. Progress is
     * reported against the total from HEAD (or the received bytes when
     * unknown).
     */
    fun download(
        blobId: String,
        auth: String,
        target: File,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): Long {
        target.parentFile?.mkdirs()
        var resumeAt = if (target.exists()) target.length() else 0L
        val total = size(blobId, auth)

        // Already complete.
        if (total >= 0 && resumeAt == total) {
            onProgress(total, total)
            return total
        }
        // Stale partial bigger than the blob -> start over.
        if (total >= 0 && resumeAt > total) {
            target.delete()
        }
        // Read again because the delete above may have removed the file.
        resumeAt = if (target.exists()) target.length() else 0L

        val req = Request.Builder()
            .url("$base/v1/blobs/$blobId")
            .header("X-Aegis-Auth", auth)
        // A fresh download sends no Range, so the relay should answer 200 with the whole blob.
        if (resumeAt > 0) req.header("Range", "bytes=$resumeAt-")

        http.newCall(req.build()).execute().use { resp ->
            if (resp.code != 200 && resp.code != 206) {
                throw RelayException("blob-download", resp.code, resp.body?.string().orEmpty())
            }
            // A 200 reply to a Range request means the relay sent the full blob, so the file is
            // truncated and written from 0. Appending happens only on 206.
            val append = resp.code == 206 && resumeAt > 0
            val stream = resp.body?.byteStream()
                ?: throw RelayException("blob-download", resp.code, "empty body")

            var written = if (append) resumeAt else 0L
            RandomAccessFile(target, "rw").use { raf ->
                if (append) raf.seek(written) else { raf.setLength(0); raf.seek(0) }
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = stream.read(buf)
                    if (n <= 0) break
                    raf.write(buf, 0, n)
                    written += n
                    // When the total is 0 or unknown, progress is reported as written/written.
                    onProgress(written, if (total > 0) total else written)
                }
            }
            // Counts the resumed offset plus the received bytes: resuming at 400 and receiving 600
            // returns 1000.
            return written
        }
    }

    @Throws(IOException::class)
    fun delete(blobId: String, auth: String) {
        val req = Request.Builder()
            .url("$base/v1/blobs/$blobId")
            .delete()
            .header("X-Aegis-Auth", auth)
            .build()
        http.newCall(req).execute().use { resp ->
            if (resp.code != 204 && resp.code != 404) {
                throw RelayException("blob-delete", resp.code, "")
            }
        }
    }

    private companion object {
        val OCTET = "application/octet-stream".toMediaType()
        /**
         * Upload read size of 256 KiB. Downloads use their own 64 KiB buffer.
         */
        const val CHUNK = 256 * 1024L
    }
}
