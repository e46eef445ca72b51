/*
 * Downloads a message's attachment, storing each transfer update by message uid, then redraws the
 * list.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.data.Db
import java.io.File

internal suspend fun ConversationActivity.downloadAttachmentFile(msg: Db.Msg): File =
    m.downloadAttachment(msg) { t -> runOnUiThread { transfers[msg.uid] = t; adapter.notifyDataSetChanged() } }
