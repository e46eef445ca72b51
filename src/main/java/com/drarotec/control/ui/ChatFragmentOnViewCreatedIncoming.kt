package com.drarotec.control.ui

import com.drarotec.control.messaging.MessageEvents

// Refreshes the chat on every incoming-message event.
internal suspend fun ChatFragment.collectIncoming() {
    // The event payload is ignored; any incoming event triggers a full refresh.
    MessageEvents.incoming.collect { refresh() }
}
