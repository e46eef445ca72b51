package com.drarotec.control.update

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import com.drarotec.control.AppSettings
import com.drarotec.control.BuildConfig
import com.drarotec.control.R
import com.drarotec.control.messaging.transport.PinnedHttp
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Self-hosted updater.
 *
 * - **Check:** one GET of the static `version.json` manifest ([VERSION_URL]) over the certificate-**pinned**
 *   client. A manifest `apkUrl` that the pinned client doesn't accept falls back to [APK_URL].
 * - **Download:** the APK over the pinned download client, resumable (HTTP Range), with live progress.
 * - **Verify:** the manifest `sha256`, then the APK's signing certificate against [RELEASE_CERT_SHA256].
 */
object AppUpdater {

    /** The static `version.json` manifest, fetched over [PinnedHttp.client]. */
    const val VERSION_URL = "https://downloads.example/download/version.json"

    private const val TAG = "AegisUX"

    /** The fixed APK asset; used when the manifest has no acceptable `apkUrl`. */
    const val APK_URL = "https://downloads.example/download/aegis.apk"

    /** Automatic-check throttle (24h). */
    const val CHECK_INTERVAL_MS = 24 * 60 * 60 * 1000L

    private val gson = Gson()

    /**
     * Pinned SHA-256 of the release signing certificate. A downloaded APK that does
     * not present this signature is rejected -- see [verify].
     */
    const val RELEASE_CERT_SHA256 =
        "FE:6B:DA:EA:78:D0:DF:5D:35:53:BE:AF:B8:61:F7:8C:CA:4C:F6:B2:66:86:F4:E8:F0:1B:21:E2:8B:46:40:7F"

    /** Metadata of a deployed release -- parsed from the static `version.json` manifest. */
    data class Release(
        val versionName: String,
        val versionCode: Int,
        val bytes: Long,
        /** Human-readable size. */
        val size: String,
        /** Expected lowercase hex SHA-256 of the APK -- we download, then verify, against this. */
        val sha256: String,
        /** Absolute https URL of the APK asset (accepted by [PinnedHttp.isPinnedUrl], else [APK_URL]). */
        val apkUrl: String,
        /** The release notes for this version, or null when absent or blank. */
        val releaseNotes: String?,
    ) {
        /**
         * True only when the manifest versionCode is above the installed build's. A manifest
         * without versionCode parses as 0, so it never counts as newer.
         */
        val isNewer: Boolean get() = versionCode > BuildConfig.VERSION_CODE
    }

    class UpdateException(val messageRes: Int, cause: Throwable? = null) : IOException("update failed", cause)

    /**
     * Fetch release info from the static [VERSION_URL] manifest (pinned client). The `apkUrl` is
     * constrained to [PinnedHttp.isPinnedUrl], so the manifest can't point the downloader at an arbitrary host.
     */
    fun fetch(ctx: Context): Release {
        /**
         * no-cache asks intermediaries for a fresh manifest rather than a stored copy.
         */
        val request = Request.Builder()
            .url(versionUrl(ctx))
            .header("Cache-Control", "no-cache")
            .build()
        val json = PinnedHttp.client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw UpdateException(R.string.err_update_check)
            resp.body?.string().orEmpty()
        }
        /**
         * Gson returns null for an empty body, so an empty or non-object response also ends as a
         * check error.
         */
        val m = try { gson.fromJson(json, JsonObject::class.java) }
            catch (e: Exception) { throw UpdateException(R.string.err_update_check, e) }
            ?: throw UpdateException(R.string.err_update_check)
        // releaseNotes is optional -- absent/empty degrades to "no notes", never an error.
        val notes = m.get("releaseNotes")?.takeUnless { it.isJsonNull }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        /**
         * Missing fields fall back to defaults instead of failing. A missing sha256 becomes "",
         * which a real file hash never matches in verify.
         */
        return Release(
            versionName = m.get("versionName")?.asString ?: "?",
            versionCode = m.get("versionCode")?.asInt ?: 0,
            bytes = m.get("bytes")?.asLong ?: 0L, size = m.get("size")?.asString ?: "",
            sha256 = (m.get("sha256")?.asString ?: "").lowercase(),
            apkUrl = m.get("apkUrl")?.takeUnless { it.isJsonNull }?.asString?.takeIf { PinnedHttp.isPinnedUrl(it) } ?: APK_URL,
            releaseNotes = notes,
        )
    }

    /** The static `version.json` URL; [ctx] is not used. */
    @Suppress("UNUSED_PARAMETER")
    private fun versionUrl(ctx: Context) = VERSION_URL

    /** Whether the automatic background check is due (none run yet, or the throttle interval has elapsed). */
    fun automaticCheckDue(ctx: Context): Boolean {
        val settings = AppSettings(ctx)
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. If the clock moves back, the difference goes
        // negative and no check is due until it catches up.
        return System.currentTimeMillis() - settings.lastUpdateCheck >= CHECK_INTERVAL_MS
    }

    /** Record that a check ran -- next automatic check is ~[CHECK_INTERVAL_MS] from now. */
    fun markChecked(ctx: Context) { AppSettings(ctx).lastUpdateCheck = System.currentTimeMillis() }

    // --- Download / cache / cleanup ------------------------------------------------------------------

    private fun updateDir(ctx: Context) = File(ctx.filesDir, "updates").apply { mkdirs() }

    /** The cached APK file for a release (named by versionCode so partial/old files are obvious). */
    fun apkFile(ctx: Context, release: Release) = File(updateDir(ctx), "aegis-${release.versionCode}.apk")

    /**
     * Download the APK resumably (HTTP Range) with **live** progress. Returns the downloaded file.
     * [onProgress] is called as bytes arrive, and [cancelled] is polled before each read; cancelling throws
     * [InterruptedException] and keeps the partial for resume. Skips the download if a complete, intact APK
     * is already cached.
     */
    fun download(
        ctx: Context, release: Release,
        onProgress: (bytesRead: Long, total: Long) -> Unit,
        cancelled: () -> Boolean,
    ): File {
        val target = apkFile(ctx, release)
        // Already downloaded AND intact (size + sha256 re-checked) -> reuse it.
        if (target.exists() && target.length() == release.bytes && sha256(target) == release.sha256) {
            // Reports full progress so the caller sees completion even when nothing is downloaded.
            onProgress(release.bytes, release.bytes)
            return target
        }
        val partial = File(target.path + ".part")  // resumable
        var bytesRead = if (partial.exists()) partial.length() else 0L
        if (bytesRead > release.bytes) { partial.delete(); bytesRead = 0L }  // bigger than the release claims -> stale
        // Resume via Range when we already have bytes.
        val req = Request.Builder().url(release.apkUrl).apply {
            if (bytesRead > 0) header("Range", "bytes=$bytesRead-")
        }.build()
        PinnedHttp.download.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw UpdateException(R.string.err_update_download)
            // Append only when the server honoured the Range (206); otherwise restart the .part.
            val resuming = bytesRead > 0 && resp.code == 206
            // A plain 200 after a Range request carries the whole file, so counting restarts and
            // the .part is overwritten rather than appended.
            if (!resuming) bytesRead = 0L
            // Progress tracks the release size when known, else the response length plus what we already have.
            val total = if (release.bytes > 0) release.bytes else (resp.body?.contentLength() ?: -1L) + bytesRead
            val body = resp.body ?: throw UpdateException(R.string.err_update_download)
            body.byteStream().use { input ->
                FileOutputStream(partial, resuming).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    // The first report includes any bytes already resumed, before the first read.
                    onProgress(bytesRead, total)
                    while (true) {
                        // Cancelling is polled before each read. Throwing leaves the .part on
                        // disk, so the next call resumes from its length.
                        if (cancelled()) throw InterruptedException("update download cancelled")
                        n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        bytesRead += n
                        onProgress(bytesRead, total)
                    }
                    out.flush()
                }
            }
        }
        // The size check only applies when the manifest gave a positive size; with bytes = 0 any
        // length is accepted here and left to verify.
        if (partial.length() != release.bytes && release.bytes > 0) {  // truncated / mismatched -> discard
            partial.delete(); throw UpdateException(R.string.err_update_download)
        }
        // The stale target is removed first so the rename never has an existing file in its way.
        if (target.exists()) target.delete()
        if (!partial.renameTo(target)) throw UpdateException(R.string.err_update_download)
        return target
    }

    /**
     * Integrity + authenticity gate: the file's sha256 must match the manifest, and the APK must be signed
     * with the pinned [RELEASE_CERT_SHA256]. A rejected file is deleted.
     */
    fun verify(ctx: Context, file: File, release: Release) {
        val hash = sha256(file)
        // sha256() yields lowercase hex; ignoring case keeps an uppercase manifest hash from
        // failing.
        if (!hash.equals(release.sha256, ignoreCase = true)) {
            Log.w(TAG, "update: sha256 mismatch — expected ${release.sha256}, got $hash")
            file.delete()
            throw UpdateException(R.string.err_update_corrupt)
        }
        val signer = signingFingerprint(ctx, file)
        // An unreadable signature (null) is rejected the same as a wrong one.
        if (signer == null || !signer.equals(RELEASE_CERT_SHA256, ignoreCase = true)) {
            Log.w(TAG, "update: signature mismatch — expected $RELEASE_CERT_SHA256, got $signer")
            file.delete()
            throw UpdateException(R.string.err_update_signature)
        }
        Log.i(TAG, "update: verified ${file.name} (sha256 + signing certificate)")
    }

    /** SHA256 of [file] as a lowercase hex string. */
    fun sha256(file: File): String = file.inputStream().use { sha256(it) }

    private fun sha256(input: java.io.InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) { val n = input.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        // Each byte becomes two hex digits, so 32 digest bytes give 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * SHA256 fingerprint (colon-separated uppercase hex) of the first signing certificate of [file], or null if
     * unreadable. On API 28+ that is taken from the APK contents signers when there are several, else from the
     * signing certificate history.
     */
    private fun signingFingerprint(ctx: Context, file: File): String? = try {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        // Returns null when the file can't be parsed as an APK, which leads to a null fingerprint.
        val info = ctx.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
        val signers: Array<Signature>? = if (info == null) {
            null
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            info.signatures
        } else {
            // With several signers the APK contents signers are used; otherwise the first entry of
            // the certificate history is used.
            info.signingInfo?.let { if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory }
        }
        // An empty signer array yields null, which verify rejects.
        signers?.firstOrNull()?.let { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString(":") { "%02X".format(it) }
        }
    } catch (e: Exception) { Log.w(TAG, "update: could not read the APK signature", e); null }

    /** Delete cached APKs/partials other than [keep] (null = delete all). */
    fun cleanup(ctx: Context, keep: File? = null) {
        // File equality compares paths. keep matches only if built from the same directory, as
        // apkFile does.
        updateDir(ctx).listFiles()?.forEach { if (it != keep) it.delete() }
    }
}
