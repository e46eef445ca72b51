package com.drarotec.control.messaging.media

/**
 * The relay's blob limits (per-file cap, quota), cached briefly so one send does not ask twice.
 * A failed lookup falls back to the last answer; without one it throws.
 */
object MediaLimits {
    private const val TTL_MS = 30_000L

    private var cached: BlobClient.Limits? = null
    private var fetchedAt = 0L

    @Synchronized
    fun get(client: BlobClient, auth: () -> String): BlobClient.Limits {
        val now = System.currentTimeMillis()
        cached?.takeIf { now - fetchedAt < TTL_MS }?.let { return it }
        return try {
            client.quota(auth()).also { cached = it; fetchedAt = now }
        } catch (e: Exception) {
            cached ?: throw e
        }
    }
}
