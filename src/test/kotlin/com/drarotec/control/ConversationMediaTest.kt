/*
 * Tests attachments in a conversation with a befriended peer, bob, whom setUp registers before
 * each test along with me. A photo goes out through the attach sheet and the picker's result, must
 * show a transfer on at least one full list redraw, and reaches bob byte for byte; an incoming
 * photo downloads on tap, opens the viewer and replaces its thumbnail in the bubble. A view-once
 * photo opens in its own screen, is marked opened on both sides and a second start finishes at
 * once. A voice note is recorded with bytes the test supplies, sent with a 48-sample waveform,
 * downloaded by bob and played.
 */
package com.drarotec.control

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.media.MediaFiles
import com.drarotec.control.ui.ConversationActivity
import com.drarotec.control.ui.MediaViewerActivity
import com.drarotec.control.ui.MessageAdapter
import com.drarotec.control.ui.MessageAdapter.Item
import com.drarotec.control.ui.ViewOnceActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random

/** Attachments in the conversation: photos with progress, view-once photos, voice notes. */
@RunWith(RobolectricTestRunner::class)
class ConversationMediaTest {
    private lateinit var me: Messenger
    private lateinit var bob: Peer

    @Before fun setUp() { TestEnv.setUp(); me = TestEnv.registerMe(); bob = convContact(me) }

    /** A real PNG of noise, big enough for several progress steps. */
    private fun png(name: String): File = File(TestEnv.app.cacheDir, name).also { f ->
        val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // Random pixels keep PNG compression from shrinking the 300 by 300 image, so the file
        // stays large.
        for (x in 0 until 300) for (y in 0 until 300) img.setRGB(x, y, Random.nextInt())
        ImageIO.write(img, "png", f)
    }

    /** Records whether any redraw of the list showed a transfer in progress. */
    private fun ConversationActivity.watchProgress(): () -> Boolean {
        // Set by the observer below and read and cleared by the returned function.
        var seen = false
        val adapter = findViewById<RecyclerView>(R.id.message_list)!!.adapter as MessageAdapter
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only onChanged is overridden, so the check runs on whole-list change notifications;
            // each one scans the current snapshot for a bubble carrying a transfer.
            override fun onChanged() { seen = seen || adapter.snapshot().any { it is Item.Bubble && it.transfer != null } }
        })
        // Returns the flag and resets it, so each call reports only redraws since the previous
        // call; progress() is called once per transfer.
        return { seen.also { seen = false } }
    }

    @Test fun photoGoesOutWithProgressAndBobDownloadsItAndAnIncomingOneOpensInTheViewer() {
        val a = convOpen(bob)
        val progress = a.watchProgress()
        val photo = png("urlaub.png")
        // Attach → photo: the sheet shows the relay's size limit, the picker answers with the file.
        a.findViewById<View>(R.id.attach)!!.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The hint with the relay's size limit appears once loaded, so the test waits before
        // picking a tile.
        TestEnv.waitFor { sheet.findViewById<View>(R.id.attach_hint).visibility == View.VISIBLE }
        sheet.findViewById<View>(R.id.tile_photo).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        // The same launch is recorded both as a plain start and as a start for result; the plain
        // record carries the GET_CONTENT action.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivity.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // id > 0 waits until the message row is stored, not only shown.
        val sent = a.convBubble { it.msg.outgoing && it.msg.mediaKind == "IMAGE" && it.msg.id > 0 }
        assertTrue(progress())
        // Bob gets the same bytes (the download checks the digest).
        val row = bob.convSees(me, sent.msg.uid)
        // The bytes bob downloads must equal the original file.
        assertArrayEquals(photo.readBytes(), bob.run { it.downloadAttachment(row) }.readBytes())
        // A long press on the picture opens the message actions.
        a.convHolder(sent).itemView.findViewById<View>(R.id.media_box).performLongClick()
        // A dialog other than the attach sheet must now be showing.
        assertTrue(ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        // Bob's photo: a tap downloads it with progress and opens the viewer; the bubble then
        // shows the photo itself instead of the small preview it carried.
        bob.run { it.sendMedia(me.username, photo, "image/png", "bild.png", "IMAGE", thumb = MediaFiles.thumbnail(photo, "image/png")) }
        me.convReceive(bob)
        val inc = a.convBubble { !it.msg.outgoing && it.attachment != null }
        a.convHolder(inc).itemView.findViewById<View>(R.id.media_box).performClick()
        // The viewer's launch marks the download as finished.
        TestEnv.waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertTrue(progress())
        fun shown() = a.convHolder(inc).itemView.findViewById<ImageView>(R.id.media_image).drawable as? BitmapDrawable
        // A bitmap 300 wide is the full photo, not the smaller preview.
        TestEnv.waitFor { shown()?.bitmap?.width == 300 }
        val view = shadowOf(a).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, view.component?.className)
        // The viewer gets the path of the downloaded file, whose bytes must match the sent ones.
        assertArrayEquals(photo.readBytes(), File(view.getStringExtra("path")!!).readBytes())
        assertTrue(!Robolectric.buildActivity(MediaViewerActivity::class.java, view).setup().get().isFinishing)
    }

    @Test fun viewOncePhotoOpensOnceAndBobLearnsIt() {
        // The returned uid identifies the message on both sides.
        val uid = bob.run { it.sendMedia(me.username, png("einmal.png"), "image/png", "einmal.png", "IMAGE", viewOnce = true) }
        val a = convOpen(bob)
        // With auto-decrypt on and no biometric requirement, the bubble is waited for until it is
        // unsealed.
        val b = a.convBubble { it.msg.viewOnce && !it.sealed }
        a.convHolder(b).bubble.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ViewOnceActivity::class.java.name, next.component?.className)
        val v = Robolectric.buildActivity(ViewOnceActivity::class.java, next).setup()
        // My copy is marked opened first; bob's follows only after he receives the notice.
        TestEnv.waitFor { me.messageByUid(bob.handle, uid)!!.opened }
        TestEnv.waitFor { bob.run { p -> p.receiveOnce(); p.messageByUid(me.username, uid)!!.opened } }
        // The first viewer is torn down before a second one starts from the same intent.
        v.pause().stop().destroy()
        // A second start only tells that it was opened.
        assertTrue(Robolectric.buildActivity(ViewOnceActivity::class.java, next).setup().get().isFinishing)
    }

    @Test fun voiceNoteIsRecordedSentAndPlays() {
        // Recording needs the microphone permission.
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = convOpen(bob)
        val media = File(TestEnv.app.filesDir, "media")
        // The names present before recording let the recorder's new directory be found afterwards.
        val before = media.list().orEmpty().toSet()
        a.findViewById<View>(R.id.mic)!!.performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.recording_bar)!!.visibility)
        // The host's microphone: Robolectric's MediaRecorder writes nothing, so the encoded
        // audio is put where the recorder was told to write it.
        val dir = media.listFiles()!!.single { it.name !in before }
        // 4096 random bytes under the expected file name are what gets sent and later compared.
        val audio = Random.nextBytes(4096).also { File(dir, "sprachnachricht.m4a").writeBytes(it) }
        Thread.sleep(800)
        a.findViewById<View>(R.id.send)!!.performClick()
        val sent = a.convBubble { it.msg.outgoing && it.msg.mediaKind == "VOICE" && it.msg.id > 0 && it.attachment != null }
        assertEquals(48, sent.attachment!!.waveform!!.size)
        val row = bob.convSees(me, sent.msg.uid)
        assertArrayEquals(audio, bob.run { it.downloadAttachment(row) }.readBytes())
        // Playing it: the host's media player knows the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sent.localFile!!.absolutePath), ShadowMediaPlayer.MediaInfo(1500, 0))
        a.convHolder(sent).itemView.findViewById<View>(R.id.voice_play).performClick()
        val adapter = a.findViewById<RecyclerView>(R.id.message_list)!!.adapter as MessageAdapter
        // The adapter records the uid of the playing note; it must become the sent one.
        TestEnv.waitFor { adapter.playingUid == sent.msg.uid }
    }
}
