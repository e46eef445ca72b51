/*
 * Lets the user edit their display name, status text and avatar, holding avatar changes in memory
 * until save. A new image comes from the photo picker or the camera (after a permission check),
 * passes through CropActivity, and is then encoded off the main thread by ProfileImages into
 * pendingAvatar; removing the avatar sets pendingRemoveAvatar instead. renderAvatar previews this
 * staged state. save validates the name, then writes and broadcasts the profile on the IO
 * dispatcher, reports how many contacts were reached and closes the screen. A Messenger must exist
 * at startup, or onCreate closes the screen at once.
 */
package com.drarotec.control.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.drarotec.control.LockManager
import com.drarotec.control.R
import com.drarotec.control.messaging.Handles
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.ProfileImages
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActivity : AppCompatActivity() {

    /**
     * Looked up again on every access and asserted non-null; onCreate finishes before any use if
     * the lookup returns null at startup.
     */
    private val messenger: Messenger get() = Messenger.get(this)!!

    private lateinit var avatarView: ImageView
    private lateinit var displayInput: EditText
    private lateinit var statusInput: EditText
    private lateinit var statusCounter: TextView
    private lateinit var handleView: TextView
    private lateinit var removeAvatar: MaterialButton

    /**
     * Staged avatar state, applied only in save: pendingAvatar holds the encoded bytes of a new
     * pick, and pendingRemoveAvatar marks a removal. Removing clears the bytes and ingesting
     * clears the flag, so the two are never set together.
     */
    private var pendingAvatar: ByteArray? = null
    private var pendingRemoveAvatar = false

    // Picked images go through the cropper, then on to ingest.
    private val pickImage =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) crop(uri)
        }

    /**
     * Kept here because the TakePicture callback receives only a success flag, not the URI it
     * wrote to.
     */
    private var cameraUri: Uri? = null
    private val takePhoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val uri = cameraUri
            if (ok && uri != null) crop(uri)
        }

    private val cropImage =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode != RESULT_OK) return@registerForActivityResult
            // Only a successful crop with a readable result reaches ingest; a cancel or a null
            // result leaves the staged avatar unchanged.
            CropActivity.result(res.data)?.let { (uri, crop) -> ingest(uri, crop) }
        }

    private fun crop(uri: Uri) = cropImage.launch(CropActivity.intent(this, uri))

    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera() else toast(getString(R.string.err_camera_denied))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every later messenger access would throw without one, so the screen closes before
        // inflating its layout.
        if (Messenger.get(this) == null) { finish(); return }
        setContentView(R.layout.activity_profile)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        avatarView = findViewById(R.id.avatar)
        displayInput = findViewById(R.id.display_input)
        statusInput = findViewById(R.id.status_input)
        statusCounter = findViewById(R.id.status_counter)
        handleView = findViewById(R.id.handle)
        removeAvatar = findViewById(R.id.avatar_remove)

        // Hard length caps on display name and status text.
        displayInput.filters = arrayOf(InputFilter.LengthFilter(Handles.DISPLAY_MAX))
        statusInput.filters = arrayOf(InputFilter.LengthFilter(Messenger.STATUS_MAX))

        displayInput.setText(messenger.displayName)
        statusInput.setText(messenger.statusText)
        handleView.text = "@" + messenger.username
        // Seeds the counter from the stored text, since the watcher is attached after setText and
        // only fires on later edits.
        updateCounter(messenger.statusText.length)

        statusInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateCounter(s?.length ?: 0)
        })

        findViewById<MaterialButton>(R.id.avatar_change).setOnClickListener { chooseSource() }
        avatarView.setOnClickListener { chooseSource() }
        removeAvatar.setOnClickListener {
            pendingAvatar = null
            pendingRemoveAvatar = true
            renderAvatar()
        }
        findViewById<MaterialButton>(R.id.profile_save).setOnClickListener { save() }

        renderAvatar()
    }

    private fun updateCounter(len: Int) {
        statusCounter.text = getString(R.string.profile_status_counter, len, Messenger.STATUS_MAX)
    }

    private fun renderAvatar() {
        // Preview what will be saved: the staged pick, else the live one.
        val shown = when {
            // A staged pick takes priority over a staged removal, which takes priority over the
            // stored avatar; after Remove followed by a new pick, ingest has cleared the flag, so
            // the new bytes show.
            pendingAvatar != null -> pendingAvatar
            pendingRemoveAvatar -> null
            else -> messenger.myAvatar()
        }
        // Falls back to the saved display name while the field is blank, so the generated
        // placeholder still has a name to draw from.
        val name = displayInput.text.toString().ifBlank { messenger.displayName }
        avatarView.setImageDrawable(
            Avatars.fromBytes(shown) ?: Avatars.drawable(messenger.username, name)
        )
        // Remove is enabled only when real image bytes are shown; an empty array counts as no
        // avatar.
        removeAvatar.isEnabled = shown != null && shown.isNotEmpty()
    }

    private fun chooseSource() {
        ChoiceSheet.show(
            this, getString(R.string.profile_avatar_pick_title),
            listOf(
                ChoiceSheet.Option(getString(R.string.profile_avatar_gallery), icon = R.drawable.ic_image),
                ChoiceSheet.Option(getString(R.string.profile_avatar_camera), icon = R.drawable.ic_camera),
            ),
        ) { which ->
            LockManager.suppressNextBackground()
            // suppressNextBackground is called before handing focus to the picker or camera. Index
            // 0 is the gallery option, listed first, and any other index takes the camera path.
            if (which == 0) {
                pickImage.launch(
                    PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        .build()
                )
            } else {
                requestCamera()
            }
        }
    }

    private fun requestCamera() {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // When permission is missing, the permission callback either launches the camera or shows
        // the denied message.
        if (granted) launchCamera() else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun launchCamera() {
        try {
            val dir = File(cacheDir, "avatar").apply { mkdirs() }
            val file = File(dir, "capture.jpg")
            // Every capture overwrites the same cache file. The authority is built from the
            // package name, and getUriForFile throws if no matching FileProvider path is
            // configured, which lands in the catch below.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            cameraUri = uri
            LockManager.suppressNextBackground()
            takePhoto.launch(uri)
        } catch (e: Exception) {
            toast(UiError.message(this, UiError.Where.GENERIC, e))
        }
    }

    private fun ingest(uri: Uri, crop: ProfileImages.Crop? = null) {
        lifecycleScope.launch {
            // A null result means the image could not be decoded, and the previously staged state
            // is kept.
            val encoded = withContext(Dispatchers.IO) { ProfileImages.encode(this@ProfileActivity, uri, crop) }
            if (encoded == null) {
                toast(getString(R.string.err_avatar_decode))
                return@launch
            }
            pendingAvatar = encoded
            pendingRemoveAvatar = false
            renderAvatar()
            // Size is shown in whole kibibytes by integer division; for example, 50,000 bytes
            // shows as 48.
            toast(getString(R.string.profile_avatar_ready, encoded.size / 1024))
        }
    }

    private fun save() {
        val name = displayInput.text.toString().trim()
        // Validation runs on the trimmed name. A non-null result is a string resource id, and the
        // save stops with that message.
        Handles.displayError(name)?.let {
            toast(getString(it))
            return
        }
        val status = statusInput.text.toString().trim()
        lifecycleScope.launch {
            val notified = withContext(Dispatchers.IO) {
                // A name that passed validation but is empty is replaced by the username, and the
                // staged avatar bytes and removal flag are handed over as they stand.
                messenger.saveProfile(
                    name.ifEmpty { messenger.username },
                    status,
                    pendingAvatar,
                    pendingRemoveAvatar,
                )
                // Announce the new profile; the result is the number of contacts reached.
                messenger.broadcastProfile()
            }
            // A count of zero selects the plain saved message; the screen closes right after the
            // toast is shown.
            Toast.makeText(
                this@ProfileActivity,
                if (notified > 0) getString(R.string.profile_saved_shared, notified)
                else getString(R.string.profile_saved),
                Toast.LENGTH_SHORT,
            ).show()
            finish()
        }
    }

    /**
     * Long-duration toast used for errors and progress notices; the save confirmation uses a short
     * one instead.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
