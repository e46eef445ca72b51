package com.drarotec.control.ui

import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.media.VoiceRecorder

// Voice note is sent through the same media path as photos and files; transfer
// progress is tracked under the message uid.
internal suspend fun ConversationActivity.finishRecordingSend(rec: VoiceRecorder.Recording, quote: Messenger.Quote?, uid: String): String =
            m.sendMedia(other, rec.file, "audio/mp4", rec.file.name, "VOICE",
                durationMs = rec.durationMs, waveform = rec.waveform, quote = quote,
                onProgress = { t -> runOnUiThread { transfers[uid] = t; adapter.notifyDataSetChanged() } })
