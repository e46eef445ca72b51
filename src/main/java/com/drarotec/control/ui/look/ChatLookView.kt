package com.drarotec.control.ui.look

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import java.io.File

/**
 * Concrete rendering of a [ChatLook] into one thread screen: background (preset/image + dim),
 * bubble/text contrast colours, font, scale.
 */
object ChatLookView {

    /** Dark-mode detection via the configuration UI mode. */
    fun isDark(ctx: Context): Boolean =
        ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /** Base text sizes (sp) at scale 1.0; live text is set to base × [ChatLook.scale]. */
    const val BASE_TEXT_SP = 15.5f
    const val BASE_META_SP = 10.5f
    const val BASE_SECONDARY_SP = 12.5f

    fun typeface(font: LookFont): Typeface = when (font) {
        LookFont.SYSTEM -> Typeface.SANS_SERIF
        LookFont.SERIF -> Typeface.SERIF
        LookFont.MONO -> Typeface.MONOSPACE
    }

    /** All paints and sizes the thread screen needs. */
    fun paint(ctx: Context, look: ChatLook): LookPaint {
        // The theme picks the bubble colour variants, and the text colours are then derived from
        // the actual bubble colour.
        val dark = isDark(ctx)
        val outBg = look.bubbleOut.color(dark)
        val inBg = look.bubbleIn.color(dark)
        return LookPaint(
            bubbleOut = outBg, onOut = Contrast.onColor(outBg), metaOut = Contrast.metaColor(outBg),
            bubbleIn = inBg, onIn = Contrast.onColor(inBg), metaIn = Contrast.metaColor(inBg),
            typeface = typeface(look.font),
            textSp = BASE_TEXT_SP * look.scale.factor,
            metaSp = BASE_META_SP * look.scale.factor,
            secondarySp = BASE_SECONDARY_SP * look.scale.factor,
        )
    }

    /** The preset background: a solid colour, or a vertical gradient (theme-dependent variant). */
    fun presetDrawable(ctx: Context, look: ChatLook): Drawable {
        val dark = isDark(ctx)
        val top = look.background.top(dark)
        val bottom = look.background.bottom(dark)
        // Equal stops need no gradient, so a plain ColorDrawable is used.
        return if (top == bottom) ColorDrawable(top)
        else GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(top, bottom))
    }

    /** Bitmap cache for the background image: decoded again only for a new/changed file
     *  (file identity = path + mtime + size). */
    private var cacheKey: String? = null
    private var cached: Bitmap? = null

    /**
     * The cache fields are shared by every caller, so check-and-replace must not interleave.
     */
    @Synchronized
    private fun decode(file: File): Bitmap? {
        // mtime and size are part of the key, so an image rewritten at the same path is decoded
        // again.
        val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
        // A recycled bitmap is dead — decode a fresh one, do not keep serving it.
        cached?.takeUnless { cacheKey != key || it.isRecycled }?.let { return it }
        // decodeFile can also throw (OOM / corrupt file) — never let that crash the host screen.
        cached = runCatching { BitmapFactory.decodeFile(file.absolutePath) }
            .getOrNull()
            .also { cacheKey = if (it == null) null else key }
        // A failed decode leaves both fields null, so the next call tries again instead of caching
        // the failure.
        return cached
    }

    /** Composes the thread background from [look] and the effective background [file] ([file] is
     *  authoritative: non-null → the image, else the preset; the caller decides the fallback).
     *  [host] carries the preset gradient, [image] the photo, [scrim] the dimming. Unset parts are
     *  actively reset. A failed image decode degrades to the preset. */
    fun applyBackground(host: View, image: ImageView, scrim: View, look: ChatLook, file: File?) {
        val ctx = host.context
        // The preset is always set, so it is what remains visible when no image is shown.
        host.background = presetDrawable(ctx, look)
        // isFile is checked again here because the file may have been deleted since it was looked
        // up; in that case the preset applies.
        val bmp = file?.takeIf { it.isFile }?.let { decode(it) }
        if (bmp == null) {
            // no image OR decode failed → only the preset remains
            image.setImageDrawable(null)
            image.visibility = View.GONE
            scrim.visibility = View.GONE
            return
        }
        image.setImageBitmap(bmp)
        image.visibility = View.VISIBLE
        // The dim percentage depends on the theme and applies only over an image.
        val dim = look.effectiveDim(isDark(ctx))
        if (dim <= 0) scrim.visibility = View.GONE
        else {
            scrim.visibility = View.VISIBLE
            // For example, dim 20 gives alpha 51, which is 0x33000000.
            scrim.setBackgroundColor(Contrast.withAlpha(0xFF000000.toInt(), dim))
        }
    }
}
