/*
 * Shows either a registration form or the conversation list, depending on whether Messenger.get
 * returns an account. Registration checks handle, display name and invite, submits off the main
 * thread, clears the stashed invite, starts ChatConnectionService and then calls showState again.
 * The list is rebuilt by refresh on the IO dispatcher and handed to the adapter, and pull fetches
 * waiting messages before refreshing. Scanning runs from scan through the camera permission to
 * openScanner. That puts an overlay on the fragment's root view and keeps its callback in
 * onScanned until one QR code is decoded or closeScanner runs. The back callback is enabled only
 * while that overlay exists.
 */
package com.drarotec.control.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.drarotec.control.AegisApp
import com.drarotec.control.R
import com.drarotec.control.messaging.ChatConnectionService
import com.drarotec.control.messaging.Handles
import com.drarotec.control.messaging.Messenger
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chat tab. Without an account it shows the register view (handle, display name,
 * invite link or token; a stashed invite from [ShellActivity] is filled in). Once
 * registered it shows the conversation list: rows from [Messenger.conversations],
 * pin / mute / archive on long press, a tap opens [ConversationActivity]. Contacts are
 * added by pasting or scanning an invite; the list refreshes on [MessageEvents] and
 * on pull to refresh.
 */
class ChatFragment : Fragment(R.layout.fragment_chat) {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var registerView: View
    private lateinit var conversationsView: View
    private lateinit var handleLayout: TextInputLayout
    private lateinit var displayLayout: TextInputLayout
    private lateinit var inviteLayout: TextInputLayout
    private lateinit var handleInput: EditText
    private lateinit var displayInput: EditText
    private lateinit var inviteInput: EditText
    private lateinit var regStatus: TextView
    private lateinit var regSubmit: Button
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var emptyState: View
    /**
     * Built once per fragment instance, so it outlives a recreated view. Taps go to open and long
     * presses go to showFlags.
     */
    private val adapter = ConversationAdapter(onClick = ::open, onLongClick = ::showFlags)

    /**
     * Null means no account. showState reloads it each time it runs, so a fresh registration is
     * picked up.
     */
    private var messenger: Messenger? = null
    /**
     * Toggled from the menu. refresh drops archived rows unless this is true.
     */
    private var showArchived = false

    // The handle follows the display name until the user types one of their own.
    private var handleEdited = false
    /**
     * Set only around the programmatic setText of the handle. It stops that automatic text from
     * counting as the user's own edit.
     */
    private var autoFill = false

    // The embedded scanner while it is shown, and what to do with its result.
    private var scanner: View? = null
    /**
     * Callback for the overlay currently shown. closeScanner clears it.
     */
    private var onScanned: ((String) -> Unit)? = null
    /**
     * Callback waiting for the camera permission result. The launcher takes it and clears it, so a
     * later result never reuses an old one.
     */
    private var pendingScan: ((String) -> Unit)? = null

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is started.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val then = pendingScan
        pendingScan = null
        if (granted && then != null) openScanner(then)
        else toast(getString(R.string.err_camera_denied))
    }

    /**
     * Starts disabled so back behaves normally. openScanner turns it on and closeScanner turns it
     * off again.
     */
    private val backWhileScanning = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = closeScanner()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.chat_toolbar)
        registerView = view.findViewById(R.id.view_register)
        conversationsView = view.findViewById(R.id.view_conversations)
        handleLayout = view.findViewById(R.id.handle_layout)
        displayLayout = view.findViewById(R.id.display_layout)
        inviteLayout = view.findViewById(R.id.invite_layout)
        handleInput = view.findViewById(R.id.handle_input)
        displayInput = view.findViewById(R.id.display_input)
        inviteInput = view.findViewById(R.id.invite_input)
        regStatus = view.findViewById(R.id.reg_status)
        regSubmit = view.findViewById(R.id.reg_submit)
        swipe = view.findViewById(R.id.swipe_refresh)
        emptyState = view.findViewById(R.id.empty_state)

        // Bound to the view lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backWhileScanning)
        toolbar.setOnMenuItemClickListener { onMenu(it.itemId) }

        // --- register view ---
        displayInput.addTextChangedListener(ChatFragmentWatcher { display ->
            displayLayout.error = null
            // Example: typing the display name "Ann" sets the handle to
            // Handles.fromDisplayName("Ann"). The handle watcher then sees autoFill as true and
            // leaves handleEdited false.
            if (!handleEdited) {
                autoFill = true
                handleInput.setText(Handles.fromDisplayName(display))
                autoFill = false
            }
        })
        handleInput.addTextChangedListener(ChatFragmentWatcher { handle ->
            handleLayout.error = null
            // Clearing the handle makes handleEdited false again, so the display name drives the
            // handle once more.
            if (!autoFill) handleEdited = handle.isNotEmpty()
        })
        inviteInput.addTextChangedListener(ChatFragmentWatcher { inviteLayout.error = null })
        view.findViewById<View>(R.id.reg_scan).setOnClickListener {
            scan { text ->
                inviteInput.setText(text)
                // The "dn" entry of the scanned invite, if present, names the sender in the
                // confirmation toast.
                val from = Messenger.inviteParts(text)["dn"]
                toast(if (from.isNullOrBlank()) getString(R.string.reg_scan_ok)
                      else getString(R.string.reg_scan_ok_from, from))
            }
        }
        regSubmit.setOnClickListener { register() }

        // --- conversation list ---
        val list = view.findViewById<RecyclerView>(R.id.conversation_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        swipe.setOnRefreshListener { pull(userAsked = true) }
        view.findViewById<View>(R.id.empty_action).setOnClickListener { showAddContact() }

        // Both collectors run in the view's lifecycle scope and are cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch { collectIncoming() }
        viewLifecycleOwner.lifecycleScope.launch { collectMeta() }

        showState()
    }

    override fun onResume() {
        super.onResume()
        // Pauses and resumes the overlay's camera along with the fragment.
        scanner?.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)?.resume()
        // A quiet pull on every resume, only with an account. Failures are logged rather than
        // shown.
        if (messenger != null) pull(userAsked = false)
    }

    override fun onPause() {
        super.onPause()
        scanner?.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)?.pause()
    }

    /** Register view without an account, conversation list with one. */
    private fun showState() {
        messenger = Messenger.get(requireContext())
        val registered = messenger != null
        registerView.visibility = if (registered) View.GONE else View.VISIBLE
        conversationsView.visibility = if (registered) View.VISIBLE else View.GONE
        // Before registration every toolbar menu item is hidden.
        for (i in 0 until toolbar.menu.size()) toolbar.menu.getItem(i).isVisible = registered
        val m = messenger
        if (m == null) {
            toolbar.title = getString(R.string.reg_title)
            toolbar.subtitle = null
            // An invite opened before registering was stashed by ShellActivity.
            val stashed = stashedInvite()
            // Fills the field only when it is blank, so text the user typed is never overwritten.
            if (stashed != null && inviteInput.text.isNullOrBlank()) inviteInput.setText(stashed)
        } else {
            toolbar.title = getString(R.string.chat_title)
            toolbar.subtitle = getString(R.string.chat_signed_in_as, m.displayName)
            updateArchivedTitle()
            refresh()
        }
    }

    // --- registration --------------------------------------------------------

    private fun register() {
        // Normalised before validation, for example " Ann " becomes "ann". Each check returns a
        // string resource or null. The first field that fails shows its error and stops
        // submission.
        val handle = handleInput.text.toString().trim().lowercase()
        Handles.validationError(handle)?.let { handleLayout.error = getString(it); return }
        val display = displayInput.text.toString().trim()
        Handles.displayError(display)?.let { displayLayout.error = getString(it); return }
        val stashed = stashedInvite()
        // A typed invite takes precedence. An empty field falls back to the stashed one. If there
        // is neither, inviteToken gets an empty string.
        val raw = inviteInput.text.toString().trim().ifEmpty { stashed.orEmpty() }
        val token = Messenger.inviteToken(raw)
        // No usable token means nothing is sent.
        if (token == null) {
            inviteLayout.error = getString(R.string.err_invite_missing)
            return
        }
        // Disabled while the request runs so it cannot be submitted twice. The finally block
        // re-enables it on success and on failure.
        regSubmit.isEnabled = false
        regStatus.text = getString(R.string.reg_in_progress)
        // The application context is taken before launching. It is used both inside the IO block
        // and after it.
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    submitRegistration(handle, token, display, raw)
                    // A stashed friend link other than the one used to register is imported too.
                    if (stashed != null && stashed != raw && Messenger.hasFriendPayload(stashed)) {
                        Messenger.get(ctx)?.let { importInviteOther(it, stashed) }
                    }
                }
                // The stash is removed only after a successful registration. After an error it
                // stays for the next attempt.
                ctx.getSharedPreferences(ShellActivity.PENDING_PREFS, Context.MODE_PRIVATE)
                    .edit().remove(ShellActivity.PENDING_INVITE).apply()
                regStatus.text = ""
                toast(getString(R.string.reg_done))
                ChatConnectionService.start(ctx)
                // Switches to the conversation list, since Messenger.get now finds the account.
                showState()
            } catch (e: Exception) {
                // The error text goes to the status line, and the form stays as it is.
                regStatus.text = UiError.message(ctx, UiError.Where.REGISTER, e)
            } finally {
                regSubmit.isEnabled = true
            }
        }
    }

    /**
     * A blank stored value counts as no invite.
     */
    private fun stashedInvite(): String? =
        requireContext().getSharedPreferences(ShellActivity.PENDING_PREFS, Context.MODE_PRIVATE)
            .getString(ShellActivity.PENDING_INVITE, null)?.takeIf { it.isNotBlank() }

    // --- conversation list ---------------------------------------------------

    /** Reloads the rows from the database; archived rows only while they are shown. */
    fun refresh() {
        // Without an account or a view there is nothing to show. The view check matters because
        // viewLifecycleOwner throws when no view exists.
        val m = messenger ?: return
        if (view == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                // For example, with three conversations of which one is archived, two rows are
                // shown unless showArchived is true.
                m.conversations().filter { showArchived || !it.archived }.map { c ->
                    ConversationAdapter.Row(
                        other = c.other,
                        display = m.displayOf(c.other),
                        preview = c.preview,
                        lastTs = c.lastTs,
                        unread = c.unread,
                        profileVersion = m.profileVersionOf(c.other),
                        avatar = { m.avatarOf(c.other) },
                        online = PresenceText.isOnline(m.lastSeenOf(c.other)),
                        muted = c.muted,
                        pinned = c.pinned,
                        archived = c.archived,
                    )
                }
            }
            adapter.submit(rows)
            // The empty-state view appears exactly when no rows pass the filter.
            emptyState.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /** Fetches waiting messages once, then redraws the list. */
    private fun pull(userAsked: Boolean) {
        val m = messenger ?: return
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Fetches on the IO dispatcher. The catch below keeps a failed fetch from skipping
                // the redraw.
                withContext(Dispatchers.IO) { pullIncoming(m) }
            } catch (e: Exception) {
                // Only a pull the user asked for reports its failure.
                if (userAsked) toast(UiError.message(ctx, UiError.Where.GENERIC, e))
                else Log.w(TAG, "pull failed: ${e.message}")
            }
            // Runs after success and after a caught failure, so the pull-to-refresh spinner always
            // stops.
            swipe.isRefreshing = false
            refresh()
        }
    }

    private fun open(row: ConversationAdapter.Row) {
        startActivity(ConversationActivity.intent(requireContext(), row.other))
    }

    /** Long press: pin, mute or archive the conversation. */
    private fun showFlags(row: ConversationAdapter.Row): Boolean {
        // Returns false without an account, so the long press is not consumed.
        val m = messenger ?: return false
        val options = listOf(
            ChoiceSheet.Option(getString(if (row.pinned) R.string.action_unpin else R.string.action_pin), null, R.drawable.ic_pin),
            ChoiceSheet.Option(getString(if (row.muted) R.string.action_unmute else R.string.action_mute), null, R.drawable.ic_mute),
            ChoiceSheet.Option(getString(if (row.archived) R.string.action_unarchive else R.string.action_archive), null, R.drawable.ic_archive),
        )
        ChoiceSheet.show(requireContext(), row.display, options) { i ->
            val (column, on, done) = when (i) {
                0 -> Triple("pinned", !row.pinned, if (row.pinned) R.string.toast_unpinned else R.string.toast_pinned)
                1 -> Triple("muted", !row.muted, if (row.muted) R.string.toast_unmuted else R.string.toast_muted)
                else -> Triple("archived", !row.archived, if (row.archived) R.string.toast_unarchived else R.string.toast_archived)
            }
            viewLifecycleOwner.lifecycleScope.launch {
                // The column name string selects which flag setConversationFlag writes.
                withContext(Dispatchers.IO) { m.setConversationFlag(row.other, column, on) }
                toast(getString(done))
                refresh()
            }
        }
        return true
    }

    private fun onMenu(id: Int): Boolean {
        when (id) {
            R.id.action_my_invite -> startActivity(Intent(requireContext(), InviteActivity::class.java))
            R.id.action_add_contact -> showAddContact()
            R.id.action_scan -> scan { addContact(it) }
            R.id.action_archived -> {
                // Flips the filter, renames the menu item to match, then reloads the rows.
                showArchived = !showArchived
                updateArchivedTitle()
                refresh()
            }
            R.id.action_profile -> startActivity(Intent(requireContext(), ProfileActivity::class.java))
            R.id.action_settings -> startActivity(Intent(requireContext(), SettingsActivity::class.java))
            R.id.action_app_lock -> {
                val settings = (requireActivity().application as AegisApp).settings
                // Toggles the stored setting. The toast reads the new value back.
                settings.appLockEnabled = !settings.appLockEnabled
                toast(getString(if (settings.appLockEnabled) R.string.app_lock_on else R.string.app_lock_off))
            }
            else -> return false
        }
        return true
    }

    private fun updateArchivedTitle() {
        // findItem may return null, so the title is set only if the item exists.
        toolbar.menu.findItem(R.id.action_archived)?.setTitle(
            if (showArchived) R.string.chat_hide_archived else R.string.chat_show_archived
        )
    }

    // --- adding a contact ----------------------------------------------------

    /** Paste dialog; an invite link on the clipboard is filled in. */
    private fun showAddContact() {
        val input = EditText(requireContext()).apply {
            id = R.id.invite_input
            hint = getString(R.string.reg_invite_hint)
            // Uses the clipboard's first item. It is prefilled only when
            // Messenger.hasFriendPayload accepts it.
            val clip = ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
                ?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
            if (clip != null && Messenger.hasFriendPayload(clip)) setText(clip)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.action_add_contact)
            .setView(input)
            .setPositiveButton(R.string.action_add) { _, _ -> addContact(input.text.toString().trim()) }
            .setNeutralButton(R.string.action_scan_qr) { _, _ -> scan { addContact(it) } }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun addContact(raw: String) {
        val m = messenger ?: return
        val ctx = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Imports on the IO dispatcher and gets back the contact's identifier for the
                // toast. Any exception becomes an invite-import error toast.
                val other = withContext(Dispatchers.IO) { importInviteOther(m, raw) }
                // Started after each successful import.
                ChatConnectionService.start(ctx)
                toast(getString(R.string.chat_contact_added, m.displayOf(other)))
                refresh()
            } catch (e: Exception) {
                toast(UiError.message(ctx, UiError.Where.INVITE_IMPORT, e))
            }
        }
    }

    // --- embedded scanner ----------------------------------------------------

    private fun scan(then: (String) -> Unit) {
        // With permission already granted the scanner opens at once. Otherwise the callback waits
        // in pendingScan for the permission result.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            openScanner(then)
        } else {
            pendingScan = then
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openScanner(then: (String) -> Unit) {
        // No root view, no overlay. Closing first keeps at most one overlay attached.
        val root = view as? ViewGroup ?: return
        closeScanner()
        // Inflated against the root for layout params but not attached. addView attaches it below.
        val v = LayoutInflater.from(requireContext()).inflate(R.layout.view_scanner, root, false)
        v.findViewById<TextView>(R.id.scan_title).text = getString(
            if (messenger == null) R.string.reg_scan_prompt else R.string.scan_title
        )
        v.findViewById<View>(R.id.scan_close).setOnClickListener { closeScanner() }
        val barcode = v.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)
        // Restricts decoding to QR codes.
        barcode.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        barcode.setStatusText(getString(R.string.scan_hint))
        root.addView(v)
        scanner = v
        onScanned = then
        backWhileScanning.isEnabled = true
        // decodeSingle delivers one result. A null text is ignored. The callback is read before
        // closeScanner because closeScanner clears onScanned. The text is trimmed before use.
        barcode.decodeSingle { result ->
            val text = result.text ?: return@decodeSingle
            val done = onScanned
            closeScanner()
            done?.invoke(text.trim())
        }
        // Starts the camera preview for the new overlay.
        barcode.resume()
    }

    private fun closeScanner() {
        val v = scanner ?: return
        // Stops the camera before removing the overlay from its parent.
        v.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).pause()
        (v.parent as? ViewGroup)?.removeView(v)
        scanner = null
        onScanned = null
        backWhileScanning.isEnabled = false
    }

    override fun onDestroyView() {
        // Runs before super so the overlay is still attached when it is paused and removed.
        closeScanner()
        super.onDestroyView()
    }

    private fun toast(text: String) {
        // After detach the context is null and no toast is shown.
        context?.let { Toast.makeText(it, text, Toast.LENGTH_LONG).show() }
    }

    private companion object {
        const val TAG = "AegisUX"
    }
}
