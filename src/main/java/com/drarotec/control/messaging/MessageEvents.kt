package com.drarotec.control.messaging

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * In-process event signals. Emitting never blocks: each flow keeps a small buffer
 * and drops the oldest entry when it is full.
 */
object MessageEvents {
    /** Emits the id of a thread that has a new message. */
    val incoming = MutableSharedFlow<String>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Emits the id of a thread whose state changed without a new message, e.g. after being marked read. */
    val meta = MutableSharedFlow<String>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Emits control events. */
    val control = MutableSharedFlow<String>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Emits typing-state changes as [Typing]. */
    val typing = MutableSharedFlow<Typing>(extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** One typing-state change: [from] is the source, [on] whether it is typing. */
    data class Typing(val from: String, val on: Boolean)

    fun emit(from: String) { incoming.tryEmit(from) }

    fun emitMeta(from: String) { meta.tryEmit(from) }

    fun emitControl(from: String) { control.tryEmit(from) }

    fun emitTyping(from: String, on: Boolean) { typing.tryEmit(Typing(from, on)) }
}
