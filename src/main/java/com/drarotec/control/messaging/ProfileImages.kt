package com.drarotec.control.messaging

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * Shrinks a picked profile image to a small square JPEG, aiming for
 * ≤[TARGET_BYTES]. Either a center-square crop or an optional crop
 * rectangle chosen by the user is used; the original image is never
 * returned.
 */
object ProfileImages {
    private const val TAG = "AegisUX"
    const val EDGE = 512
    const val WORK_EDGE = 1280
    const val TARGET_BYTES = 80 * 1024

    /**
     * The user's crop: a rectangle in fractions of the pixel buffer after
     * EXIF correction and [rotation] have been applied.
     */
    data class Crop(val rect: RectF, val rotation: Int)

    /**
     * Decode at ([EDGE], or [WORK_EDGE] when a crop is given), correct
     * orientation, apply the user's rotation, then center-square (or
     * crop-rect) crop and step size/quality down until the JPEG is
     * ≤[TARGET_BYTES]. Null if the image can't be decoded or the last
     * attempt is still above the hard cap.
     */
    fun encode(ctx: Context, uri: Uri, crop: Crop? = null): ByteArray? {
        /**
         * With a crop, decoding at the larger working size keeps the chosen rectangle sharp enough
         * to fill EDGE.
         */
        val decoded = decodeScaled(
            ctx, uri,
            minShortEdge = if (crop == null) EDGE else WORK_EDGE,
        ) ?: return null
        val oriented = applyExif(ctx, uri, decoded)
        /**
         * Multiples of 360 skip the extra bitmap copy.
         */
        val rotated = crop
            ?.takeIf { it.rotation % 360 != 0 }
            ?.let { rotate(oriented, it.rotation) }
            ?: oriented
        return try {
            compress(rotated, crop?.rect)
        } finally {
            // Each stage may return its input unchanged, so identity checks free every distinct
            // buffer exactly once after compress has finished with it.
            if (rotated !== oriented) rotated.recycle()
            if (oriented !== decoded) oriented.recycle()
            decoded.recycle()
        }
    }

    /** Orientation-corrected working-size buffer for the crop screen. */
    fun decodeForCrop(ctx: Context, uri: Uri): Bitmap? {
        val decoded = decodeScaled(ctx, uri, minShortEdge = WORK_EDGE) ?: return null
        val oriented = applyExif(ctx, uri, decoded)
        // The decode is freed only when EXIF produced a separate rotated copy.
        if (oriented !== decoded) decoded.recycle()
        return oriented
    }

    private fun rotate(bmp: Bitmap, degrees: Int): Bitmap {
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }

    /** Power-of-two subsample so the short edge stays ≥ [minShortEdge]. */
    private fun decodeScaled(ctx: Context, uri: Uri, minShortEdge: Int = EDGE): Bitmap? =
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            var sample = 1
            val short = minOf(bounds.outWidth, bounds.outHeight)
            // The short edge halves while it stays at or above minShortEdge. For example, 4000 px
            // with 512 gives sample 4 and a 1000 px short edge. If the bounds pass failed, the
            // edge is 0 or negative, so sample stays 1.
            while (short / (sample * 2) >= minShortEdge) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
        } catch (e: Exception) {
            Log.w(TAG, "avatar decode failed", e)
            null
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "avatar decode out of memory", e)
            null
        }

    /**
     * Rotate per EXIF orientation, read from a fresh stream.
     * Best-effort: any failure leaves the image unrotated.
     */
    private fun applyExif(ctx: Context, uri: Uri, bmp: Bitmap): Bitmap {
        val degrees = try {
            val orientation = ctx.contentResolver.openInputStream(uri)?.use { stream ->
                ExifInterface(stream)
                    .getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL,
                    )
            } ?: return bmp
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (e: Exception) {
            return bmp
        }
        // Returning the same instance tells callers no rotated copy needs recycling.
        if (degrees == 0f) return bmp
        return try {
            val m = Matrix().apply { postRotate(degrees) }
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        } catch (e: Exception) {
            bmp
        }
    }

    /**
     * Center-square crop, or — when a crop rectangle is supplied — that
     * rectangle clamped to the buffer and squared to the smaller side,
     * then scaled to [edge].
     */
    private fun square(bmp: Bitmap, edge: Int, fractions: RectF? = null): Bitmap {
        val side: Int
        val x: Int
        val y: Int
        if (fractions == null) {
            side = minOf(bmp.width, bmp.height)
            x = (bmp.width - side) / 2
            y = (bmp.height - side) / 2
        } else {
            // The side is at least 1 so createBitmap never gets a zero size from a degenerate
            // rectangle. It never exceeds either dimension, so the coerceIn ranges below stay
            // valid.
            side = maxOf(1, minOf(
                (fractions.width() * bmp.width).toInt(),
                (fractions.height() * bmp.height).toInt(),
                bmp.width, bmp.height,
            ))
            x = (fractions.left * bmp.width).toInt().coerceIn(0, bmp.width - side)
            y = (fractions.top * bmp.height).toInt().coerceIn(0, bmp.height - side)
        }
        val cropped = Bitmap.createBitmap(bmp, x, y, side, side)
        if (side == edge) return cropped
        val scaled = Bitmap.createScaledBitmap(cropped, edge, edge, true)
        // The unscaled crop is freed once scaled, unless it is the source bitmap.
        if (cropped !== bmp) cropped.recycle()
        return scaled
    }

    private fun jpeg(bmp: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.toByteArray()
        }

    private fun compress(bmp: Bitmap, fractions: RectF? = null): ByteArray? {
        // For each edge size, step quality down until the JPEG fits
        // TARGET_BYTES. If nothing fits, the last attempt is kept only
        // while it stays within the 200 KB hard cap.
        val qualitySteps = intArrayOf(82, 74, 66, 58, 50, 42)
        val sizeSteps = intArrayOf(EDGE, 384, 256)
        var last: ByteArray? = null
        sizeSteps.forEach { size ->
            val sq = square(bmp, size, fractions)
            try {
                qualitySteps.forEach { q ->
                    val data = jpeg(sq, q)
                    // The last attempt is always the smallest: 256 px at quality 42.
                    last = data
                    if (data.size <= TARGET_BYTES) {
                        Log.i(TAG, "avatar encoded: ${data.size} B (${size}px, q$q)")
                        return data
                    }
                }
            } finally {
                // When the crop already equals the target edge, square returns the crop without
                // scaling, and that may be the source itself. Recycling it here would free
                // encode's buffer early.
                if (sq !== bmp) sq.recycle()
            }
        }
        // 200 KB is a looser cap than TARGET_BYTES; anything bigger yields null.
        val huge = last?.takeIf { it.size <= Messenger.AVATAR_MAX_BYTES }
        if (huge == null) Log.w(TAG, "avatar still above the hard cap — refused")
        return huge
    }
}
