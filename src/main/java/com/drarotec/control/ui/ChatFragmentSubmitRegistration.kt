package com.drarotec.control.ui

import com.drarotec.control.messaging.Messenger

// Registers the user; if the raw input also carries a friend invite,
// imports it and sends the friend hello right away.
internal suspend fun ChatFragment.submitRegistration(
    handleText: String,
    token: String,
    displayText: String,
    raw: String,
) {
    val m = Messenger.register(requireContext(), handleText, token, displayText)
    // Runs only after register returns, so a failed registration imports no invite and sends no
    // hello.
    if (Messenger.hasFriendPayload(raw)) {
        val other = m.importInvite(raw)
        m.enqueueFriendHello(other)
        m.drainOutbox()
    }
}
