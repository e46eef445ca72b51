/*
 * Runs the delete request on the IO dispatcher; a thrown Exception becomes a long toast instead of
 * propagating.
 */
package com.drarotec.control.ui

import android.widget.Toast
import com.drarotec.control.messaging.data.Db
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Delete the message for both peers, then refresh the conversation.
internal suspend fun ConversationActivity.deleteForEveryone(msg: Db.Msg) {
        try { withContext(Dispatchers.IO) { m.sendDeleteForEveryone(other, msg.uid) } }
        catch (e: Exception) { Toast.makeText(this, UiError.message(this, UiError.Where.SEND, e), Toast.LENGTH_LONG).show() }
        // Reached after success or failure, so the list is redrawn either way.
        refresh()
    }
