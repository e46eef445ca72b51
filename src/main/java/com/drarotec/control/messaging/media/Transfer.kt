/*
 * Holds transfer progress as done/total; fraction is clamped to 0..1 and is 0 when total ≤ 0.
 */
package com.drarotec.control.messaging.media

/** Fortschritt einer laufenden Übertragung. */
data class Transfer(val done: Long, val total: Long) {
    val fraction: Float get() = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    val percent: Int get() = (fraction * 100).toInt()
}
