/*
 * Sends the new text for the target message's uid to the current peer.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.data.Db

fun sendEditText(activity: ConversationActivity, editTarget: Db.Msg, t: String) {
    activity.m.sendEdit(activity.other, editTarget.uid, t)
}
