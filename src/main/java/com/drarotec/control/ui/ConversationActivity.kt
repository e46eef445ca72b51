/*
 * Shows one peer's conversation. refresh() loads rows and reactions off the main thread, and
 * render() turns them into list items, adding opened content, reactions, upload placeholders and
 * transfer progress. Sealed rows are opened through maybeUnlock and startDecrypt, which share the
 * decrypting, unlocked, promptShown and authNeeded flags and the sealGeneration counter; onStop
 * and sealContent bump the counter so a running pass stops. The composer switches between typing,
 * replying, editing and voice recording, and media sends sit in `sending` until refresh brings
 * back the stored row. onCreate wires the views and flow collectors, onResume reloads and marks
 * the chat read, and onPause ends typing, playback and recording.
 */
package com.drarotec.control.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.security.keystore.UserNotAuthenticatedException
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drarotec.control.AppSettings
import com.drarotec.control.R
import com.drarotec.control.messaging.MessageEvents
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.PushNotify
import com.drarotec.control.messaging.crypto.ContentKey
import com.drarotec.control.messaging.data.Db
import com.drarotec.control.messaging.media.Attachment
import com.drarotec.control.messaging.media.LinkPreviews
import com.drarotec.control.messaging.media.MediaFiles
import com.drarotec.control.messaging.media.Transfer
import com.drarotec.control.messaging.media.VoiceRecorder
import com.drarotec.control.security.BiometricGate
import com.drarotec.control.ui.look.ChatLookStore
import com.drarotec.control.ui.look.ChatLookView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation: the message list with date headers and reactions, the composer (text,
 * reply, edit, attachments, voice notes) and the contact header.
 *
 * Sealed content stays locked until it is opened with our content key; depending on the
 * contact's prefs this happens right away, after a biometric prompt, or on a tap.
 */
class ConversationActivity : AppCompatActivity() {

    /**
     * Set from Messenger.get in onCreate, which finishes the activity when there is none, so later
     * code uses it without checks.
     */
    internal lateinit var m: Messenger
    /**
     * The peer handle from EXTRA_OTHER. It keys every query, the contact prefs, the chat look and
     * the notification that onResume clears.
     */
    internal lateinit var other: String
    /**
     * May still be unset when render runs, for instance through a transfers put, or after onCreate
     * finished early. render checks isInitialized before using it.
     */
    internal lateinit var adapter: MessageAdapter
    /**
     * Main-thread handler for the voice progress tick and the quote highlight timeout. onDestroy
     * removes every callback posted to it.
     */
    internal val ticker = Handler(Looper.getMainLooper())
    private val settings by lazy { AppSettings(this) }

    // --- sealed content ---
    /** Opened contents by message uid. */
    internal val contentCache = HashMap<String, Messenger.Content>()
    /** Messages that failed to open for another reason than the auth window. */
    internal val undecryptable = HashSet<String>()
    /** Bumped on every seal; a decrypt pass of an older generation gives up. */
    internal var sealGeneration = 0
    /**
     * True while a decrypt pass is running. maybeUnlock and startDecrypt both return early on it,
     * so only one pass runs at a time. onStop and sealContent clear it.
     */
    internal var decrypting = false
    /**
     * Once set, maybeUnlock skips the prefs and the prompt and hands every pending row straight to
     * startDecrypt.
     */
    internal var unlocked = false
    /**
     * Limits automatic unlocking to a single attempt per activity instance. Calls with auto =
     * false ignore it.
     */
    internal var promptShown = false
    /** Set once the key's auth window ran out: the next unlock goes through the prompt. */
    private var authNeeded = false

    // --- transfers and sends in flight ---
    /** Transfer progress by message uid; a new percentage redraws the list. */
    internal val transfers = object : HashMap<String, Transfer>() {
        // Redraws only when the stored percent changes. A first entry compares null against the
        // new percent, so it always redraws. Putting 40 over an existing 40 does not redraw.
        // Removals never redraw, so callers run refresh after removing an entry.
        override fun put(key: String, value: Transfer): Transfer? =
            super.put(key, value).also { if (it?.percent != value.percent) render() }
    }
    /** Media being sent, shown as outgoing bubbles until the stored row replaces them. */
    private val sending = LinkedHashMap<String, Pair<Db.Msg, Attachment>>()

    /**
     * Epoch millis until which the peer counts as typing. renderHeader compares it with the
     * current time.
     */
    internal var peerTypingUntil = 0L
    /**
     * Records that we told the peer we are typing. stopTypingOut sends the "stopped" signal only
     * while this is set.
     */
    private var typingOut = false

    /**
     * The rows from the last load. refresh compares their blobs with the new load to drop stale
     * opened content.
     */
    private var rows: List<Db.Msg> = emptyList()
    private var reactions: Map<String, List<Db.Reaction>> = emptyMap()
    /**
     * A new refresh cancels the previous one, so a slower, older load cannot overwrite a newer
     * one.
     */
    private var refreshJob: Job? = null
    /**
     * uid of the bubble flashed after a quote tap. onQuoteTap clears it after 1.5 s.
     */
    private var highlightUid: String? = null
    /**
     * uid of the last bubble at the previous render. Only a change here scrolls the list to the
     * end.
     */
    private var tailUid: String? = null

    /**
     * replyQuote and editTarget are never both set: startReply clears editTarget, startEdit clears
     * replyQuote, and clearReply clears both.
     */
    private var replyQuote: Messenger.Quote? = null
    private var editTarget: Db.Msg? = null

    private lateinit var list: RecyclerView
    private lateinit var input: EditText
    private lateinit var send: View
    private lateinit var mic: View
    private lateinit var attach: View
    private lateinit var replyBar: View
    private lateinit var recordingBar: View
    private lateinit var recordingTime: TextView
    private lateinit var recordingWave: WaveformView
    private lateinit var lockBanner: View
    private lateinit var subtitle: TextView
    private lateinit var onlineDot: View

    private val recorder by lazy { VoiceRecorder(this) }
    /**
     * Non-null while recording. The same uid later names the sent voice message and its
     * placeholder. updateComposer and the send button both switch on it.
     */
    private var recordingUid: String? = null
    /**
     * Holds the most recent recording levels, 40 at most, for the live waveform.
     */
    private val levels = ArrayList<Int>()
    private var player: MediaPlayer? = null

    /**
     * GetContent returns only a Uri, so the attach tile stores the view-once choice here before
     * launching the picker, and the result callback reads it.
     */
    private var pickViewOnce = false
    /**
     * Registered as a field because registerForActivityResult has to run before the activity
     * reaches STARTED.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendUri(uri, pickViewOnce)
    }
    /**
     * When the permission is granted, recording starts at once. A refusal only shows a toast.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast(getString(R.string.err_mic_denied))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets FLAG_SECURE before any content is laid out, so no frame of the chat is drawn
        // without it.
        if (settings.blockScreenshots) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onCreate(savedInstanceState)
        // Without a peer or a Messenger the activity finishes before setContentView, so no view or
        // adapter field is ever set.
        other = intent.getStringExtra(EXTRA_OTHER) ?: run { finish(); return }
        m = Messenger.get(this) ?: run { finish(); return }
        setContentView(R.layout.activity_conversation)

        subtitle = findViewById(R.id.subtitle)
        onlineDot = findViewById(R.id.online_dot)
        lockBanner = findViewById(R.id.lock_banner)
        replyBar = findViewById(R.id.reply_bar)
        recordingBar = findViewById(R.id.recording_bar)
        recordingTime = findViewById(R.id.recording_time)
        recordingWave = findViewById(R.id.recording_wave)
        input = findViewById(R.id.input)
        send = findViewById(R.id.send)
        mic = findViewById(R.id.mic)
        attach = findViewById(R.id.attach)

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.contact_header).setOnClickListener {
            startActivity(Intent(this, ContactDetailActivity::class.java).putExtra("other", other))
        }
        findViewById<View>(R.id.lock_banner_action).setOnClickListener { maybeUnlock(auto = false) }

        // A tap on a locked bubble passes auto = false, so it always attempts an unlock, even
        // after the automatic attempt was used.
        adapter = MessageAdapter(
            self = m.username,
            onLongPress = { b, _ -> onLongPress(b) },
            onLockedTap = { maybeUnlock(auto = false) },
            onMediaTap = ::onMediaTap,
            onVoiceTap = ::onVoiceTap,
            onQuoteTap = ::onQuoteTap,
            onReactionTap = ::onReactionTap,
        )
        list = findViewById(R.id.message_list)
        // stackFromEnd keeps a short conversation at the bottom, next to the composer.
        list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        list.adapter = adapter

        // Every change to non-blank text sends typing = true again, as long as the setting is on.
        // Only clearing the field sends the stop signal.
        input.addTextChangedListener(ChatFragmentWatcher { t ->
            updateComposer()
            // Typing on while there is text, off once it is cleared.
            if (t.isNotBlank()) {
                if (settings.typingIndicatorsEnabled) { m.sendTypingAsync(other, true); typingOut = true }
            } else stopTypingOut()
        })
        // While recording, updateComposer keeps send visible, and it then finishes and sends the
        // voice note instead of the text.
        send.setOnClickListener { if (recordingUid != null) finishRecording() else onSend() }
        mic.setOnClickListener {
            // Starts recording directly when RECORD_AUDIO is already granted. Otherwise it asks
            // first, and askMic starts recording on consent.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) startRecording()
            else askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
        attach.setOnClickListener { showAttachSheet() }
        findViewById<View>(R.id.recording_cancel).setOnClickListener { cancelRecording() }
        // Cancelling an edit also empties the field, because it held the old message text.
        // Cancelling a reply keeps what was typed.
        findViewById<View>(R.id.reply_cancel).setOnClickListener {
            if (editTarget != null) input.setText("")
            clearReply()
        }
        updateComposer()

        // Read marks only while the screen is in front; otherwise new messages just show up.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.RESUMED) { collectIncoming() } }
        // repeatOnLifecycle cancels these collectors at onStop and starts fresh ones at the next
        // onStart.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { MessageEvents.incoming.collect(IncomingRefreshCollector(this@ConversationActivity)) }
                launch { collectTyping(this@ConversationActivity) }
                launch { collectControl(this@ConversationActivity) }
                launch { collectMeta(this@ConversationActivity) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so a look changed while this screen was in the background
        // shows on return.
        applyLook()
        renderContact()
        refresh()
        // runCatching keeps a failure to clear the notification from ending the resume work.
        runCatching { PushNotify.clear(this, other) }
        lifecycleScope.launch {
            // One receive pass, then everything up to now counts as read.
            runCatching { withContext(Dispatchers.IO) { receiveIncoming(this@ConversationActivity) } }
            // Runs after the receive pass, so messages fetched by that pass also count as read.
            withContext(Dispatchers.IO) { m.markRead(other) }
            MessageEvents.emitMeta(other)
            refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        stopTypingOut()
        stopVoice()
        // A recording still running when the screen leaves is discarded, not sent.
        if (recordingUid != null) cancelRecording()
    }

    override fun onStop() {
        super.onStop()
        // A pass still running is abandoned; the next resume picks up where it stopped.
        sealGeneration++
        decrypting = false
    }

    override fun onDestroy() {
        super.onDestroy()
        ticker.removeCallbacksAndMessages(null)
        // Releases the player directly. ticker callbacks were already removed, so voiceTick cannot
        // touch the released player.
        player?.release()
        player = null
    }

    // --- loading and rendering ---------------------------------------------------------------

    /** Reload rows and reactions, then redraw. */
    internal fun refresh() {
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch {
            // Both queries run in one IO switch, and the result is destructured as a pair.
            val (msgs, reacts) = withContext(Dispatchers.IO) { m.messages(other) to m.reactionsOf(other) }
            // A replaced content (edit, tombstone) drops what was opened from the old one.
            val before = rows.associateBy({ it.uid }, { it.contentBlob })
            // For example, if a row's blob changed from A to B, its opened content and its failed
            // mark are dropped. pendingSealed then lists it again, and maybeUnlock at the end
            // reopens it. Rows that are new to this load are not in `before` and are skipped.
            for (r in msgs) if (before.containsKey(r.uid) && before[r.uid] != r.contentBlob) {
                contentCache.remove(r.uid)
                undecryptable.remove(r.uid)
            }
            rows = msgs
            reactions = reacts
            render()
            renderHeader()
            // Runs after every load, so newly arrived sealed rows open on their own once the chat
            // is unlocked.
            maybeUnlock(auto = true)
        }
    }

    /** Build the list items from the loaded rows and what is opened or in flight. */
    internal fun render() {
        // Returns silently when the adapter is not set yet; the next call after setup draws the
        // list.
        if (!::adapter.isInitialized) return
        // Rows with an empty uid are left out, so they never resolve as the target of a quote.
        val byUid = rows.filter { it.uid.isNotEmpty() }.associateBy { it.uid }
        val items = ArrayList<MessageAdapter.Item>()
        // Long.MIN_VALUE differs from any day key, so the first item always gets a header.
        var day = Long.MIN_VALUE
        var anySealed = false
        // Adds a header whenever the day changes between consecutive items. A row at 23:50
        // followed by one at 00:10 yields two headers. Placeholders share the same tracker, so a
        // send on the same day as the last row adds no header.
        fun header(ts: Long) {
            val key = TimeFormat.dayKey(ts)
            if (key != day) { items += MessageAdapter.Item.DateHeader(TimeFormat.daySeparator(this, ts)); day = key }
        }
        for (msg in rows) {
            header(msg.ts)
            val b = bubbleFor(msg, byUid)
            if (b.sealed) anySealed = true
            items += b
        }
        for ((uid, p) in sending) {
            header(p.first.ts)
            // Upload bubbles carry no text and are never sealed. Their progress comes from
            // transfers under the same uid.
            items += MessageAdapter.Item.Bubble(p.first, "", false, attachment = p.second,
                localFile = p.first.localPath?.let(::File), transfer = transfers[uid])
        }
        adapter.submit(items)
        lockBanner.visibility = if (anySealed) View.VISIBLE else View.GONE
        findViewById<View>(R.id.chat_empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Follow the end of the list when something new arrives there.
        val tail = (items.lastOrNull() as? MessageAdapter.Item.Bubble)?.msg?.uid
        // Redraws for reactions, progress or highlights keep the same last uid, so they do not
        // pull the user away from where they scrolled.
        if (tail != tailUid) {
            tailUid = tail
            if (items.isNotEmpty()) list.scrollToPosition(items.size - 1)
        }
    }

    private fun bubbleFor(msg: Db.Msg, byUid: Map<String, Db.Msg>): MessageAdapter.Item.Bubble {
        val c = contentCache[msg.uid]
        // Plain text stored beside a blob (our own replies) shows as is; the rest waits for the key.
        val sealed = !msg.deleted && msg.contentBlob != null && c == null &&
            (msg.plainCache == null || msg.mediaKind != null)
        // The quote inside opened content wins. Otherwise one is built from the replied-to row if
        // it is loaded, credited to us for outgoing rows and to the peer otherwise.
        val quote = c?.quote ?: msg.replyTo?.let { rt ->
            byUid[rt]?.let { q -> Messenger.Quote(rt, if (q.outgoing) m.username else other, snippetOf(q)) }
        }
        return MessageAdapter.Item.Bubble(
            msg = msg,
            text = if (sealed || msg.deleted) "" else c?.text ?: msg.plainCache ?: "",
            sealed = sealed,
            attachment = c?.attachment,
            preview = c?.preview,
            quote = quote,
            reactions = reactions[msg.uid].orEmpty(),
            localFile = msg.localPath?.let(::File),
            transfer = transfers[msg.uid],
            highlight = msg.uid == highlightUid,
        )
    }

    /** Short text of a message for a quote. */
    private fun snippetOf(q: Db.Msg): String {
        val c = contentCache[q.uid]
        // Tries opened text first, then plainCache, then the locked label for an unopened text
        // blob, and finally the media label. For example, a photo with no caption gets the media
        // label.
        return c?.text?.takeIf { it.isNotBlank() } ?: q.plainCache?.takeIf { it.isNotBlank() }
            ?: if (c == null && q.contentBlob != null && q.mediaKind == null) getString(R.string.chat_locked_bubble)
            else m.mediaPreviewLabel(q.mediaKind, q.viewOnce)
    }

    /** Name, picture and the typing / last-seen line. */
    private fun renderContact() {
        val name = m.displayOf(other)
        findViewById<TextView>(R.id.name).text = name
        findViewById<ImageView>(R.id.avatar).setImageDrawable(
            Avatars.drawable(other, name, m.profileVersionOf(other)) { m.avatarOf(other) },
        )
        renderHeader()
    }

    internal fun renderHeader() {
        val lastSeen = m.lastSeenOf(other)
        // Typing shows only while the setting is on. It takes priority over the last-seen text.
        val typing = settings.typingIndicatorsEnabled && peerTypingUntil > System.currentTimeMillis()
        subtitle.text = if (typing) getString(R.string.chat_typing)
            else PresenceText.format(this, lastSeen) ?: getString(R.string.chat_e2ee_subtitle)
        onlineDot.visibility = if (PresenceText.isOnline(lastSeen)) View.VISIBLE else View.GONE
    }

    private fun applyLook() {
        val look = ChatLookStore.resolved(this, other)
        val paint = ChatLookView.paint(this, look)
        // The adapter is assigned only when the paint changed, so a resume with the same look
        // leaves it as it is.
        if (adapter.look != paint) adapter.look = paint
        ChatLookView.applyBackground(
            findViewById(R.id.chat_bg_host), findViewById(R.id.chat_bg_image), findViewById(R.id.chat_bg_scrim),
            look, ChatLookStore.effectiveBackgroundFile(this, other, look),
        )
    }

    // --- sealed content ----------------------------------------------------------------------

    private fun pendingSealed(): List<Db.Msg> = rows.filter {
        // Rows marked undecryptable are not retried on every load. Only a changed blob, which
        // refresh detects, clears the mark.
        it.contentBlob != null && !it.deleted && it.uid !in contentCache && it.uid !in undecryptable
    }

    /**
     * [auto] (after every load): once unlocked, new content opens right away; before that only
     * for contacts with auto-decrypt, and only one attempt. A tap on the lock always tries.
     * Without require-biometric the key is used directly until its auth window has run out.
     */
    private fun maybeUnlock(auto: Boolean) {
        // Step order: return if a pass is running or keys are unsupported; return if nothing is
        // pending; decrypt right away if already unlocked. An automatic call stops next unless the
        // contact allows auto-decrypt and no attempt was made yet. Then the attempt is recorded,
        // and the key is used directly or through the prompt.
        if (decrypting || !ContentKey.supported) return
        val pending = pendingSealed()
        if (pending.isEmpty()) return
        if (unlocked) { startDecrypt(pending); return }
        val prefs = m.contactPrefs(other)
        if (auto && (!prefs.autoDecrypt || promptShown)) return
        promptShown = true
        // Without require-biometric, and while the auth window has not run out, no prompt is shown
        // and the chat counts as unlocked.
        if (!prefs.requireBiometric && !authNeeded) { unlocked = true; startDecrypt(pending); return }
        when (BiometricGate.availability(this)) {
            BiometricGate.Availability.AVAILABLE -> BiometricGate.prompt(
                this, getString(R.string.chat_unlock_title), getString(R.string.chat_unlock_subtitle),
                {
                    unlocked = true
                    authNeeded = false
                    toast(getString(R.string.chat_unlocked_toast))
                    // Re-reads pendingSealed instead of reusing `pending`, because rows may have
                    // loaded while the prompt was open.
                    startDecrypt(pendingSealed())
                },
                { toast(getString(R.string.chat_unlock_failed)) },
            )
            // Each case other than AVAILABLE only shows a toast. unlocked stays false, and since
            // promptShown is set, only a tap tries again.
            BiometricGate.Availability.NONE_ENROLLED -> toast(getString(R.string.lock_none_enrolled))
            else -> toast(getString(R.string.lock_unavailable))
        }
    }

    private fun startDecrypt(pending: List<Db.Msg>) {
        if (pending.isEmpty() || decrypting) return
        decrypting = true
        // Captured at launch; bumping sealGeneration afterwards marks this pass as outdated.
        val generation = sealGeneration
        lifecycleScope.launch { decryptPending(pending, generation) }
    }

    /** After the auth window ran out: end any running pass, show what stays closed locked. */
    internal fun sealContent() {
        // contentCache is not cleared, so content that is already open stays visible. Only rows
        // still pending render as locked.
        sealGeneration++
        decrypting = false
        authNeeded = true
        render()
    }

    /** The content key refuses use because its authentication has run out. */
    internal fun isAuthWindowGone(t: Throwable): Boolean =
        generateSequence(t) { it.cause }.any { it is UserNotAuthenticatedException }

    // --- composer ----------------------------------------------------------------------------

    private fun updateComposer() {
        // While recording, only the recording bar and send, used as finish, are shown. Otherwise
        // send replaces mic as soon as the field has non-blank text.
        val recording = recordingUid != null
        val hasText = !input.text.isNullOrBlank()
        recordingBar.visibility = if (recording) View.VISIBLE else View.GONE
        input.visibility = if (recording) View.GONE else View.VISIBLE
        attach.visibility = if (recording) View.GONE else View.VISIBLE
        send.visibility = if (recording || hasText) View.VISIBLE else View.GONE
        mic.visibility = if (recording || hasText) View.GONE else View.VISIBLE
    }

    private fun stopTypingOut() {
        // Sends the stop signal only if a start was sent. The flag is cleared either way.
        if (typingOut) m.sendTypingAsync(other, false)
        typingOut = false
    }

    private fun onSend() {
        // The text is trimmed, so whitespace alone never sends.
        val t = input.text.toString().trim()
        if (t.isEmpty()) return
        // The quote and edit target are read before clearReply nulls them, and the field is
        // emptied so the user can keep typing during the send.
        val quote = replyQuote
        val edit = editTarget
        input.setText("")
        clearReply()
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    when {
                        edit != null -> sendEditText(this@ConversationActivity, edit, t)
                        // The preview path is used only when previews are enabled and the text
                        // contains a URL. An edit always takes the first branch.
                        settings.linkPreviewsEnabled && LinkPreviews.firstUrl(t) != null ->
                            sendTextWithPreview(this@ConversationActivity, t, quote)
                        else -> m.sendText(other, t, quote = quote)
                    }
                }
            } catch (e: Exception) {
                toast(UiError.message(this@ConversationActivity, UiError.Where.SEND, e))
                // Nothing was stored: the text goes back into the field.
                if (input.text.isNullOrEmpty()) input.setText(t)
            }
            // Runs after both success and failure.
            refresh()
        }
    }

    private fun showBar(author: String, text: String) {
        findViewById<TextView>(R.id.reply_author).text = author
        findViewById<TextView>(R.id.reply_text).text = text
        replyBar.visibility = View.VISIBLE
    }

    private fun clearReply() {
        replyQuote = null
        editTarget = null
        replyBar.visibility = View.GONE
    }

    private fun startReply(b: MessageAdapter.Item.Bubble) {
        val msg = b.msg
        // Media without text is quoted by its media label. For example, a voice note gets the
        // voice label.
        val text = b.text.ifBlank { b.attachment?.let { m.mediaPreviewLabel(it.mediaKind, it.viewOnce) } ?: "" }
        editTarget = null
        replyQuote = Messenger.Quote(msg.uid, if (msg.outgoing) m.username else other, text)
        showBar(if (msg.outgoing) getString(R.string.msg_quote_you) else m.displayOf(other), text)
        input.requestFocus()
    }

    private fun startEdit(b: MessageAdapter.Item.Bubble) {
        replyQuote = null
        editTarget = b.msg
        showBar(getString(R.string.msg_edit_title), b.text)
        // The cursor goes to the end of the old text so the user can append to it.
        input.setText(b.text)
        input.setSelection(input.text.length)
        input.requestFocus()
    }

    // --- message actions ---------------------------------------------------------------------

    private fun onLongPress(b: MessageAdapter.Item.Bubble) {
        val msg = b.msg
        // Upload placeholders have id -1 and get no menu. Deleted rows get none either.
        if (msg.id < 0 || msg.deleted) return
        val acts = ArrayList<Pair<ChoiceSheet.Option, () -> Unit>>()
        fun add(title: Int, icon: Int, run: () -> Unit) { acts += ChoiceSheet.Option(getString(title), null, icon) to run }
        // Sealed bubbles only offer the delete actions. Copy is hidden for view-once, and edit is
        // offered only for our own text messages without media.
        if (!b.sealed) {
            add(R.string.action_reply, R.drawable.ic_reply) { startReply(b) }
            add(R.string.action_react, R.drawable.ic_emoji) { showReactPicker(msg) }
            if (b.text.isNotBlank() && !msg.viewOnce) add(R.string.action_copy_message, R.drawable.ic_copy) { copy(b.text) }
            add(R.string.action_forward, R.drawable.ic_forward) { forward(b) }
            if (msg.outgoing && msg.mediaKind == null && b.attachment == null) add(R.string.action_edit, R.drawable.ic_edit) { startEdit(b) }
        }
        add(R.string.action_delete_for_me, R.drawable.ic_delete) { confirmDelete(msg, forAll = false) }
        if (msg.outgoing) add(R.string.action_delete_for_all, R.drawable.ic_delete) { confirmDelete(msg, forAll = true) }
        // The sheet returns the index of the chosen option, which maps back to its action in the
        // same order.
        ChoiceSheet.show(this, null, acts.map { it.first }) { i -> acts[i].second() }
    }

    private fun copy(text: String) {
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(null, text))
        toast(getString(R.string.chat_copied))
    }

    private fun confirmDelete(msg: Db.Msg, forAll: Boolean) {
        MaterialAlertDialogBuilder(this)
            .setTitle(if (forAll) R.string.chat_delete_all_title else R.string.chat_delete_title)
            .setMessage(if (forAll) R.string.chat_delete_all_message else R.string.chat_delete_message)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(if (forAll) R.string.action_delete_for_all else R.string.action_delete_message) { _, _ ->
                lifecycleScope.launch {
                    // Deleting for everyone is handled by deleteForEveryone. Deleting for me
                    // removes only the local row by id.
                    if (forAll) deleteForEveryone(msg)
                    else {
                        withContext(Dispatchers.IO) { m.deleteMessage(msg.id) }
                        toast(getString(R.string.chat_deleted))
                        refresh()
                    }
                }
            }
            .show()
    }

    private fun forward(b: MessageAdapter.Item.Bubble) {
        val att = b.attachment
        if (b.msg.viewOnce) { toast(getString(R.string.vo_no_forward)); return }
        // An attachment can be forwarded only once its file exists locally. Text is forwarded as
        // it is.
        if (att != null && b.localFile?.isFile != true) { toast(getString(R.string.err_forward_needs_download)); return }
        // The current peer is left out of the targets. With no other contacts, a toast is shown
        // instead.
        val targets = m.contactsWithDisplay().filter { it.first != other }
        if (targets.isEmpty()) { toast(getString(R.string.chat_new_empty)); return }
        ChoiceSheet.show(this, getString(R.string.action_forward),
            targets.map { ChoiceSheet.Option(it.second, "@${it.first}") }) { i ->
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { doForwardSend(att, b.localFile, targets[i].first, b) }
                    toast(getString(R.string.chat_forwarded))
                } catch (e: Exception) {
                    toast(UiError.message(this@ConversationActivity, UiError.Where.SEND, e))
                }
            }
        }
    }

    /**
     * Takes the first reaction by our username, or null if we have not reacted.
     */
    private fun ownReaction(msg: Db.Msg): String? = reactions[msg.uid]?.firstOrNull { it.actor == m.username }?.emoji

    private fun showReactPicker(msg: Db.Msg) {
        val mine = ownReaction(msg)
        ChoiceSheet.show(this, getString(R.string.action_react),
            EMOJIS.map { ChoiceSheet.Option(it, checked = it == mine) }) { i ->
            react(msg, EMOJIS[i], drop = EMOJIS[i] == mine)
        }
    }

    private fun onReactionTap(b: MessageAdapter.Item.Bubble) {
        // Without a reaction of ours, the tap opens the picker directly. Otherwise a sheet offers
        // removing it or picking another.
        val mine = ownReaction(b.msg) ?: return showReactPicker(b.msg)
        ChoiceSheet.show(this, getString(R.string.reaction_remove_title), listOf(
            ChoiceSheet.Option(getString(R.string.reaction_remove), mine),
            ChoiceSheet.Option(getString(R.string.action_react), null, R.drawable.ic_emoji),
        )) { i -> if (i == 0) react(b.msg, mine, drop = true) else showReactPicker(b.msg) }
    }

    private fun react(msg: Db.Msg, emoji: String, drop: Boolean) {
        lifecycleScope.launch {
            try { withContext(Dispatchers.IO) { sendReactionFor(msg, emoji, drop) } }
            catch (e: Exception) { toast(UiError.message(this@ConversationActivity, UiError.Where.SEND, e)) }
            // Refreshes after failures too, so the list matches what was actually stored.
            refresh()
        }
    }

    private fun onQuoteTap(uid: String) {
        // indexOfUid searches the current items and gives a negative value when the quoted message
        // is not in the list.
        val i = adapter.indexOfUid(uid)
        if (i < 0) { toast(getString(R.string.chat_quote_gone)); return }
        list.scrollToPosition(i)
        highlightUid = uid
        render()
        // Clears the highlight only if it still belongs to this uid, so an older timer cannot cut
        // short the highlight of a later tap.
        ticker.postDelayed({ if (highlightUid == uid) { highlightUid = null; render() } }, 1_500)
    }

    // --- attachments -------------------------------------------------------------------------

    private fun showAttachSheet() {
        val dialog = BottomSheetDialog(this, R.style.Theme_Aegis_BottomSheet)
        val sheet = LayoutInflater.from(dialog.context).inflate(R.layout.sheet_attach, null)
        // Each tile stores its view-once flag, then launches the picker for its MIME pattern.
        fun tile(id: Int, mime: String, once: Boolean) = sheet.findViewById<View>(id).setOnClickListener {
            dialog.dismiss()
            pickViewOnce = once
            pickMedia.launch(mime)
        }
        tile(R.id.tile_photo, "image/*", false)
        tile(R.id.tile_video, "video/*", false)
        tile(R.id.tile_file, "*/*", false)
        tile(R.id.tile_once, "image/*", true)
        // The per-file limit from the relay; without an answer the hint stays hidden.
        val hint = sheet.findViewById<TextView>(R.id.attach_hint)
        lifecycleScope.launch {
            // Any failure becomes null, which leaves the hint hidden.
            val limits = runCatching { withContext(Dispatchers.IO) { fetchBlobLimits(this@ConversationActivity) } }.getOrNull()
            if (limits != null) {
                hint.text = getString(R.string.attach_hint_e2e, MediaFiles.humanSize(limits.maxBlobBytes))
                hint.visibility = View.VISIBLE
            }
        }
        dialog.setContentView(sheet)
        dialog.show()
    }

    /** A stand-in row for media still being uploaded. */
    private fun placeholder(
        uid: String, file: File, mime: String, name: String, kind: String,
        viewOnce: Boolean = false, durationMs: Long = 0, waveform: IntArray? = null,
    ): Pair<Db.Msg, Attachment> =
        Db.Msg(-1, other, true, System.currentTimeMillis(), "MEDIA", null, null, uid = uid,
            mediaKind = kind, viewOnce = viewOnce, localPath = file.absolutePath) to
            Attachment("", ByteArray(0), ByteArray(0), ByteArray(0), file.length(), mime, name, kind,
                viewOnce, durationMs, null, waveform)

    private fun sendUri(uri: Uri, viewOnce: Boolean) {
        // A single uid ties together the placeholder, the transfer progress and the stored
        // message.
        val uid = Messenger.newUid()
        val quote = replyQuote
        clearReply()
        lifecycleScope.launch {
            try {
                val picked = withContext(Dispatchers.IO) { importPicked(this@ConversationActivity, uri, uid) }
                val kind = MediaFiles.kindFor(picked.mime)
                // View-once is kept only for images. For other kinds the flag is dropped.
                sending[uid] = placeholder(uid, picked.file, picked.mime, picked.displayName, kind, viewOnce && kind == "IMAGE")
                render()
                withContext(Dispatchers.IO) { sendPicked(this@ConversationActivity, picked, viewOnce, quote, uid) }
            } catch (e: Exception) {
                toast(UiError.mediaMessage(this@ConversationActivity, e))
            }
            // Runs after success and failure alike. The following refresh shows the stored row in
            // place of the placeholder.
            sending.remove(uid)
            transfers.remove(uid)
            refresh()
        }
    }

    /** Run [then] with the local file of [b], downloading it first when needed. */
    private fun withLocalFile(b: MessageAdapter.Item.Bubble, then: (File) -> Unit) {
        // An existing local file is used at once, and no download starts.
        b.localFile?.takeIf { it.isFile }?.let { then(it); return }
        val uid = b.msg.uid
        // Placeholders, which have id -1, are never downloaded. An entry in transfers means a
        // download for that uid is already running, so a second tap does nothing.
        if (b.msg.id < 0 || transfers.containsKey(uid)) return
        // The zero-progress entry redraws the bubble with progress right away.
        transfers[uid] = Transfer(0, 0)
        lifecycleScope.launch {
            val file = try {
                withContext(Dispatchers.IO) { downloadAttachmentFile(b.msg) }
            } catch (e: Exception) {
                toast(UiError.mediaMessage(this@ConversationActivity, e))
                null
            }
            transfers.remove(uid)
            refresh()
            // The callback runs only after a successful download.
            if (file != null) then(file)
        }
    }

    private fun onMediaTap(b: MessageAdapter.Item.Bubble) {
        val msg = b.msg
        if (msg.viewOnce) {
            // A view-once item opens the viewer only if it is incoming and not yet opened. Every
            // view-once tap ends here.
            if (!msg.outgoing && !msg.opened) {
                startActivity(Intent(this, ViewOnceActivity::class.java)
                    .putExtra("other", other).putExtra("messageId", msg.id))
            }
            return
        }
        val att = b.attachment ?: return
        withLocalFile(b) { file -> openMedia(att, file) }
    }

    private fun openMedia(att: Attachment, file: File) {
        // Images open in the in-app viewer. Other files go to an external app through FileProvider
        // with read permission.
        if (att.mediaKind == "IMAGE") {
            startActivity(Intent(this, MediaViewerActivity::class.java).putExtra("path", file.absolutePath))
            return
        }
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, att.mime.ifBlank { MediaFiles.guessMime(file.name) })
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            toast(getString(R.string.err_media_open))
        } catch (e: IllegalArgumentException) {
            toast(getString(R.string.err_media_open))
        }
    }

    // --- voice notes -------------------------------------------------------------------------

    private fun startRecording() {
        if (recordingUid != null) return
        // Playback stops first, so playing and recording never overlap.
        stopVoice()
        val uid = Messenger.newUid()
        if (!recorder.start(uid)) { toast(getString(R.string.err_mic_failed)); return }
        recordingUid = uid
        levels.clear()
        recordingWave.bars = IntArray(0)
        recordingTime.text = MediaFiles.humanDuration(0)
        // Each level is appended and the oldest dropped after 40; the 41st level removes the
        // first. The callback finishes the recording itself once elapsed reaches MAX_MS.
        recorder.onLevel = { level, elapsed ->
            levels += level
            if (levels.size > 40) levels.removeAt(0)
            recordingWave.bars = levels.toIntArray()
            recordingTime.text = MediaFiles.humanDuration(elapsed)
            if (elapsed >= VoiceRecorder.MAX_MS) finishRecording()
        }
        stopTypingOut()
        updateComposer()
    }

    private fun cancelRecording() {
        // The callback is detached first, so a late level cannot update the bar or finish the
        // recording.
        recorder.onLevel = null
        recorder.cancel()
        recordingUid = null
        updateComposer()
    }

    private fun finishRecording() {
        val uid = recordingUid ?: return
        recorder.onLevel = null
        // recordingUid is cleared before stop, so a second call returns at the null check.
        recordingUid = null
        updateComposer()
        // A null result from stop shows the too-short toast and sends nothing.
        val rec = recorder.stop() ?: run { toast(getString(R.string.err_voice_short)); return }
        val quote = replyQuote
        clearReply()
        // The voice placeholder takes its duration and waveform from the stopped recording.
        sending[uid] = placeholder(uid, rec.file, "audio/mp4", rec.file.name, "VOICE",
            durationMs = rec.durationMs, waveform = rec.waveform)
        render()
        lifecycleScope.launch {
            try { withContext(Dispatchers.IO) { finishRecordingSend(rec, quote, uid) } }
            catch (e: Exception) { toast(UiError.mediaMessage(this@ConversationActivity, e)) }
            // The placeholder and progress are removed after success and failure alike, and
            // refresh loads the stored row.
            sending.remove(uid)
            transfers.remove(uid)
            refresh()
        }
    }

    private fun onVoiceTap(b: MessageAdapter.Item.Bubble) {
        // Tapping the voice note that is playing stops it. Any other note is downloaded if needed
        // and then played.
        if (adapter.playingUid == b.msg.uid) { stopVoice(); return }
        withLocalFile(b) { file -> playVoice(b.msg.uid, file) }
    }

    private fun playVoice(uid: String, file: File) {
        stopVoice()
        val p = MediaPlayer()
        try {
            p.setDataSource(file.absolutePath)
            // prepare runs synchronously on the main thread. If it fails, the player is released
            // and no state changes.
            p.prepare()
        } catch (e: Exception) {
            p.release()
            toast(UiError.mediaMessage(this, e))
            return
        }
        // Finishing playback goes through stopVoice, which resets the adapter's progress.
        p.setOnCompletionListener { stopVoice() }
        p.start()
        player = p
        adapter.playingUid = uid
        adapter.playingProgress = 0f
        adapter.refreshVoice(uid)
        ticker.post(voiceTick)
    }

    private val voiceTick = object : Runnable {
        override fun run() {
            val p = player ?: return
            val uid = adapter.playingUid ?: return
            // Progress is position divided by duration, for example 3000 of 12000 ms gives 0.25. A
            // non-positive duration gives 0.
            adapter.playingProgress = if (p.duration > 0) p.currentPosition / p.duration.toFloat() else 0f
            adapter.refreshVoice(uid)
            // Reschedules every 100 ms until the player or playingUid is null.
            ticker.postDelayed(this, 100)
        }
    }

    private fun stopVoice() {
        ticker.removeCallbacks(voiceTick)
        // The tick is removed and the player stopped before release. runCatching covers stop
        // throwing in states where the player cannot stop.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        // When nothing was playing, nothing is redrawn.
        val uid = adapter.playingUid ?: return
        adapter.playingUid = null
        adapter.playingProgress = 0f
        adapter.refreshVoice(uid)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        const val EXTRA_OTHER = "other"
        // The picker shows these in this order, and the chosen index is looked up in this same
        // list.
        private val EMOJIS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

        /** Opens the conversation with [peer] (a contact handle). */
        fun intent(ctx: Context, peer: String): Intent =
            Intent(ctx, ConversationActivity::class.java).putExtra(EXTRA_OTHER, peer)
    }
}
