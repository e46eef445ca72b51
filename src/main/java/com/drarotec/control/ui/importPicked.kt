package com.drarotec.control.ui

import android.net.Uri

import com.drarotec.control.messaging.media.MediaFiles

/** Import a picked file for sending under the given message uid. */
fun importPicked(activity: ConversationActivity, uri: Uri, uid: String): MediaFiles.Picked {
    // The same uid should later key the transfer for this file.
    return MediaFiles.importUri(activity, uri, uid)
}
