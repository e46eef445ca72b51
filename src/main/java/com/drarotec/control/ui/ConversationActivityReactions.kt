/*
 * Forwards an emoji reaction for a message's uid, with its drop flag, to other.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.data.Db

internal suspend fun ConversationActivity.sendReactionFor(msg: Db.Msg, emoji: String, drop: Boolean): String =
    m.sendReaction(other, msg.uid, emoji, drop)
