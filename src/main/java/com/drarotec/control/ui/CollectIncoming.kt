package com.drarotec.control.ui

import com.drarotec.control.messaging.MessageEvents

// Marks the conversation read and refreshes whenever a message arrives for it.
internal suspend fun ConversationActivity.collectIncoming() {
        // Events for other peers are ignored; the conversation is marked read before the refresh.
        MessageEvents.incoming.collect { s -> if (s == other) { m.markRead(other); refresh() } }
    }
