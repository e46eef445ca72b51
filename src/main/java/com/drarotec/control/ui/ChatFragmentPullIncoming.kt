package com.drarotec.control.ui

import com.drarotec.control.messaging.Messenger

/** Pulls this user's incoming messages once. */
internal suspend fun pullIncoming(m: Messenger): List<Messenger.Incoming> = m.receiveOnce()
