package com.drarotec.control.ui

import com.drarotec.control.messaging.Messenger

/** Imports a contact's invite, queues a friend hello to that contact and flushes the outbox.
 *  Returns the imported contact. */
internal suspend fun importInviteOther(m: Messenger, raw: String): String {
    val other = m.importInvite(raw)
    // Queued before the drain, so this same call sends the hello.
    m.enqueueFriendHello(other)
    m.drainOutbox()
    return other
}
