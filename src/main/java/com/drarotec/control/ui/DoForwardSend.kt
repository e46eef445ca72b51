package com.drarotec.control.ui

import com.drarotec.control.messaging.media.Attachment
import java.io.File

// Re-send a message to the new recipient as a forward. If the attachment's local
// file is missing, refuse rather than send.
internal suspend fun ConversationActivity.doForwardSend(att: Attachment?, local: File?, target: String, bubble: MessageAdapter.Item.Bubble): String =
        if (att != null) {
            // check throws IllegalStateException, so nothing is sent when the file is missing.
            check(local != null && local.isFile) { "attachment not local" }
            m.sendMedia(target, local, att.mime, att.filename, att.mediaKind, forwarded = true, durationMs = att.durationMs, thumb = att.thumb, waveform = att.waveform)
        } else {
            // A bubble with no attachment is forwarded as its text alone.
            m.sendText(target, bubble.text, forwarded = true)
        }
