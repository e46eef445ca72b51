package com.drarotec.control.ui

import kotlinx.coroutines.flow.FlowCollector

// Refreshes the conversation when an emitted event names its peer.
internal class IncomingRefreshCollector(
    private val activity: ConversationActivity
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // This only refreshes and never marks the conversation read.
        if (value == activity.other) activity.refresh()
    }
}
