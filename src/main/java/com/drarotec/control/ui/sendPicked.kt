/*
 * Sends a picked file to the current peer as media, working out its kind and thumbnail first;
 * progress is reported by storing each transfer under the pending uid and redrawing the list on
 * the UI thread.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.media.MediaFiles
import com.drarotec.control.messaging.media.Transfer

fun sendPicked(
    activity: ConversationActivity,
    picked: MediaFiles.Picked,
    viewOnce: Boolean,
    quote: Messenger.Quote?,
    uid: String
): String {
    val kind = MediaFiles.kindFor(picked.mime)
    val tiny = MediaFiles.thumbnail(picked.file, picked.mime)
    // View-once is kept only for images, and duration is read only for video, so other kinds send
    // 0.
    return activity.m.sendMedia(
        activity.other, picked.file, picked.mime, picked.displayName, kind,
        viewOnce = viewOnce && kind == "IMAGE",
        durationMs = if (kind == "VIDEO") MediaFiles.durationMs(picked.file) else 0L,
        thumb = tiny,
        quote = quote,
        onProgress = { transfer: Transfer ->
            // Track the transfer under the pending message uid and redraw its progress
            activity.runOnUiThread {
                activity.transfers[uid] = transfer
                activity.adapter.notifyDataSetChanged()
            }
        }
    )
}
