package com.drarotec.control.messaging

import com.google.gson.JsonObject

/**
 * Size normalisation: the serialized payload is padded up to a bucket size so
 * its length reveals little about its content.
 */
object Padding {
    /** Bucket boundaries; sizes above the largest are rounded up to whole MiB. */
    private val BUCKETS = longArrayOf(512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, MiB)

    private const val MiB = 1048576L

    /** Smallest bucket ≥ [size], otherwise [size] rounded up to a whole MiB. */
    fun bucketFor(size: Long): Long {
        for (b in BUCKETS) if (b >= size) return b
        val n = (size + MiB - 1) / MiB
        return n * MiB
    }

    /** Name of the filler field added by [serialize] and removed by [strip]. */
    const val FIELD = "p"
    /** Filler character. */
    private const val FILLER = "."
    /** Allowance for the filler field's own JSON overhead. */
    private const val OVERHEAD = 7

    /**
     * Serialize [payload] with a filler field sized so the result lands on its
     * bucket. Returns the final UTF-8 bytes.
     */
    fun serialize(payload: JsonObject): ByteArray {
        val raw = payload.toString().toByteArray(Charsets.UTF_8)
        val target = bucketFor(raw.size.toLong() + OVERHEAD)

        val fill = (target - raw.size - OVERHEAD).coerceAtLeast(0L).toInt()
        payload.addProperty(FIELD, FILLER.repeat(fill))
        var bytes = payload.toString().toByteArray(Charsets.UTF_8)

        // One more adjustment if the result still falls short of the bucket.
        if (bytes.size != target.toInt() && target < Int.MAX_VALUE) {
            val adjust = target - bytes.size
            if (adjust > 0) {
                val newFill = FILLER.repeat((fill + adjust.toInt()))
                payload.addProperty(FIELD, newFill)
                bytes = payload.toString().toByteArray(Charsets.UTF_8)
            }
        }
        return bytes
    }

    /** Remove the filler field from [payload]. */
    fun strip(payload: JsonObject): JsonObject {
        payload.remove(FIELD)
        return payload
    }
}
