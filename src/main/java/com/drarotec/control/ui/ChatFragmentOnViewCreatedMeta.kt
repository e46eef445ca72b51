/*
 * Refreshes the chat each time MessageEvents.meta emits a meta event.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.MessageEvents

internal suspend fun ChatFragment.collectMeta() {
    MessageEvents.meta.collect { refresh() }
}
