package com.drarotec.control.messaging.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale

/**
 * Where media lives on disk and the small helpers around it.
 *
 *  - files/media/<uid>/      sent and downloaded attachments, voice notes
 *  - cache/viewonce/<uid>    a view-once photo while it is shown
 *  - cache/stage/, cache/dl/ encrypted blobs on their way up or down
 *
 * Everything belonging to a message uid is removed with [purge]; files are overwritten before
 * they are deleted ([shred]).
 */
object MediaFiles {

    /** A file picked for sending, copied into the message's media folder. */
    data class Picked(val file: File, val mime: String, val displayName: String)

    private const val THUMB_EDGE = 160
    private const val NAME_MAX = 120

    fun mediaDir(ctx: Context, uid: String): File =
        File(File(ctx.filesDir, "media"), safeUid(uid)).apply { mkdirs() }

    fun viewOnceFile(ctx: Context, uid: String): File =
        File(File(ctx.cacheDir, "viewonce").apply { mkdirs() }, safeUid(uid))

    /** The encrypted copy of an upload; deleted by the caller. */
    fun stageFile(ctx: Context, uid: String): File =
        File(File(ctx.cacheDir, "stage").apply { mkdirs() }, safeUid(uid) + ".enc")

    /** The encrypted download; kept between attempts so a download can resume. */
    fun downloadFile(ctx: Context, uid: String): File =
        File(File(ctx.cacheDir, "dl").apply { mkdirs() }, safeUid(uid) + ".part")

    /** Remove every local file of message [uid]. */
    fun purge(ctx: Context, uid: String) {
        if (uid.isEmpty()) return
        File(File(ctx.filesDir, "media"), safeUid(uid)).takeIf { it.isDirectory }?.let { dir ->
            dir.walkBottomUp().forEach { if (it.isFile) shred(it) else it.delete() }
        }
        shred(viewOnceFile(ctx, uid))
        shred(stageFile(ctx, uid))
        shred(downloadFile(ctx, uid))
    }

    /** Overwrite [file] with zeros, then delete it. A null or missing file is ignored. */
    fun shred(file: File?) {
        if (file == null || !file.isFile) return
        try {
            RandomAccessFile(file, "rw").use { raf ->
                val zeros = ByteArray(64 * 1024)
                var left = raf.length()
                raf.seek(0)
                while (left > 0) {
                    val n = minOf(left, zeros.size.toLong()).toInt()
                    raf.write(zeros, 0, n)
                    left -= n
                }
                raf.fd.sync()
            }
        } catch (_: IOException) {
        }
        file.delete()
    }

    /**
     * A file name safe to create: no path, no control or reserved characters, at most
     * [NAME_MAX] characters; [fallbackExt] is added when there is no extension.
     */
    fun safeFileName(name: String?, fallbackExt: String): String {
        var n = name.orEmpty().substringAfterLast('/').substringAfterLast('\\')
            .map { if (it.code < 0x20 || it in "\\/:*?\"<>|\u007f") '_' else it }
            .joinToString("").trim().trim('.', ' ')
        if (n.isEmpty()) n = "datei"
        val dot = n.lastIndexOf('.')
        if (dot <= 0) n += fallbackExt
        if (n.length > NAME_MAX) {
            val ext = n.substring(n.lastIndexOf('.')).take(16)
            n = n.take(NAME_MAX - ext.length) + ext
        }
        return n
    }

    /** Decode [file] with its long edge at most [maxEdge], upright; null when it is no image. */
    fun decodeScaled(file: File, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
        val bmp = BitmapFactory.decodeFile(file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = minOf(1f, maxEdge.toFloat() / maxOf(bmp.width, bmp.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(orientation(file).toFloat())
        }
        if (matrix.isIdentity) return bmp
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
    }

    /** Rotation from the EXIF data, in degrees. */
    private fun orientation(file: File): Int = try {
        when (ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (_: Exception) {
        0
    }

    /** "512 B", "1,5 KB", "12 MB" (binary units, German decimal comma). */
    fun humanSize(bytes: Long): String {
        if (bytes < 1024) return "${maxOf(bytes, 0)} B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var v = bytes / 1024.0
        var i = 0
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        val text = if (v < 10) String.format(Locale.GERMANY, "%.1f", v) else Math.round(v).toString()
        return "$text ${units[i]}"
    }

    /** "0:07", "12:34", "1:02:03". */
    fun humanDuration(ms: Long): String {
        val s = maxOf(ms, 0) / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.ROOT, "%d:%02d", m, sec)
    }

    private val KNOWN = mapOf(
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
        "webp" to "image/webp", "heic" to "image/heic", "mp4" to "video/mp4", "m4v" to "video/mp4",
        "3gp" to "video/3gpp", "webm" to "video/webm", "mov" to "video/quicktime", "m4a" to "audio/mp4",
        "aac" to "audio/aac", "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "opus" to "audio/opus",
        "wav" to "audio/wav", "pdf" to "application/pdf", "txt" to "text/plain", "zip" to "application/zip",
    )

    /** The MIME type for a file name, by its extension. */
    fun guessMime(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext.isEmpty()) return "application/octet-stream"
        return KNOWN[ext] ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /** Copy the picked [uri] into message [uid]'s media folder. */
    fun importUri(ctx: Context, uri: Uri, uid: String): Picked {
        val resolver = ctx.contentResolver
        val shown = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment
        val typed = resolver.getType(uri)?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
        val ext = typed?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            ?: KNOWN.entries.firstOrNull { it.value == typed }?.key
        val name = safeFileName(shown, if (ext != null) ".$ext" else ".bin")
        val mime = typed ?: guessMime(name)
        val dest = File(mediaDir(ctx, uid), name)
        val input = resolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
        try {
            input.use { src -> dest.outputStream().use { src.copyTo(it) } }
        } catch (e: IOException) {
            shred(dest)
            throw e
        }
        return Picked(dest, mime, name)
    }

    /** The message media kind for a MIME type. */
    fun kindFor(mime: String): String = when {
        mime.startsWith("image/") -> "IMAGE"
        mime.startsWith("video/") -> "VIDEO"
        else -> "FILE"
    }

    /** A small JPEG preview of an image or video, carried in the message; null for other files. */
    fun thumbnail(file: File, mime: String): ByteArray? = try {
        val bmp = when (kindFor(mime)) {
            "IMAGE" -> decodeScaled(file, THUMB_EDGE)
            "VIDEO" -> retriever(file) { it.getFrameAtTime(0) }?.let { frame ->
                val scale = minOf(1f, THUMB_EDGE.toFloat() / maxOf(frame.width, frame.height))
                Bitmap.createScaledBitmap(frame, maxOf(1, (frame.width * scale).toInt()),
                    maxOf(1, (frame.height * scale).toInt()), true)
            }
            else -> null
        }
        bmp?.let { b ->
            ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 60, it) }.toByteArray()
                .takeIf { it.isNotEmpty() }
        }
    } catch (_: Exception) {
        null
    }

    /** Play length of an audio or video file in ms; 0 when unknown. */
    fun durationMs(file: File): Long =
        retriever(file) { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() } ?: 0L

    private fun <T> retriever(file: File, read: (MediaMetadataRetriever) -> T?): T? {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(file.absolutePath)
            read(r)
        } catch (_: Exception) {
            null
        } finally {
            runCatching { r.release() }
        }
    }

    private fun safeUid(uid: String): String = uid.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "_" }
}
