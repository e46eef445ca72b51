package com.drarotec.control.ui

import com.drarotec.control.messaging.media.BlobClient

/** Read the current blob size limits. */
fun fetchBlobLimits(activity: ConversationActivity): BlobClient.Limits {
    // Nothing is cached here, so each call goes to the messenger.
    return activity.m.blobLimits()
}
