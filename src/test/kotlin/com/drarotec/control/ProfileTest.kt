/*
 * Robolectric tests of the profile screen, plus the tuiPickInSheet helper that PrivacyTest uses
 * too. The first test goes from a gallery pick to CropActivity and back through shadow activity
 * results. It then saves a name and an over-long status and checks that a befriended Peer receives
 * them with a square avatar. The second test removes the avatar and blanks the name, and the peer
 * sees the handle, no avatar and the old status.
 */
package com.drarotec.control

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.ui.CropActivity
import com.drarotec.control.ui.ProfileActivity
import com.drarotec.control.ui.ZoomImageView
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

/** Taps row [index] of the choice sheet that is showing. */
fun tuiPickInSheet(index: Int) {
    // The sheet is the most recent dialog. Its rows are the children of sheet_rows, so index is a
    // child index.
    val rows = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.sheet_rows)
    rows.getChildAt(index).performClick()
    // The condition is already true; the call is used only for one round of waitFor.
    TestEnv.waitFor { true }
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before fun setUp() = TestEnv.setUp()

    @Test fun savesNameStatusAndCroppedAvatarAndThePeerReceivesThem() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        bob.befriend(me)
        // An 800×500 red PNG: not square, so the square avatar checked later proves the crop took
        // effect.
        val png = File(TestEnv.app.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

        // Gallery pick -> cropper -> its result as the profile screen gets it.
        profile.findViewById<View>(R.id.avatar_change)!!.performClick()
        // Row 0 of the avatar sheet starts the gallery pick, and the next started activity is that
        // request.
        tuiPickInSheet(0)
        val pick = shadowOf(profile).nextStartedActivityForResult
        // Returning the PNG's file URI as the pick result makes the profile screen start
        // CropActivity.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val toCrop = shadowOf(profile).nextStartedActivityForResult
        assertEquals(CropActivity::class.java.name, toCrop.intent.component?.className)
        val crop = Robolectric.buildActivity(CropActivity::class.java, toCrop.intent).setup().get()
        TestEnv.waitFor { crop.findViewById<ZoomImageView>(R.id.crop_view)!!.drawable != null }
        // One rotate before accepting gives a rotation of 90 in the result.
        crop.findViewById<View>(R.id.crop_rotate)!!.performClick()
        crop.findViewById<View>(R.id.crop_accept)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        assertEquals(90, CropActivity.result(shadowOf(crop).resultIntent)!!.second.rotation)
        // The crop result is handed back under the crop request's intent, as the system would
        // route it.
        shadowOf(profile).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).resultIntent)
        // The remove button becomes enabled once an avatar is set; that is the signal the crop was
        // applied.
        TestEnv.waitFor { profile.findViewById<View>(R.id.avatar_remove)!!.isEnabled }

        profile.findViewById<EditText>(R.id.display_input)!!.setText("Anna Neu")
        profile.findViewById<EditText>(R.id.status_input)!!.setText("s".repeat(150))
        // 150 characters are typed, but the field keeps 139, and the counter shows 139 of 139.
        assertEquals("139/139", profile.findViewById<TextView>(R.id.status_counter)!!.text.toString())
        profile.findViewById<View>(R.id.profile_save)!!.performClick()
        // Saving finishes the activity.
        TestEnv.waitFor { profile.isFinishing }
        assertEquals("Anna Neu", me.displayName)
        assertEquals(139, me.statusText.length)

        bob.run { b ->
            TestEnv.waitFor { b.receiveOnce(); b.displayOf(me.username) == "Anna Neu" }
            assertEquals("s".repeat(139), b.statusOf(me.username))
            val av = b.avatarOf(me.username)!!
            val bmp = BitmapFactory.decodeByteArray(av, 0, av.size)
            // Square despite the 800×500 source.
            assertTrue("square avatar", bmp.width == bmp.height && bmp.width > 0)
        }
    }

    @Test fun blankNameFallsBackToTheHandleAndARemovedAvatarIsRemovedAtThePeer() {
        val me = TestEnv.registerMe()
        val bob = Peer("bob")
        bob.befriend(me)
        // A 64×64 JPEG encoded in memory becomes the starting avatar.
        val jpeg = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        me.saveProfile("Anna", "Hallo", jpeg)
        me.broadcastProfile()
        bob.run { b -> TestEnv.waitFor { b.receiveOnce(); b.avatarOf(me.username) != null } }

        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val remove = profile.findViewById<View>(R.id.avatar_remove)!!
        assertTrue(remove.isEnabled)
        remove.performClick()
        // Removing disables the button at once, before saving.
        assertTrue(!remove.isEnabled)
        profile.findViewById<EditText>(R.id.display_input)!!.setText("   ")
        profile.findViewById<View>(R.id.profile_save)!!.performClick()
        TestEnv.waitFor { profile.isFinishing }
        // A name of only spaces is saved as the username.
        assertEquals(me.username, me.displayName)
        bob.run { b ->
            TestEnv.waitFor { b.receiveOnce(); b.avatarOf(me.username) == null }
            assertEquals(me.username, b.displayOf(me.username))
            // The status is left unchanged and still reaches the peer.
            assertEquals("Hallo", b.statusOf(me.username))
        }
    }
}
