/*
 * Renders a chat timeline in a RecyclerView from a flat list of date headers and message bubbles.
 * The caller replaces the whole list through submit, and each row is bound by DateHolder or by
 * BubbleHolder, which picks incoming or outgoing layout by view type. BubbleHolder.bind tries
 * deleted, locked and view-once messages first and returns early for each; otherwise it shows a
 * picture, voice clip or file, then the link preview and the text. Picture thumbnails and preview
 * images share one byte-sized LruCache owned by the adapter. Voice playback redraws through a
 * partial-bind payload, so only the slider and play button change.
 */
package com.drarotec.control.ui

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.util.LruCache
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drarotec.control.R
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.data.Db
import com.drarotec.control.messaging.media.Attachment
import com.drarotec.control.messaging.media.LinkPreviews
import com.drarotec.control.messaging.media.MediaFiles
import com.drarotec.control.messaging.media.Transfer
import com.drarotec.control.ui.look.Contrast
import com.drarotec.control.ui.look.LookPaint

import java.io.File
import java.net.URI

/**
 * Лента сообщений чата.
 */
class MessageAdapter(
    private val self: String,
    private val onLongPress: (Item.Bubble, View) -> Unit,
    private val onLockedTap: () -> Unit,
    private val onMediaTap: (Item.Bubble) -> Unit,
    private val onVoiceTap: (Item.Bubble) -> Unit,
    private val onQuoteTap: (String) -> Unit,
    private val onReactionTap: (Item.Bubble) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row model; the adapter position of each Item is its index in items.
     */
    sealed class Item {
        /**
         * Label is shown as given, with no formatting here.
         */
        data class DateHeader(val label: String) : Item()
        /**
         * sealed makes bind show only a lock and a fixed label, hiding quote and content;
         * highlight makes the text bold and the bubble 0.75 alpha.
         */
        data class Bubble(
            val msg: Db.Msg,
            val text: String,
            val sealed: Boolean,
            val attachment: Attachment? = null,
            val preview: LinkPreviews.Preview? = null,
            val quote: Messenger.Quote? = null,
            val reactions: List<Db.Reaction> = emptyList(),
            val localFile: File? = null,
            val transfer: Transfer? = null,
            val highlight: Boolean = false,
        ) : Item()
    }

    /**
     * Backing list in display order; replaced wholesale by submit, never diffed.
     */
    private val items = ArrayList<Item>()

    // Кэш миниатюр и картинок превью, по размеру в байтах.
    private val thumbs = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        // Counts each entry by its bitmap bytes, so the budget is a byte count: with maxMemory
        // 268,435,456 the cache holds up to 33,554,432 bytes before evicting the least recently
        // used entries.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Стиль ленты: цвета, шрифты, размеры. null, пока не задан. */
    var look: LookPaint? = null
        set(value) {
            field = value
            // Rebinds every row so each holder sees the new style and runs applyLook once.
            notifyDataSetChanged()
        }

    /** uid голосового, которое сейчас играет. */
    var playingUid: String? = null
    /**
     * Neither playingUid nor this field triggers a redraw; set both, then call refreshVoice for
     * the rows that changed.
     */
    var playingProgress: Float = 0f

    /**
     * Clears and refills the backing list, then redraws every row; indices from indexOfUid taken
     * before this call may point at other rows after it.
     */
    fun submit(next: List<Item>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    /** Текущий список элементов по порядку. */
    fun snapshot(): List<Item> = items

    /**
     * Returns the first bubble with that uid, or -1 when none matches; date headers never match.
     */
    fun indexOfUid(uid: String): Int = items.indexOfFirst { it is Item.Bubble && it.msg.uid == uid }

    /**
     * Null for an out-of-range position or for a date header row.
     */
    fun bubbleAt(position: Int): Item.Bubble? = items.getOrNull(position) as? Item.Bubble

    /** Перерисовать только бегунок голосового. */
    fun refreshVoice(uid: String) {
        // Unknown uid gives -1, and then nothing is redrawn.
        val i = indexOfUid(uid)
        // The payload routes the redraw to bindVoiceProgress instead of a full bind.
        if (i >= 0) notifyItemChanged(i, PAYLOAD_VOICE)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Outgoing and incoming bubbles use different view types so each gets its own layout and a
     * holder never switches direction.
     */
    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is Item.DateHeader -> TYPE_DATE
        is Item.Bubble -> if (item.msg.outgoing) TYPE_OUT else TYPE_IN
    }

    /**
     * Inflates without attaching; RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_DATE -> DateHolder(inflater.inflate(R.layout.item_message_date, parent, false))
            // The boolean fixes the holder's direction for its whole life and is used by applyLook
            // and bind.
            TYPE_OUT -> BubbleHolder(inflater.inflate(R.layout.item_message_out, parent, false), true)
            else -> BubbleHolder(inflater.inflate(R.layout.item_message_in, parent, false), false)
        }
    }

    /**
     * A payload bind with PAYLOAD_VOICE touches only the voice controls; any other payload list,
     * including an empty one, falls through to a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        // Checks the holder type because a date header row cannot carry voice controls.
        if (payloads.contains(PAYLOAD_VOICE) && holder is BubbleHolder) {
            val item = items[position] as? Item.Bubble ?: return
            holder.bindVoiceProgress(item, playingUid, playingProgress)
            return
        }
        // Delegates to the two-argument overload, which does the full bind.
        onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header cast is unchecked because TYPE_DATE always yields a DateHolder; the bubble
        // cast is checked and a mismatched holder is left unbound.
        when (val item = items[position]) {
            is Item.DateHeader -> (holder as DateHolder).bind(item, look)
            is Item.Bubble -> (holder as? BubbleHolder)?.bind(
                item, self, thumbs, playingUid, playingProgress, look,
                onLongPress, onLockedTap, onMediaTap, onVoiceTap, onQuoteTap, onReactionTap,
            )
        }
    }

    /**
     * Holds the single date label of a header row.
     */
    class DateHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val date: TextView = view.findViewById(R.id.date)

        /**
         * A null look leaves the typeface and size from the layout in place.
         */
        fun bind(item: Item.DateHeader, look: LookPaint?) {
            date.text = item.label
            if (look != null) {
                date.typeface = look.typeface
                // Headers are one sp larger than the meta text, e.g. metaSp 12 gives 13 sp.
                date.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.metaSp + 1f)
            }
        }
    }

    /**
     * status, openedLabel and lock are nullable and used through ?. so a layout may leave them
     * out.
     */
    class BubbleHolder(view: View, private val outgoing: Boolean) :
        RecyclerView.ViewHolder(view) {

        /** Последний применённый look: стилизуем только на смену, не на каждый bind. */
        private var appliedLook: LookPaint? = null
        /**
         * The visible bubble; long presses on the media, file and voice blocks are forwarded to
         * its listener.
         */
        val bubble: View = view.findViewById(R.id.bubble)
        private val text: TextView = view.findViewById(R.id.text)
        private val time: TextView = view.findViewById(R.id.time)
        private val edited: TextView = view.findViewById(R.id.edited)
        private val forwarded: TextView = view.findViewById(R.id.forwarded)
        private val status: ImageView? = view.findViewById(R.id.status)
        private val openedLabel: TextView? = view.findViewById(R.id.opened_label)
        private val lock: ImageView? = view.findViewById(R.id.lock)

        private val quoteBox: View = view.findViewById(R.id.quote_box)
        private val quoteAuthor: TextView = view.findViewById(R.id.quote_author)
        private val quoteText: TextView = view.findViewById(R.id.quote_text)

        private val mediaBox: View = view.findViewById(R.id.media_box)
        private val mediaImage: ImageView = view.findViewById(R.id.media_image)
        private val mediaBadge: ImageView = view.findViewById(R.id.media_badge)
        private val mediaDuration: TextView = view.findViewById(R.id.media_duration)
        private val progressBox: View = view.findViewById(R.id.media_progress_box)
        private val progress: ProgressBar = view.findViewById(R.id.media_progress)
        private val progressText: TextView = view.findViewById(R.id.media_progress_text)
        // Обычная строка времени и статуса и её замена в блоке медиа без подписи.
        private val metaRow: View = view.findViewById(R.id.meta_row)
        /**
         * Shown only for picture bubbles with no caption, quote or preview; every bind resets it
         * to GONE.
         */
        private val mediaMeta: View = view.findViewById(R.id.media_meta)
        private val mediaTime: TextView = view.findViewById(R.id.media_time)
        private val mediaStatus: ImageView = view.findViewById(R.id.media_status)

        private val voBox: View = view.findViewById(R.id.vo_box)
        private val voIcon: ImageView = view.findViewById(R.id.vo_icon)
        private val voLabel: TextView = view.findViewById(R.id.vo_label)

        private val fileBox: View = view.findViewById(R.id.file_box)
        private val fileName: TextView = view.findViewById(R.id.file_name)
        private val fileMeta: TextView = view.findViewById(R.id.file_meta)

        private val voiceBox: View = view.findViewById(R.id.voice_box)
        private val voicePlay: ImageView = view.findViewById(R.id.voice_play)
        private val voiceWave: WaveformView = view.findViewById(R.id.voice_wave)
        private val voiceTime: TextView = view.findViewById(R.id.voice_time)

        private val lpBox: View = view.findViewById(R.id.lp_box)
        private val lpImage: ImageView = view.findViewById(R.id.lp_image)
        private val lpTitle: TextView = view.findViewById(R.id.lp_title)
        private val lpDesc: TextView = view.findViewById(R.id.lp_desc)
        private val lpUrl: TextView = view.findViewById(R.id.lp_url)

        private val fileIcon: ImageView = view.findViewById(R.id.file_icon)

        private val reactions: LinearLayout = view.findViewById(R.id.reactions)

        /** Шрифт, размер и цвета из стиля. */
        private fun applyLook(look: LookPaint) {
            // fg is the main text colour and dim the secondary colour for the chosen direction.
            val fg = look.on(outgoing)
            val dim = look.meta(outgoing)
            bubble.backgroundTintList = ColorStateList.valueOf(look.bubble(outgoing))
            // These views take the style's typeface as is; the meta views below keep their own
            // bold or italic.
            for (tv in listOf(text, voLabel, fileName, quoteText, lpTitle, lpDesc)) {
                tv.typeface = look.typeface
            }
            text.setTextColor(fg)
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.textSp)
            voLabel.setTextColor(fg)
            voLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.textSp * 0.9f)
            fileName.setTextColor(fg)
            fileName.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.secondarySp * 1.12f)
            lpTitle.setTextColor(fg)
            lpTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.secondarySp * 1.08f)
            quoteAuthor.setTextColor(fg)
            quoteAuthor.typeface = look.typeface
            quoteAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.secondarySp)
            quoteText.setTextColor(dim)
            quoteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.secondarySp)
            lpDesc.setTextColor(dim)
            lpDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.secondarySp)
            lpUrl.setTextColor(dim)
            lpUrl.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.metaSp * 1.1f)
            // Meta texts share dim colour and metaSp size.
            for (tv in listOf(time, edited, forwarded, fileMeta, voiceTime)) {
                tv.setTextColor(dim)
                // Rebuilds the style's typeface with the view's current style, so a bold or italic
                // meta label keeps it; with no typeface set, the plain style typeface is used.
                tv.typeface = tv.typeface?.let { Typeface.create(look.typeface, it.style) } ?: look.typeface
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.metaSp)
            }
            openedLabel?.setTextColor(dim)
            openedLabel?.setTextSize(TypedValue.COMPLEX_UNIT_SP, look.metaSp)
            mediaTime.typeface = look.typeface
            mediaDuration.typeface = look.typeface
            status?.imageTintList = ColorStateList.valueOf(dim)
            lock?.imageTintList = ColorStateList.valueOf(fg)
            voIcon.imageTintList = ColorStateList.valueOf(fg)
            fileIcon.imageTintList = ColorStateList.valueOf(fg)
            voicePlay.imageTintList = ColorStateList.valueOf(fg)
            // The second waveform colour is Contrast.blend of fg and the bubble colour with factor
            // 0.4.
            voiceWave.setColors(fg, Contrast.blend(fg, look.bubble(outgoing), 0.4f))
            // Remembered so bind can skip restyling while the same look (by equals) comes again.
            appliedLook = look
        }

        /**
         * Sets every view a recycled holder may have changed; each early return path must hide
         * what the previous message showed.
         */
        fun bind(
            item: Item.Bubble,
            self: String,
            cache: LruCache<String, Bitmap>,
            playingUid: String?,
            playingProgress: Float,
            look: LookPaint?,
            onLongPress: (Item.Bubble, View) -> Unit,
            onLockedTap: () -> Unit,
            onMediaTap: (Item.Bubble) -> Unit,
            onVoiceTap: (Item.Bubble) -> Unit,
            onQuoteTap: (String) -> Unit,
            onReactionTap: (Item.Bubble) -> Unit,
        ) {
            // Context for string resources.
            val ctx = itemView.context
            val m = item.msg
            // Стиль применяется только при его смене, а не на каждый bind.
            if (look != null && look != appliedLook) applyLook(look)
            // Сброс: ViewHolder переиспользуется.
            metaRow.visibility = View.VISIBLE
            // Resets the meta row each bind, since bindPicture may have swapped it for the
            // in-media meta.
            mediaMeta.visibility = View.GONE
            mediaDuration.visibility = View.GONE

            // Deleted messages show a fixed italic label and time only, with no menu, tap or
            // reactions.
            if (m.deleted) {
                showOnlyText(ctx.getString(R.string.msg_deleted), italic = true)
                time.text = TimeFormat.time(m.ts)
                status?.visibility = View.GONE
                bubble.setOnClickListener(null)
                bubble.setOnLongClickListener(null)
                reactions.visibility = View.GONE
                return
            }

            // Below here the message is not deleted, so these flags are set from the message.
            forwarded.visibility = if (m.forwarded) View.VISIBLE else View.GONE
            edited.visibility = if (m.edited) View.VISIBLE else View.GONE
            time.text = TimeFormat.time(m.ts)
            itemView.alpha = 1f
            // Reapplies the drawable each bind; highlighted and plain bubbles use the same
            // drawable and differ only by the alpha set next.
            bubble.setBackgroundResource(
                when {
                    item.highlight && outgoing -> R.drawable.bg_bubble_out
                    item.highlight -> R.drawable.bg_bubble_in
                    outgoing -> R.drawable.bg_bubble_out
                    else -> R.drawable.bg_bubble_in
                },
            )
            // Highlight is shown by 0.75 alpha on the bubble.
            bubble.alpha = if (item.highlight) 0.75f else 1f
            // Status icon appears only on outgoing bubbles, and only where the layout has the
            // view.
            status?.let {
                it.visibility = if (outgoing) View.VISIBLE else View.GONE
                it.setImageResource(statusIcon(m.state))
                // Only a read message is drawn fully opaque.
                it.alpha = if (m.state == Db.State.READ) 1f else 0.7f
            }
            // The opened label needs all three: outgoing, view-once and already opened.
            openedLabel?.visibility =
                if (outgoing && m.viewOnce && m.opened) View.VISIBLE else View.GONE

            // Цитата.
            val quote = item.quote
            // A locked bubble never shows its quote, even when one is attached.
            if (quote != null && !item.sealed) {
                quoteBox.visibility = View.VISIBLE
                // The quote author equal to self is replaced by the localized "you" string.
                quoteAuthor.text =
                    if (quote.author == self) ctx.getString(R.string.msg_quote_you) else quote.author
                quoteText.text = quote.text
                quoteBox.setOnClickListener { onQuoteTap(quote.uid) }
            } else {
                quoteBox.visibility = View.GONE
            }

            // Закрытое: ни картинки, ни превью, только замок и надпись.
            if (item.sealed) {
                // Locked bubbles keep the long-press menu and reactions but a tap only calls
                // onLockedTap.
                hideRich()
                lock?.visibility = View.VISIBLE
                text.visibility = View.VISIBLE
                text.text = ctx.getString(R.string.chat_locked_bubble)
                text.alpha = 0.75f
                bubble.setOnClickListener { onLockedTap() }
                bubble.setOnLongClickListener { onLongPress(item, bubble); true }
                bindReactions(item, self, onReactionTap)
                return
            }
            // Reached only for unlocked bubbles, so the lock and dimmed text from a locked bind
            // are undone here.
            lock?.visibility = View.GONE
            text.alpha = 1f

            val a = item.attachment
            when {
                // View-once hides any attachment and shows only the eye block, whatever the
                // attachment is.
                m.viewOnce -> {
                    hideRich()
                    voBox.visibility = View.VISIBLE
                    // Captured once so the tap listener uses the state from this bind.
                    val opened = m.opened
                    voIcon.setImageResource(if (opened) R.drawable.ic_eye_off else R.drawable.ic_eye)
                    voLabel.text = ctx.getString(
                        when {
                            outgoing && opened -> R.string.vo_bubble_opened_out
                            outgoing -> R.string.vo_bubble_sent
                            opened -> R.string.vo_bubble_opened_in
                            else -> R.string.vo_bubble_tap
                        },
                    )
                    // Opened view-once blocks are drawn at 0.6 alpha.
                    voBox.alpha = if (opened) 0.6f else 1f
                    // Своё и уже открытое одноразовое по нажатию не открывается.
                    bubble.setOnClickListener {
                        if (!opened && !outgoing) onMediaTap(item)
                    }
                    bubble.setOnLongClickListener { onLongPress(item, bubble); true }
                    text.visibility = View.GONE
                    bindReactions(item, self, onReactionTap)
                    return
                }

                else -> {
                    // All content blocks are hidden first so only the one bound next is visible.
                    mediaBox.visibility = View.GONE
                    fileBox.visibility = View.GONE
                    voiceBox.visibility = View.GONE
                    voBox.visibility = View.GONE
                    progressBox.visibility = View.GONE
                    if (a != null) {
                        // IMAGE and VIDEO share the picture block, VOICE gets the player, any
                        // other kind, including unknown ones, is shown as a file.
                        when (a.mediaKind) {
                            "IMAGE", "VIDEO" -> bindPicture(item, a, cache, onMediaTap)
                            "VOICE" -> bindVoice(item, a, playingUid, playingProgress, onVoiceTap)
                            else -> bindFile(item, a, onMediaTap)
                        }
                    }
                }
            }

            // Превью ссылки.
            val preview = item.preview
            // The preview is shown under any attachment; title and description each hide when null
            // or blank.
            if (preview != null) {
                lpBox.visibility = View.VISIBLE
                lpTitle.visibility = if (preview.title.isNullOrBlank()) View.GONE else View.VISIBLE
                lpTitle.text = preview.title ?: ""
                lpDesc.visibility = if (preview.description.isNullOrBlank()) View.GONE else View.VISIBLE
                lpDesc.text = preview.description ?: ""
                // Только хост; если адрес не разобрать — весь адрес.
                lpUrl.text = runCatching { URI(preview.url).host }.getOrNull() ?: preview.url
                // Image bytes are decoded once per message and cached under "lp:" plus the uid.
                val img = preview.image
                if (img != null) {
                    val key = "lp:" + m.uid
                    // Only a non-null bitmap is put in the cache, as LruCache rejects null values;
                    // bytes that fail to decode hide the image and are tried again on the next
                    // bind.
                    val b = cache.get(key) ?: BitmapFactory.decodeByteArray(img, 0, img.size)
                        ?.also { cache.put(key, it) }
                    if (b != null) {
                        lpImage.visibility = View.VISIBLE
                        lpImage.setImageBitmap(b)
                    } else lpImage.visibility = View.GONE
                } else lpImage.visibility = View.GONE
            } else lpBox.visibility = View.GONE

            // Текст или подпись.
            if (item.text.isBlank()) {
                text.visibility = View.GONE
            } else {
                // A blank text, e.g. only spaces, hides the view instead of showing empty space.
                text.visibility = View.VISIBLE
                text.text = item.text
                // Set on every bind because showOnlyText may have left italic on this recycled
                // view. The style's font stays.
                text.setTypeface(appliedLook?.typeface, if (item.highlight) Typeface.BOLD else Typeface.NORMAL)
            }

            // Сам баббл не кликается; меню — по долгому нажатию.
            bubble.setOnClickListener(null)
            // Must follow setOnClickListener, which marks the view clickable even when given null.
            bubble.isClickable = false
            bubble.setOnLongClickListener { onLongPress(item, bubble); true }
            // Reactions are bound last, after every return path except the deleted one has set up
            // the rest.
            bindReactions(item, self, onReactionTap)
        }

        /**
         * Fills the picture block with a bitmap, progress, badge, duration and possibly time and
         * status; the bitmap comes from the cache, the local file or the attachment thumbnail.
         */
        private fun bindPicture(
            item: Item.Bubble,
            att: Attachment,
            cache: LruCache<String, Bitmap>,
            onMediaTap: (Item.Bubble) -> Unit,
        ) {
            // Visible even when no bitmap is found, showing an empty image.
            mediaBox.visibility = View.VISIBLE
            // Keyed by source too, so the downloaded picture replaces the cached thumbnail.
            val key = "th:" + item.msg.uid + ":" + (item.localFile?.isFile == true)
            val file = item.localFile
            val thumb = att.thumb
            // Картинка на диске — декодируем уменьшенной, иначе берём миниатюру вложения.
            val bmp = cache.get(key) ?: when {
                // Only images are decoded from disk; a downloaded video still uses the attachment
                // thumbnail.
                file != null && file.isFile && att.mediaKind == "IMAGE" ->
                    MediaFiles.decodeScaled(file, 480)
                thumb != null -> BitmapFactory.decodeByteArray(thumb, 0, thumb.size)
                else -> null
            }?.also { cache.put(key, it) }
            if (bmp != null) mediaImage.setImageBitmap(bmp) else mediaImage.setImageDrawable(null)

            // File existence decides the badge icon below.
            val exists = file != null && file.isFile
            val tr = item.transfer
            // Progress is shown only while a transfer exists.
            progressBox.visibility = if (tr != null) View.VISIBLE else View.GONE
            if (tr != null) {
                progress.progress = tr.percent
                progressText.text = itemView.context.getString(R.string.media_progress, tr.percent)
            }
            // Во время передачи значка нет; скачанная картинка — без значка,
            // скачанное видео — «играть», нет файла — «скачать».
            mediaBadge.visibility = when {
                // Badge logic: transfer present hides it; downloaded image hides it; downloaded
                // video shows play; anything not downloaded shows download.
                tr != null -> View.GONE
                exists && att.mediaKind != "VIDEO" -> View.GONE
                else -> View.VISIBLE
            }
            // The icon is set even when the badge is hidden, so it is ready for the next state.
            mediaBadge.setImageResource(if (exists) R.drawable.ic_play else R.drawable.ic_download)

            // Duration needs a video with durationMs above 0 and is hidden during a transfer.
            val duration = att.mediaKind == "VIDEO" && att.durationMs > 0
            mediaDuration.visibility = if (duration && tr == null) View.VISIBLE else View.GONE
            if (duration) mediaDuration.text = MediaFiles.humanDuration(att.durationMs)

            // Без подписи, цитаты и превью время и статус показываются в блоке медиа.
            if (item.text.isBlank() && item.quote == null && item.preview == null) {
                // The bubble's meta row is swapped for the overlay on the picture; bind resets
                // both next time.
                metaRow.visibility = View.GONE
                mediaMeta.visibility = View.VISIBLE
                mediaTime.text = TimeFormat.time(item.msg.ts)
                mediaStatus.visibility = if (outgoing) View.VISIBLE else View.GONE
                if (outgoing) {
                    mediaStatus.setImageResource(statusIcon(item.msg.state))
                    mediaStatus.alpha = if (item.msg.state == Db.State.READ) 1f else 0.75f
                }
            }

            // Tap goes to onMediaTap for viewing or download, whatever the file state.
            mediaBox.setOnClickListener { onMediaTap(item) }
            // Passes the long press on to the bubble and returns whether it handled it.
            mediaBox.setOnLongClickListener { bubble.performLongClick() }
        }

        /**
         * Shows the filename and one meta line that depends on transfer and local file state.
         */
        private fun bindFile(item: Item.Bubble, att: Attachment, onMediaTap: (Item.Bubble) -> Unit) {
            fileBox.visibility = View.VISIBLE
            fileName.text = att.filename
            val file = item.localFile
            val tr = item.transfer
            // Transfer beats file state: e.g. 40 percent shows the progress string even when a
            // file exists; without both, size is followed by the tap-to-download string.
            fileMeta.text = when {
                tr != null -> itemView.context.getString(R.string.media_progress, tr.percent)
                file != null && file.isFile -> MediaFiles.humanSize(att.size)
                else -> MediaFiles.humanSize(att.size) + " · " +
                    itemView.context.getString(R.string.media_tap_download)
            }
            fileBox.setOnClickListener { onMediaTap(item) }
            fileBox.setOnLongClickListener { bubble.performLongClick() }
        }

        /**
         * Binds the waveform, play state and time label of a voice clip.
         */
        private fun bindVoice(
            item: Item.Bubble,
            att: Attachment,
            playingUid: String?,
            progressValue: Float,
            onVoiceTap: (Item.Bubble) -> Unit,
        ) {
            voiceBox.visibility = View.VISIBLE
            // A missing waveform gives an empty bar array instead of null.
            voiceWave.bars = att.waveform ?: IntArray(0)
            // Only the clip whose uid equals playingUid shows progress and pause; all others are
            // reset to 0 and play.
            val isPlaying = playingUid == item.msg.uid
            voiceWave.progress = if (isPlaying) progressValue else 0f
            voicePlay.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
            val file = item.localFile
            val tr = item.transfer
            // During transfer shows e.g. "42 %"; with the file, the duration; without it, the
            // duration and a down arrow.
            voiceTime.text = when {
                tr != null -> "${tr.percent} %"
                file != null && file.isFile -> MediaFiles.humanDuration(att.durationMs)
                else -> MediaFiles.humanDuration(att.durationMs) + " ↓"
            }
            // Button and box both call onVoiceTap, so a tap anywhere in the block toggles
            // playback.
            voicePlay.setOnClickListener { onVoiceTap(item) }
            voiceBox.setOnClickListener { onVoiceTap(item) }
            voiceBox.setOnLongClickListener { bubble.performLongClick() }
        }

        /** Только бегунок и кнопка воспроизведения. */
        fun bindVoiceProgress(item: Item.Bubble, playingUid: String?, playingProgress: Float) {
            // A recycled holder that now shows non-voice content ignores the payload.
            if (voiceBox.visibility != View.VISIBLE) return
            val isPlaying = playingUid == item.msg.uid
            voiceWave.progress = if (isPlaying) playingProgress else 0f
            voicePlay.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        }

        /**
         * Rebuilds the chips from scratch each bind, one TextView per distinct emoji.
         */
        private fun bindReactions(item: Item.Bubble, self: String, onReactionTap: (Item.Bubble) -> Unit) {
            // Removes chips from the previous message bound to this holder.
            reactions.removeAllViews()
            if (item.reactions.isEmpty()) {
                reactions.visibility = View.GONE
                return
            }
            reactions.visibility = View.VISIBLE
            // Одна плашка на эмодзи, с числом поставивших; своя — жирным.
            val grouped = item.reactions.groupBy { it.emoji }
            // groupBy keeps the order in which each emoji first appears.
            for ((emoji, actors) in grouped) {
                // Example: thumbs-up from two actors and a heart from one give chips "👍 2" and
                // "❤".
                val label = if (actors.size > 1) "$emoji ${actors.size}" else emoji
                val chip = TextView(reactions.context).apply {
                    text = label
                    textSize = 13f
                    setPadding(dp(3), 0, dp(3), 0)
                    // Bold marks an emoji that self has placed.
                    if (actors.any { it.actor == self }) setTypeface(null, Typeface.BOLD)
                }
                reactions.addView(chip)
            }
            // The click goes to the whole row of chips, not to a single emoji.
            reactions.setOnClickListener { onReactionTap(item) }
        }

        /**
         * Converts dp to pixels and truncates, e.g. 3 at density 2.75 gives 8.
         */
        private fun dp(v: Int) = (v * itemView.resources.displayMetrics.density).toInt()

        /**
         * Icons follow the state: sent gives a single check, delivered and read give a double check,
         * and pending gives a clock.
         */
        private fun statusIcon(state: Int): Int = when (state) {
            Db.State.SENT -> R.drawable.ic_check
            Db.State.DELIVERED, Db.State.READ -> R.drawable.ic_check_double
            else -> R.drawable.ic_clock
        }

        /**
         * Shows a single text line with every other block hidden; used for deleted messages.
         */
        private fun showOnlyText(value: String, italic: Boolean) {
            hideRich()
            quoteBox.visibility = View.GONE
            forwarded.visibility = View.GONE
            edited.visibility = View.GONE
            openedLabel?.visibility = View.GONE
            lock?.visibility = View.GONE
            text.visibility = View.VISIBLE
            text.text = value
            // Keeps the style's typeface but sets the italic flag, which the normal path resets
            // later.
            text.setTypeface(appliedLook?.typeface, if (italic) Typeface.ITALIC else Typeface.NORMAL)
            text.alpha = 0.75f
        }

        /**
         * Hides every content block but leaves quote, text and meta row to the caller.
         */
        private fun hideRich() {
            mediaBox.visibility = View.GONE
            voBox.visibility = View.GONE
            fileBox.visibility = View.GONE
            voiceBox.visibility = View.GONE
            lpBox.visibility = View.GONE
            progressBox.visibility = View.GONE
        }
    }

    /**
     * View type codes returned by getItemViewType, plus the payload key for voice redraws.
     */
    companion object {
        const val TYPE_DATE = 0
        const val TYPE_IN = 1
        const val TYPE_OUT = 2
        /**
         * Matched by equals in the payload list, so any equal string triggers the voice-only bind.
         */
        const val PAYLOAD_VOICE = "voice"
    }
}
