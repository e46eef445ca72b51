package com.drarotec.control.ui.look

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.drarotec.control.messaging.Messenger
import java.io.File
import java.io.FileOutputStream

/**
 * Reads/writes a [ChatLook] (global or one per peer) through the messenger's UI preferences
 * (`setUiPref`), under keys prefixed `look:`.
 */
object ChatLookStore {
    private const val TAG = "AegisUX"

    /**
     * KEYS must list every key here, because clearOverride and resetGlobal only remove what KEYS
     * names. A key left out of it would survive a reset.
     */
    private const val K_BG = "look:bg"
    private const val K_DIM = "look:dim"
    private const val K_OUT = "look:out"
    private const val K_IN = "look:in"
    private const val K_FONT = "look:font"
    private const val K_SCALE = "look:scale"
    private val KEYS = listOf(K_BG, K_DIM, K_OUT, K_IN, K_FONT, K_SCALE)

    /** Per-peer key: base key namespaced by the peer handle. Global: the bare base key. */
    private fun key(base: String, other: String?) = if (other == null) base else "$base@$other"

    /**
     * Blank counts as unset because put() stores "" to remove a key. Without ifBlank, a cleared
     * key would be passed to the parsers as if it were set.
     */
    private fun get(ctx: Context, base: String, other: String?): String? =
        Messenger.get(ctx)?.uiPref(key(base, other))?.ifBlank { null }

    private fun put(ctx: Context, base: String, other: String?, value: String?) {
        // A null value is written as "", which is the stored form of "removed".
        Messenger.get(ctx)?.setUiPref(key(base, other), value ?: "")
    }

    /** The global look (defaults applied, invalid values degrade to defaults via the parsers). */
    fun global(ctx: Context): ChatLook = ChatLook(
        background = LookBg.parse(get(ctx, K_BG, null)),
        dim = get(ctx, K_DIM, null)?.toIntOrNull()?.coerceIn(0, 85) ?: 20,
        bubbleOut = LookColor.parse(get(ctx, K_OUT, null), LookColor.DEFAULT_OUT),
        bubbleIn = LookColor.parse(get(ctx, K_IN, null), LookColor.DEFAULT_IN),
        font = LookFont.parse(get(ctx, K_FONT, null)),
        scale = LookScale.parse(get(ctx, K_SCALE, null)),
    )

    /** Replaces the global look wholesale. */
    fun setGlobal(ctx: Context, look: ChatLook) {
        put(ctx, K_BG, null, look.background.key)
        // Dim is clamped to 0..85 on write as well as on read, so 120 is stored as "85".
        put(ctx, K_DIM, null, look.dim.coerceIn(0, 85).toString())
        put(ctx, K_OUT, null, look.bubbleOut.key)
        put(ctx, K_IN, null, look.bubbleIn.key)
        put(ctx, K_FONT, null, look.font.key)
        put(ctx, K_SCALE, null, look.scale.key)
    }

    /** The STORED override for [other] — only the keys actually set; the rest is null (inherit). */
    fun override(ctx: Context, other: String): LookOverride = LookOverride(
        background = get(ctx, K_BG, other)?.let { LookBg.parse(it) },
        dim = get(ctx, K_DIM, other)?.toIntOrNull()?.coerceIn(0, 85),
        bubbleOut = get(ctx, K_OUT, other)?.let { LookColor.parse(it, LookColor.DEFAULT_OUT) },
        bubbleIn = get(ctx, K_IN, other)?.let { LookColor.parse(it, LookColor.DEFAULT_IN) },
        font = get(ctx, K_FONT, other)?.let { LookFont.parse(it) },
        scale = get(ctx, K_SCALE, other)?.let { LookScale.parse(it) },
    )

    /** Replaces the override for [other] as a unit: unset keys are REMOVED (= inherit again). */
    fun setOverride(ctx: Context, other: String, ov: LookOverride) {
        put(ctx, K_BG, other, ov.background?.key)
        // The per-peer dim is written as given; override() clamps it to 0..85 when it is read
        // back.
        put(ctx, K_DIM, other, ov.dim?.toString())
        put(ctx, K_OUT, other, ov.bubbleOut?.key)
        put(ctx, K_IN, other, ov.bubbleIn?.key)
        put(ctx, K_FONT, other, ov.font?.key)
        put(ctx, K_SCALE, other, ov.scale?.key)
    }

    /** Removes every setting AND the own background file for [other] — the peer follows the global
     *  look again. */
    fun clearOverride(ctx: Context, other: String) {
        KEYS.forEach { put(ctx, it, other, null) }
        backgroundFile(ctx, other).delete()
    }

    /** Resets the global look: clears all global keys AND the global background file. */
    fun resetGlobal(ctx: Context) {
        KEYS.forEach { put(ctx, it, null, null) }
        backgroundFile(ctx, null).delete()
    }

    /** The effectively-resolved look for a thread: the [other]-override applied over the global.
     *  [other] null → the global look as-is. */
    fun resolved(ctx: Context, other: String?): ChatLook {
        val global = global(ctx)
        return if (other == null) global else override(ctx, other).applyTo(global)
    }

    // ---- background image file ---------------------------------------------------------------

    /** max edge after the scale-down. */
    const val MAX_EDGE = 1440
    /** target size; if the scale-down doesn't reach it, the JPEG quality drops in steps on top. */
    const val TARGET_BYTES = 600 * 1024

    /** The directory holding the background-image copies: per peer `c_<safe>.jpg`, global
     *  `global.jpg`. */
    private fun dir(ctx: Context) = File(ctx.filesDir, "chatlook").apply { mkdirs() }

    /** Filesystem-safe form of a peer handle (at most 40 chars, never empty). */
    private fun safe(handle: String) = handle.replace(Regex("[^a-z0-9_.-]"), "_").take(40).ifEmpty { "x" }

    /** The own background-image file for a peer ([other] null = global). */
    fun backgroundFile(ctx: Context, other: String?): File =
        File(dir(ctx), if (other == null) "global.jpg" else "c_${safe(other)}.jpg")

    /** The file that EFFECTIVELY applies for [other] and effective [look]: the peer's own file if the
     *  peer overrides the background with an image, else the global file; null if that file is missing. */
    fun effectiveBackgroundFile(ctx: Context, other: String?, look: ChatLook): File? {
        if (look.background != LookBg.IMAGE) return null
        // Only a peer whose own stored override is IMAGE reads c_<safe>.jpg. A peer that inherits
        // IMAGE from the global look uses global.jpg.
        if (other != null && override(ctx, other).background == LookBg.IMAGE) {
            val own = backgroundFile(ctx, other)
            // A missing own file yields null here; it does not fall back to the global image.
            return own.takeIf { it.isFile }
        }
        val global = backgroundFile(ctx, null)
        return global.takeIf { it.isFile }
    }

    /** Decodes [uri], reduces to [MAX_EDGE], writes JPEG (quality steps down to [TARGET_BYTES]) into
     *  the own background file of [other] (null = global). true = file written. */
    fun saveBackground(ctx: Context, uri: Uri, other: String?): Boolean {
        val bmp = decodeScaled(ctx, uri) ?: return false
        val out = backgroundFile(ctx, other)
        var ok = false
        try {
            // Each pass overwrites the file and stops at the first quality that fits TARGET_BYTES.
            // If none fits, the quality-52 result stays on disk.
            for (quality in QUALITY_STEPS) {
                FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
                ok = true
                if (out.length() <= TARGET_BYTES) break
            }
            Log.i(TAG, "chat background stored: ${out.length()} B (${bmp.width}x${bmp.height})")
            // This is true even when the file is still above TARGET_BYTES; the target only drives
            // the quality steps.
            return ok && out.length() > 0
        } catch (e: Exception) {
            Log.w(TAG, "chat background could not be stored", e)
            // The first FileOutputStream already truncated any previous image, so a failure leaves
            // no background file for this peer.
            out.delete()
            return false
        } finally {
            // The bitmap is recycled on every path; the JPEG file is the only copy that is kept.
            bmp.recycle()
        }
    }

    /**
     * The steps must be descending, because the loop keeps the first one that fits the target.
     */
    private val QUALITY_STEPS = intArrayOf(85, 76, 68, 60, 52)

    private fun decodeScaled(ctx: Context, uri: Uri): Bitmap? {
        return try {
            // bounds only → inSampleSize (memory guard for large photos)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only outWidth/outHeight are filled. The stream is used
            // up, so the real decode opens the uri again.
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val largest = maxOf(bounds.outWidth, bounds.outHeight)
            var sample = 1
            // The sample doubles only while the halved edge stays at or above MAX_EDGE, so the
            // decode never goes below MAX_EDGE. For 6000 px the sample is 4, which decodes about
            // 1500 px.
            while (largest / (sample * 2) >= MAX_EDGE) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.RGB_565 // backgrounds need no alpha; half the memory
            }
            val sampled = ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            } ?: return null
            val edge = maxOf(sampled.width, sampled.height)
            if (edge <= MAX_EDGE) return sampled
            // For example, a 1500x1000 decode gives a ratio of 0.96, which produces 1440x960.
            val ratio = MAX_EDGE.toFloat() / edge
            val scaled = Bitmap.createScaledBitmap(
                sampled, (sampled.width * ratio).toInt(), (sampled.height * ratio).toInt(), true,
            )
            // createScaledBitmap may return the same instance when the size does not change, so
            // recycling it would kill the result.
            if (scaled != sampled) sampled.recycle()
            scaled
        } catch (e: Exception) {
            Log.w(TAG, "chat background decode failed", e)
            null
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "chat background decode out of memory", e)
            null
        }
    }
}
