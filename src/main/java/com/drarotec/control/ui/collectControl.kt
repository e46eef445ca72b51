/*
 * Refreshes the conversation when a control event names its own peer.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.MessageEvents

suspend fun collectControl(activity: ConversationActivity) {
    MessageEvents.control.collect { peer ->
        if (peer == activity.other) activity.refresh()
    }
}
