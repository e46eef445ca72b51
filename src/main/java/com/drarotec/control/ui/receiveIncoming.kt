/*
 * Returns whatever one receiveOnce pass on the activity's messenger yields.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.Messenger

fun receiveIncoming(activity: ConversationActivity): List<Messenger.Incoming> {
    return activity.m.receiveOnce()
}
