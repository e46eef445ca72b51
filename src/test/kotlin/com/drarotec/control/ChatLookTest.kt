/*
 * Drives the chat look screens end to end. A global bubble colour is picked, stored in
 * ChatLookStore and summarised on the settings screen. A per-contact override then sets font and
 * size while the colour stays inherited, and the resolved look is checked against the store and
 * against the typeface of a sent message. The contact detail summary counts the own settings and
 * is recomputed on resume after one is reverted. Finally an own background picture is imported,
 * and reset empties the override and deletes that file; each step builds on the state the previous
 * one stored.
 */
package com.drarotec.control

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.drarotec.control.ui.ChatLookActivity
import com.drarotec.control.ui.ContactDetailActivity
import com.drarotec.control.ui.LookLabels
import com.drarotec.control.ui.SettingsActivity
import com.drarotec.control.ui.look.ChatLookStore
import com.drarotec.control.ui.look.ChatLookView
import com.drarotec.control.ui.look.LookBg
import com.drarotec.control.ui.look.LookColor
import com.drarotec.control.ui.look.LookFont
import com.drarotec.control.ui.look.LookScale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatLookTest {
    @Before fun setUp() = TestEnv.setUp()

    /**
     * The !! makes a missing view fail the test at once instead of comparing against null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test fun globalAndPerContactLookAreStoredAndSummarised() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        bob.befriend(me)
        val app = TestEnv.app

        // Global: a bubble colour other than the default.
        val color = LookColor.entries.first { it != LookColor.DEFAULT_OUT }
        val global = Robolectric.buildActivity(ChatLookActivity::class.java, ChatLookActivity.intent(app)).setup().get()
        global.findViewById<View>(R.id.row_bubble_out)!!.performClick()
        // The global sheet has no "as global" row, so the enum index is the row index.
        tuiPickInSheet(LookColor.entries.indexOf(color))
        assertEquals(color, ChatLookStore.global(app).bubbleOut)
        val colorLabel = app.getString(LookLabels.color(color))
        assertEquals(colorLabel, global.window.decorView.text(R.id.value_bubble_out))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(settings.window.decorView.text(R.id.look_summary).contains(colorLabel))

        // Per contact: own font and size (row 0 is "as global"), the colour still inherited.
        val chat = Robolectric.buildActivity(ChatLookActivity::class.java, ChatLookActivity.intent(app, bob.handle)).setup().get()
        // Values unlike the global ones keep an override distinguishable from inheritance.
        val font = LookFont.entries.first { it != ChatLookStore.global(app).font }
        val scale = LookScale.entries.first { it != ChatLookStore.global(app).scale }
        chat.findViewById<View>(R.id.row_font)!!.performClick()
        // Per-contact sheets start with an "as global" row, so enum entry n sits at row n + 1; the
        // first font is row 1.
        tuiPickInSheet(1 + LookFont.entries.indexOf(font))
        chat.findViewById<View>(R.id.row_scale)!!.performClick()
        tuiPickInSheet(1 + LookScale.entries.indexOf(scale))
        // The colour was not overridden here, so its row shows the global label wrapped in the
        // inherit format.
        assertEquals(app.getString(R.string.look_inherit_value, colorLabel), chat.window.decorView.text(R.id.value_bubble_out))
        val resolved = ChatLookStore.resolved(app, bob.handle)
        assertEquals(Triple(color, font, scale), Triple(resolved.bubbleOut, resolved.font, resolved.scale))
        // A null handle resolves to the global look alone.
        assertEquals(ChatLookStore.global(app).font, ChatLookStore.resolved(app, null).font)
        // A message in that chat is drawn in its font.
        me.sendText(bob.handle, "Hallo")
        val conv = convOpen(bob)
        val body = conv.convHolder(conv.convBubble("Hallo")).itemView.findViewById<TextView>(R.id.text)
        assertEquals(ChatLookView.typeface(font), body.typeface)

        val detail = Robolectric.buildActivity(ContactDetailActivity::class.java,
            Intent(app, ContactDetailActivity::class.java).putExtra("other", bob.handle)).setup()
        // Font and size are the two own settings, which selects the plural summary with the count
        // 2.
        assertEquals(app.getString(R.string.look_summary_custom_many, 2), detail.get().window.decorView.text(R.id.look_summary))
        // Back to "as global" for the font: one own setting left, shown on return.
        detail.pause()
        chat.findViewById<View>(R.id.row_font)!!.performClick()
        // Row 0 drops the font override, leaving the size as the only own setting.
        tuiPickInSheet(0)
        detail.resume()
        assertEquals(app.getString(R.string.look_summary_custom_one), detail.get().window.decorView.text(R.id.look_summary))
        assertEquals(ChatLookStore.global(app).font, ChatLookStore.resolved(app, bob.handle).font)

        // An own picture for this chat (the last background option), then "reset" drops it all.
        val png = File(app.cacheDir, "wand.png").apply {
            // use closes the stream, so the 600 by 900 PNG is complete before the picker result
            // points at it.
            outputStream().use { Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        chat.findViewById<View>(R.id.row_background)!!.performClick()
        // After the "as global" row come one row per preset, so 1 + PRESETS.size is the row just
        // past the last preset.
        tuiPickInSheet(1 + LookBg.PRESETS.size)
        val pick = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The import finishes asynchronously; the dim row turning visible is the sign the picture
        // is in place.
        TestEnv.waitFor { chat.findViewById<View>(R.id.dim_row)!!.visibility == View.VISIBLE }
        val own = ChatLookStore.effectiveBackgroundFile(app, bob.handle, ChatLookStore.resolved(app, bob.handle))
        // With an own picture, the effective background is this contact's own file rather than a
        // preset or the global one.
        assertEquals(ChatLookStore.backgroundFile(app, bob.handle), own)
        chat.findViewById<View>(R.id.look_reset)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestEnv.waitFor { ChatLookStore.override(app, bob.handle).isEmpty }
        // Reset deletes the copied picture as well as clearing the stored fields.
        assertTrue(!own!!.exists())
    }
}
