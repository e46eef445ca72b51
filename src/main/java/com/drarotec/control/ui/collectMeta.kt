/*
 * Refreshes the conversation whenever a meta event arrives for its peer.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.MessageEvents

suspend fun collectMeta(activity: ConversationActivity) {
    MessageEvents.meta.collect { peer ->
        if (peer == activity.other) activity.refresh()
    }
}
