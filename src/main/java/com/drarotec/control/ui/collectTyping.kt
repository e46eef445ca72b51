package com.drarotec.control.ui

import com.drarotec.control.messaging.MessageEvents

/** Collect live typing events for this conversation and show/hide the
 *  "typing…" indicator, auto-clearing after the peer's window expires. */
suspend fun collectTyping(activity: ConversationActivity) {
    MessageEvents.typing.collect { from ->
        if (from.from != activity.other) return@collect
        // A typing-off event clears the deadline to 0 at once.
        activity.peerTypingUntil = if (from.on) System.currentTimeMillis() + 8_000 else 0L
        activity.renderHeader()
        // Redraw 200 ms after the 8-second window so a stale indicator hides itself.
        if (from.on) activity.ticker.postDelayed({ activity.renderHeader() }, 8_200)
    }
}
