/*
 * Tests the invite screen under Robolectric. With no account the activity finishes at once; after
 * TestEnv.registerMe it shows a selectable link, a QR image and two buttons. The view-tree helper
 * and the ZXing decoder let the test compare the shown link, the QR content, the clipboard and
 * me.myInviteUri(). Asking for a new code must change only the "t" parameter and redraw the QR to
 * match.
 */
package com.drarotec.control

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.drarotec.control.messaging.InviteLink
import com.drarotec.control.ui.InviteActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** My invite: a relay-minted token in a link, shown as QR, copied, renewed. */
@RunWith(RobolectricTestRunner::class)
class InviteActivityTest {
    @Before fun setUp() = TestEnv.setUp()

    /**
     * Flattens the tree depth-first: the view itself, then each child's subtree in child order. A
     * view that is not a ViewGroup gives a one-element list. Lookups by `first` below therefore
     * depend on this order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun qrText(bmp: Bitmap): String {
        // getPixels with stride = width fills the array row by row, the layout RGBLuminanceSource
        // expects.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // PURE_BARCODE tells ZXing the image holds only an unrotated code with no clutter around
        // it. decode throws if it finds no code, which fails the test.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test fun showsMyInviteLinkAsQrCopiesItAndMintsANewCode() {
        // Without an account the screen closes.
        assertTrue(Robolectric.buildActivity(InviteActivity::class.java).setup().get().isFinishing)

        val me = TestEnv.registerMe()
        val a = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        val views = a.window.decorView.all()
        // The link is the first selectable TextView in tree order.
        val link = views.filterIsInstance<TextView>().first { it.isTextSelectable }
        // The link text is filled in later, so the test polls until it is non-empty before reading
        // it.
        TestEnv.waitFor { link.text.isNotEmpty() }
        val first = link.text.toString()
        val p = InviteLink.parts(first)
        // Apart from the token, the link carries the handle (u), the AIK public key (aik) and the
        // display name (dn).
        assertEquals(listOf(me.username, me.aikPubB64, me.displayName), listOf(p["u"], p["aik"], p["dn"]))
        // `single` throws unless exactly one ImageView holds a bitmap drawable.
        val qr = views.filterIsInstance<ImageView>().single { it.drawable is BitmapDrawable }
        assertEquals(first, qrText((qr.drawable as BitmapDrawable).bitmap))
        // The token is kept until a new code is asked for.
        assertEquals(first, me.myInviteUri())

        // Buttons are found by their visible label, compared with the string resource.
        fun button(res: Int) = views.filterIsInstance<Button>().first { it.text == a.getString(res) }
        button(R.string.action_copy).performClick()
        // The `!!` fails the test if the copy set no clip.
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(first, clip.toString())

        button(R.string.invite_new_code).performClick()
        // The new token arrives asynchronously, so the test waits until the text differs from the
        // first link.
        TestEnv.waitFor { link.text.toString() != first }
        val renewed = InviteLink.parts(link.text.toString())
        assertNotEquals(p["t"], renewed["t"])
        // Removing "t" from both maps checks that every other parameter is unchanged.
        assertEquals(p - "t", renewed - "t")
        // The drawable is read again because the QR image must now carry the renewed link.
        assertEquals(link.text.toString(), qrText((qr.drawable as BitmapDrawable).bitmap))
    }
}
