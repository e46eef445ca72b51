/*
 * Sends text to the current peer, attaching a rendered preview of its first URL; with no URL found
 * the preview stays null.
 */
package com.drarotec.control.ui

import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.media.LinkPreviews

fun sendTextWithPreview(
    activity: ConversationActivity,
    t: String,
    quote: Messenger.Quote?
): String {
    val url = LinkPreviews.firstUrl(t)
    val preview = url?.let { activity.m.renderPreview(it) }
    return activity.m.sendText(activity.other, t, quote = quote, preview = preview)
}
