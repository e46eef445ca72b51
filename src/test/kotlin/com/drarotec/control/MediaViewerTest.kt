/*
 * Robolectric test of the media viewer, opened with a "path" extra. A real JPEG in filesDir must
 * load into the ZoomImageView with the file name as title, and FLAG_SECURE must follow
 * settings.blockScreenshots. A path to a missing file must finish the activity.
 */
package com.drarotec.control

import android.content.Intent
import android.graphics.Bitmap
import android.view.WindowManager
import android.widget.TextView
import com.drarotec.control.ui.MediaViewerActivity
import com.drarotec.control.ui.ZoomImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaViewerTest {
    @Before fun setUp() = TestEnv.setUp()

    /**
     * setup() runs the activity through create, start and resume, so the returned viewer has
     * already handled the path.
     */
    private fun open(path: String) = Robolectric.buildActivity(MediaViewerActivity::class.java,
        Intent(TestEnv.app, MediaViewerActivity::class.java).putExtra("path", path)).setup().get()

    /**
     * Kotlin's infix `and` binds tighter than `!=`, so this reads as (flags and FLAG_SECURE) != 0.
     */
    private fun MediaViewerActivity.secure() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test fun opensAnImageFileAndHonoursBlockScreenshots() {
        val file = File(TestEnv.app.filesDir, "foto.jpg").apply {
            // A blank 300×200 bitmap compressed at quality 90 is enough for a decodable JPEG file.
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        val viewer = open(file.path)
        assertNotNull(viewer.findViewById<ZoomImageView>(R.id.photo)!!.drawable)
        assertEquals("foto.jpg", viewer.findViewById<TextView>(R.id.title)!!.text.toString())
        assertTrue(!viewer.isFinishing && !viewer.secure())

        // The setting is changed, then a new viewer is opened to observe it.
        TestEnv.app.settings.blockScreenshots = true
        assertTrue(open(file.path).secure())
        // A missing file closes the viewer.
        assertTrue(open(File(TestEnv.app.filesDir, "fehlt.jpg").path).isFinishing)
    }
}
