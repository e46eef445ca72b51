package com.drarotec.control.messaging.transport

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Zentraler gepinnter OkHttp-Client. SPKI-Pins: Intermediate + Root (Backup).
 */
object PinnedHttp {

    /** Fester Origin der gepinnten Verbindungen. */
    const val HOST = "chat.messenger.example"
    const val HOST_BASE = "https://$HOST"

    /** SPKI-Pin des Intermediate-Zertifikats. */
    const val PIN_INTERMEDIATE = "sha256/s/tdAOmUzd8syaTuqfgGvFcn6DzA5Cmb+Vby1ST+U3Y="

    /** SPKI-Pin des Root-Zertifikats (Backup für Intermediate-Rotation). */
    const val PIN_ROOT = "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w="

    /** True, wenn [url] per HTTPS gegen [HOST] geht. */
    fun isPinnedUrl(url: String): Boolean =
        try { val u = URI(url); u.scheme.equals("https", true) && u.host.equals(HOST, true) } catch (_: Throwable) { false }

    /**
     * A chain matching either pin passes, so the root pin keeps connections working after the
     * intermediate rotates.
     */
    private val pinner: CertificatePinner = CertificatePinner.Builder()
        .add(HOST, PIN_INTERMEDIATE)
        .add(HOST, PIN_ROOT)
        .build()

    /**
     * Only HOST is pinned; other hosts get normal validation. Pings every 25 seconds keep HTTP/2
     * and WebSocket connections alive.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .certificatePinner(pinner)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    /** Für Datei-Downloads: längerer Read-Timeout, kein Call-Timeout. */
    val download: OkHttpClient = client.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()
}
