package com.drarotec.control.ui

import android.util.Log
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.data.Db
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decrypts every not-yet-opened message in chunks of 24, in reverse order. If the
// content key's auth window has elapsed mid-pass, we stop and re-seal. Everything
// opened up to that point stays in the cache.
internal suspend fun ConversationActivity.decryptPending(pending: List<Db.Msg>, generation: Int) {
        val toOpen = pending.asReversed()
        var i = 0
        var authGone = false
        // The generation check runs before every chunk, so a newer seal abandons this pass between
        // chunks.
        while (i < toOpen.size && !authGone && generation == sealGeneration) {
            // Chunks of at most 24: for example, 50 pending gives chunks of 24, 24 and 2.
            val chunk = toOpen.subList(i, minOf(i + 24, toOpen.size))
            val opened = HashMap<String, Messenger.Content>(chunk.size)
            val failedUids = HashSet<String>()
            withContext(Dispatchers.IO) {
                for (msg in chunk) {
                    // A message with no blob is neither cached nor marked undecryptable.
                    val blob = msg.contentBlob ?: continue
                    try {
                        opened[msg.uid] = m.openContent(blob)
                    } catch (t: Throwable) {
                        // An auth-window failure stops the pass,
                        // anything else only fails that one message.
                        if (isAuthWindowGone(t)) { authGone = true; break }
                        Log.w("AegisUX", "message ${msg.uid} stays unreadable", t)
                        failedUids += msg.uid
                    }
                }
            }
            if (generation != sealGeneration) return  // a newer seal took over; don't re-prompt
            contentCache.putAll(opened)
            undecryptable += failedUids
            // Advances past failed and blob-less messages too, so none is retried in this pass.
            i += chunk.size
            // After auth loss the refresh waits until re-sealing below.
            if (!authGone) refresh()
        }
        decrypting = false
        if (generation != sealGeneration) return  // newer seal owns cleanup + UI
        if (authGone) {
            Log.w("AegisUX", "content key auth window elapsed — re-sealing")
            // Both flags are cleared before sealContent() so unlocking starts over.
            unlocked = false
            promptShown = false
            sealContent()
        }
        refresh()
    }
