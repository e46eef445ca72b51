/*
 * Builds an invite screen entirely in code and fills it with a link from the messenger, shown as a
 * QR image, as selectable text and through copy and share buttons. onCreate builds the view tree,
 * sets the name line and then calls load. load fetches the link on the IO dispatcher, renders the
 * QR bitmap on the Default dispatcher, and updates the views only after both steps succeed.
 * inviteUri holds the last link that was encoded, and copy and share use that value. onResume and
 * onPause raise the window brightness and then hand it back.
 */
package com.drarotec.control.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.drarotec.control.R
import com.drarotec.control.messaging.Messenger
import com.google.android.material.appbar.MaterialToolbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Invite display: shows the link from [Messenger.inviteUri] as a QR
 * (ZXing) plus copy/share fallbacks. While in the foreground the window
 * uses full screen brightness so the QR can be scanned from the screen,
 * then restores it on pause.
 */
class InviteActivity : AppCompatActivity() {

    /**
     * These views are assigned in onCreate before load first runs, because load and the click
     * handlers write to them.
     */
    private lateinit var qr: ImageView
    private lateinit var status: TextView
    private lateinit var who: TextView
    private lateinit var linkText: TextView
    private lateinit var qrCard: LinearLayout

    // What was actually encoded on the QR/link.
    private var inviteUri: String? = null
    /**
     * This is true from the start of load until its finally block runs, so a second tap on either
     * new-code control during a fetch is dropped rather than queued.
     */
    private var loading = false

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // With no messenger the activity closes, and the return leaves onCreate before any view is
        // built or any lateinit field is read.
        val messenger = Messenger.get(this) ?: run { finish(); return }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        root.addView(
            MaterialToolbar(this).apply {
                title = getString(R.string.invite_title)
                setTitleTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(VIOLET)
                setNavigationOnClickListener { finish() }
                // This toolbar item and the button added further down both call load with forceNew
                // set to true.
                menu.add(getString(R.string.invite_new_code)).setOnMenuItemClickListener {
                    load(forceNew = true)
                    true
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT),
        )

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(20), dp(20), dp(24))
        }

        body.addView(text(getString(R.string.invite_explain), 14f, false).apply {
            gravity = Gravity.CENTER
        })

        // The card stays hidden until the first bitmap is ready, and load hides it again when a
        // fetch or encode fails.
        qrCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Always white: a dark-theme QR is unscannable.
            setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(dp(16), dp(16), dp(16), dp(16))
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        qr = ImageView(this).apply {
            contentDescription = getString(R.string.invite_qr_desc)
            adjustViewBounds = true
        }
        // Render at full card size.
        qrCard.addView(qr,
            LinearLayout.LayoutParams(dp(QR_DP), dp(QR_DP)))
        // The ImageView is QR_DP square in dp, which is the same size encode renders at, so the
        // bitmap is not scaled; at density 2.0 both are 520 px.
        body.addView(qrCard, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(16) })

        who = text("", 18f, true).apply { gravity = Gravity.CENTER }
        body.addView(who, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(16) })

        status = text(getString(R.string.invite_loading), 14f, false).apply {
            gravity = Gravity.CENTER
        }
        body.addView(status, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) })

        linkText = text("", 12f, false).apply {
            gravity = Gravity.CENTER
            setTextIsSelectable(true)
            alpha = 0.8f
        }
        body.addView(linkText, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(12) })

        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        actions.addView(button(getString(R.string.action_copy)) { copyLink() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) })
        actions.addView(button(getString(R.string.action_share)) { shareLink() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        body.addView(actions, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(14) })

        body.addView(button(getString(R.string.invite_new_code)) { load(true) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        // A height of 0 with weight 1 makes the scroll view fill the space under the toolbar, and
        // it scrolls the body when the body is taller than that space.
        root.addView(androidx.core.widget.NestedScrollView(this).apply { addView(body) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)

        // This line is set once here, and load never changes it.
        who.text = getString(R.string.invite_who, messenger.displayName, messenger.username)
        load(forceNew = false)
    }

    override fun onResume() {
        super.onResume()
        // Full screen brightness while in the foreground; restored in onPause.
        with(window) {
            val a = attributes
            a.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            // The brightness change takes effect only when the attributes are written back to the
            // window.
            attributes = a
        }
    }

    override fun onPause() {
        super.onPause()
        with(window) {
            val a = attributes
            // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system or user setting.
            a.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            attributes = a
        }
    }

    private fun load(forceNew: Boolean) {
        if (loading) return
        loading = true
        status.text = getString(R.string.invite_loading)
        val messenger = Messenger.get(this) ?: run { finish(); return }
        // The coroutine is tied to the activity lifecycle, and each withContext call returns to
        // the main thread, so the view updates below run on the UI thread.
        lifecycleScope.launch {
            try {
                val uri = withContext(Dispatchers.IO) { messenger.inviteUri(forceNew) }
                val bitmap = withContext(Dispatchers.Default) { encode(uri) }
                // Remember the exact encoded payload.
                inviteUri = uri
                Log.i(TAG, "invite QR payload ready (${uri.length} chars)")
                qr.setImageBitmap(bitmap)
                qrCard.visibility = View.VISIBLE
                linkText.text = uri
                status.text = getString(R.string.invite_ready)
            } catch (e: Exception) {
                qrCard.visibility = View.GONE
                status.text = UiError.message(this@InviteActivity, UiError.Where.INVITE_MINT, e)
            } finally {
                // Clearing the flag on success and on failure lets the next tap start a new load.
                loading = false
            }
        }
    }

    private fun encode(uri: String): Bitmap {
        // Render directly at the on-screen size.
        val px = dp(QR_DP)
        // A margin of 1 leaves a one-module quiet zone, and the white card padding adds more white
        // around it. UTF-8 is declared so that non-ASCII characters in the link encode
        // predictably.
        val hints = mapOf(
            EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        return BarcodeEncoder().encodeBitmap(uri, BarcodeFormat.QR_CODE, px, px, hints)
    }

    private fun copyLink() {
        // This does nothing until a link has been loaded.
        val uri = inviteUri ?: return
        val cm = getSystemService(
            android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.invite_title), uri))
        Toast.makeText(this, getString(R.string.invite_copied), Toast.LENGTH_SHORT).show()
    }

    private fun shareLink() {
        val uri = inviteUri ?: return
        // The link is shared as plain text, and the chooser lets the user pick the receiving app.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, uri)
        }
        try {
            startActivity(Intent.createChooser(send, getString(R.string.action_share)))
        } catch (e: Exception) {
            Toast.makeText(this,
                UiError.message(this, UiError.Where.GENERIC, e), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * This multiplies by the screen density and truncates toward zero; 20 dp at density 2.75 gives
     * 55 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun text(t: String, sizeSp: Float, bold: Boolean) =
        TextView(this).apply {
            text = t
            textSize = sizeSp
            // Passing the current typeface keeps the font family and changes only the style.
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun button(t: String, onClick: () -> Unit) =
        Button(this).apply {
            text = t
            setBackgroundColor(VIOLET)
            setTextColor(0xFFFFFFFF.toInt())
            setOnClickListener { onClick() }
        }

    companion object {
        /**
         * This color is shared by the toolbar background and every button built by button().
         */
        private const val VIOLET = 0xFF6D28D9.toInt()
        private const val TAG = "AegisUX"
        // On-screen QR size in dp.
        private const val QR_DP = 260
    }
}
