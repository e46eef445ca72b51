/*
 * Edits either the global chat look or one chat's override, chosen by the optional EXTRA_OTHER
 * extra. Each settings row opens choose, which lists the field's values and passes the selection
 * to update. update writes through ChatLookStore and then calls render. render keeps no copy of
 * the look. It reads the global look and the override back from the store each time and derives
 * the effective look from them. It then fills the row values, the dim slider and the preview. A
 * custom image is copied by ChatLookStore.saveBackground on the IO dispatcher, and the background
 * switches to the image only after that copy succeeds.
 */
package com.drarotec.control.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.drarotec.control.LockManager
import com.drarotec.control.R
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.ui.look.ChatLook
import com.drarotec.control.ui.look.ChatLookStore
import com.drarotec.control.ui.look.ChatLookView
import com.drarotec.control.ui.look.LookBg
import com.drarotec.control.ui.look.LookColor
import com.drarotec.control.ui.look.LookFont
import com.drarotec.control.ui.look.LookOverride
import com.drarotec.control.ui.look.LookScale
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat-Look bearbeiten: global (ohne Kontakt) oder als Abweichung eines Chats (mit Kontakt).
 * Hintergrund (Vorlage oder eigenes Bild), Abdunkelung, Blasenfarben, Schrift, Größe, Zurücksetzen;
 * jede Änderung wird sofort gespeichert und in der Vorschau gezeigt.
 */
class ChatLookActivity : AppCompatActivity() {

    /** The contact whose chat is edited; null edits the global look. */
    private var other: String? = null

    private lateinit var dimRow: View
    private lateinit var dimLabel: TextView
    private lateinit var dimSlider: Slider

    private val pickImage =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) storeImage(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a Messenger account the activity finishes before any layout is set.
        val me = Messenger.get(this) ?: run { finish(); return }
        other = intent.getStringExtra(EXTRA_OTHER)
        setContentView(R.layout.activity_chat_look)

        // who is null when editing the global look. Title, hint and reset label all branch on
        // that.
        val who = other?.let { me.displayOf(it) }
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = if (who == null) getString(R.string.look_title) else getString(R.string.look_title_chat, who)
            setNavigationOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.scope_hint).text =
            if (who == null) getString(R.string.look_scope_hint_global) else getString(R.string.look_scope_hint_chat, who)

        findViewById<View>(R.id.row_background).setOnClickListener { chooseBackground() }
        findViewById<View>(R.id.row_bubble_out).setOnClickListener {
            // Each row passes the same field twice, as getters for the look and the override, plus
            // the copy setters for both.
            choose(R.string.look_bubble_out, LookColor.entries, LookLabels::color, { it.bubbleOut }, { it.bubbleOut },
                { l, v -> l.copy(bubbleOut = v) }, { o, v -> o.copy(bubbleOut = v) })
        }
        findViewById<View>(R.id.row_bubble_in).setOnClickListener {
            choose(R.string.look_bubble_in, LookColor.entries, LookLabels::color, { it.bubbleIn }, { it.bubbleIn },
                { l, v -> l.copy(bubbleIn = v) }, { o, v -> o.copy(bubbleIn = v) })
        }
        findViewById<View>(R.id.row_font).setOnClickListener {
            choose(R.string.look_font, LookFont.entries, LookLabels::font, { it.font }, { it.font },
                { l, v -> l.copy(font = v) }, { o, v -> o.copy(font = v) })
        }
        findViewById<View>(R.id.row_scale).setOnClickListener {
            choose(R.string.look_scale, LookScale.entries, LookLabels::scale, { it.scale }, { it.scale },
                { l, v -> l.copy(scale = v) }, { o, v -> o.copy(scale = v) })
        }

        dimRow = findViewById(R.id.dim_row)
        dimLabel = findViewById(R.id.dim_label)
        dimSlider = findViewById(R.id.dim_slider)
        // The fromUser check stops render's own slider update from being written back to the
        // store.
        dimSlider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) update({ it.copy(dim = value.toInt()) }, { it.copy(dim = value.toInt()) })
        }

        findViewById<Button>(R.id.look_reset).apply {
            setText(if (other == null) R.string.look_reset else R.string.look_reset_chat)
            setOnClickListener { confirmReset() }
        }
        render()
    }

    private fun global(): ChatLook = ChatLookStore.global(this)

    /**
     * With no contact the override is LookOverride.NONE, so render's row values come straight from
     * the global look.
     */
    private fun override(): LookOverride = other?.let { ChatLookStore.override(this, it) } ?: LookOverride.NONE

    /** Writes the global look via [g], or the chat's override via [o], then redraws. */
    private fun update(g: (ChatLook) -> ChatLook, o: (LookOverride) -> LookOverride) {
        val peer = other
        // Only one of the two transforms is used: g for the global look, o for the chat's
        // override.
        if (peer == null) ChatLookStore.setGlobal(this, g(global()))
        else ChatLookStore.setOverride(this, peer, o(override()))
        render()
    }

    /**
     * One choice sheet for a look field: [fromLook]/[setLook] read and write it in a look,
     * [fromOwn]/[setOwn] in the chat's override. In a chat the first option is "inherit" (null).
     * Options after [values] are [extra] ones, reported to [onExtra] by their index.
     */
    private fun <T : Any> choose(
        @StringRes title: Int,
        values: List<T>,
        label: (T) -> Int,
        fromLook: (ChatLook) -> T,
        fromOwn: (LookOverride) -> T?,
        setLook: (ChatLook, T) -> ChatLook,
        setOwn: (LookOverride, T?) -> LookOverride,
        extra: List<String> = emptyList(),
        onExtra: (Int) -> Unit = {},
    ) {
        // In a chat, index 0 of the sheet is the extra inherit option, so every value index shifts
        // by one.
        val offset = if (other != null) 1 else 0
        val current = if (other != null) fromOwn(override()) else fromLook(global())
        val labels = mutableListOf<CharSequence>()
        if (offset == 1) labels += getString(R.string.look_inherit)
        values.forEach { labels += getString(label(it)) }
        labels += extra
        // A current value outside [values] (the own image) checks the first extra option.
        val checked = if (current == null) 0 else values.indexOf(current).let { if (it < 0) offset + values.size else it + offset }
        ChoiceSheet.showSingleChoice(this, getString(title), labels, checked) { which ->
            val i = which - offset
            when {
                // Clears the override field so the chat follows the global look. In global mode
                // offset is 0 and i cannot be negative.
                i < 0 -> update({ it }, { setOwn(it, null) })
                i < values.size -> update({ setLook(it, values[i]) }, { setOwn(it, values[i]) })
                else -> onExtra(i - values.size)
            }
        }
    }

    private fun chooseBackground() {
        choose(
            R.string.look_background, LookBg.PRESETS, LookLabels::background, { it.background }, { it.background },
            { l, v -> l.copy(background = v) }, { o, v -> o.copy(background = v) },
            extra = listOf(getString(R.string.look_own_image)),
            onExtra = {
                LockManager.suppressNextBackground()
                pickImage.launch(
                    PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        .build()
                )
            },
        )
    }

    /** Copies the picked image as this scope's background file, then switches to it. */
    private fun storeImage(uri: Uri) {
        lifecycleScope.launch {
            // Saves to the global or the chat's background file, depending on other, and reports
            // success as a Boolean.
            val ok = withContext(Dispatchers.IO) { ChatLookStore.saveBackground(this@ChatLookActivity, uri, other) }
            // On failure a toast is shown and the look stays unchanged.
            if (!ok) {
                Toast.makeText(this@ChatLookActivity, R.string.look_image_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            // Switches to the image only after the file was written.
            update({ it.copy(background = LookBg.IMAGE) }, { it.copy(background = LookBg.IMAGE) })
        }
    }

    private fun confirmReset() {
        val peer = other
        MaterialAlertDialogBuilder(this)
            .setTitle(if (peer == null) R.string.look_reset else R.string.look_reset_chat)
            .setMessage(if (peer == null) R.string.look_reset_message else R.string.look_reset_chat_message)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_ok) { _, _ ->
                if (peer == null) ChatLookStore.resetGlobal(this) else ChatLookStore.clearOverride(this, peer)
                Toast.makeText(this, R.string.look_reset_done, Toast.LENGTH_SHORT).show()
                render()
            }
            .show()
    }

    /** Row values (inherited ones marked as such), the dim row and the preview. */
    private fun render() {
        val g = global()
        val ov = override()
        // In a chat the override is applied on top of the global look, so unset fields show global
        // values.
        val look = if (other == null) g else ov.applyTo(g)
        // In a chat, a null own value shows the inherited value marked as inherited. Otherwise the
        // own value is shown, or the global one in global mode.
        fun <T> value(id: Int, own: T?, inherited: T, label: (T) -> Int) {
            findViewById<TextView>(id).text =
                if (other != null && own == null) getString(R.string.look_inherit_value, getString(label(inherited)))
                else getString(label(own ?: inherited))
        }
        value(R.id.value_background, ov.background, g.background) { LookLabels.background(it) }
        value(R.id.value_bubble_out, ov.bubbleOut, g.bubbleOut) { LookLabels.color(it) }
        value(R.id.value_bubble_in, ov.bubbleIn, g.bubbleIn) { LookLabels.color(it) }
        value(R.id.value_font, ov.font, g.font) { LookLabels.font(it) }
        value(R.id.value_scale, ov.scale, g.scale) { LookLabels.scale(it) }

        // Dimming only acts over an own image.
        dimRow.visibility = if (look.background == LookBg.IMAGE) View.VISIBLE else View.GONE
        // Rounds to the nearest multiple of DIM_STEP and clamps to 0..85. For example, 43 gives
        // 8.6 steps, which rounds to 9 and becomes 45, while 90 becomes 85.
        val dim = (Math.round(look.dim / DIM_STEP) * DIM_STEP).toInt().coerceIn(0, 85)
        dimLabel.text = getString(R.string.look_dim, dim)
        // Set only when the value differs. The resulting change callback has fromUser false, so
        // the store is not touched.
        if (dimSlider.value.toInt() != dim) dimSlider.value = dim.toFloat()

        renderPreview(look)
    }

    private fun renderPreview(look: ChatLook) {
        // The background file is resolved for this scope and the effective look.
        ChatLookView.applyBackground(
            findViewById(R.id.preview_host), findViewById<ImageView>(R.id.preview_image),
            findViewById(R.id.preview_scrim), look,
            ChatLookStore.effectiveBackgroundFile(this, other, look),
        )
        // The date line uses the meta text size plus 1 sp.
        val p = ChatLookView.paint(this, look)
        findViewById<TextView>(R.id.preview_date).apply {
            typeface = p.typeface
            setTextSize(TypedValue.COMPLEX_UNIT_SP, p.metaSp + 1f)
        }
        // Runs twice: true styles the outgoing bubble, false the incoming one, each with its own
        // bubble, text and meta colours.
        for (out in listOf(true, false)) {
            findViewById<View>(if (out) R.id.preview_out else R.id.preview_in).backgroundTintList =
                ColorStateList.valueOf(p.bubble(out))
            findViewById<TextView>(if (out) R.id.preview_out_text else R.id.preview_in_text).apply {
                setTextColor(p.on(out))
                typeface = p.typeface
                setTextSize(TypedValue.COMPLEX_UNIT_SP, p.textSp)
            }
            findViewById<TextView>(if (out) R.id.preview_out_time else R.id.preview_in_time).apply {
                setTextColor(p.meta(out))
                typeface = p.typeface
                setTextSize(TypedValue.COMPLEX_UNIT_SP, p.metaSp)
            }
        }
    }

    companion object {
        private const val EXTRA_OTHER = "other"
        /**
         * Grid the dim value is rounded to in render.
         */
        private const val DIM_STEP = 5f

        /** The global look ([other] null) or the look of the chat with [other]. */
        fun intent(ctx: Context, other: String? = null): Intent =
            Intent(ctx, ChatLookActivity::class.java).apply { if (other != null) putExtra(EXTRA_OTHER, other) }
    }
}
