package com.drarotec.control.ui

import com.drarotec.control.messaging.MessageEvents
import com.drarotec.control.messaging.Messenger

/** Collect live typing events for this conversation and show/hide the
 *  "typing…" indicator, auto-clearing after the peer's window expires. */
suspend fun collectTyping(activity: ConversationActivity) {
    MessageEvents.typing.collect { typing ->
        if (typing.from != activity.other) return@collect
        // A typing-off event clears the deadline to 0 at once.
        activity.peerTypingUntil = if (typing.on) System.currentTimeMillis() + Messenger.TYPING_TTL_MS else 0L
        activity.renderHeader()
        // Redraw 200 ms after the typing window so a stale indicator hides itself.
        if (typing.on) activity.ticker.postDelayed({ activity.renderHeader() }, Messenger.TYPING_TTL_MS + 200)
    }
}
