package com.drarotec.control.messaging.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.util.Base64
import android.util.Log
import com.drarotec.control.messaging.transport.PinnedHttp
import com.google.gson.JsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Link preview cards: the first URL of a message is fetched by the sender, and title,
 * description and a small image travel inside the (sealed) content.
 *
 * Targets are checked on the URL itself, never by resolving: only http(s), and no
 * `localhost` or IP literal in a loopback, private or link-local range — redirects included.
 */
object LinkPreviews {

    /** The URL points somewhere previews must not go. */
    class BlockedTargetException(url: String) : IOException("link preview target blocked: $url")

    data class Preview(
        val url: String,
        val title: String? = null,
        val description: String? = null,
        val image: ByteArray? = null,
    ) {
        fun toJson(): JsonObject = JsonObject().apply {
            addProperty("url", url)
            title?.let { addProperty("title", it) }
            description?.let { addProperty("desc", it) }
            image?.let { addProperty("img", Base64.encodeToString(it, Base64.NO_WRAP)) }
        }

        // The image compares by reference, so equality uses the text fields alone.
        override fun equals(other: Any?): Boolean = this === other ||
            other is Preview && other.url == url && other.title == title && other.description == description
        override fun hashCode(): Int = url.hashCode()

        companion object {
            fun fromJson(o: JsonObject): Preview = Preview(
                url = o["url"].asString,
                title = o["title"]?.takeIf { !it.isJsonNull }?.asString,
                description = o["desc"]?.takeIf { !it.isJsonNull }?.asString,
                image = o["img"]?.takeIf { !it.isJsonNull }?.asString
                    ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() },
            )
        }
    }

    private const val TAG = "AegisUX"
    private const val MAX_HTML = 512 * 1024
    private const val MAX_IMAGE = 2 * 1024 * 1024
    private const val MAX_REDIRECTS = 5
    private const val IMAGE_EDGE = 320
    private const val TITLE_MAX = 200
    private const val DESC_MAX = 400

    private val URL_RE = Regex("""https?://[^\s<>"]+""", RegexOption.IGNORE_CASE)

    private val http = PinnedHttp.client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /** The first http(s) URL in [text], without trailing punctuation; null when there is none. */
    fun firstUrl(text: String): String? =
        URL_RE.find(text)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '"')
            ?.takeIf { it.toHttpUrlOrNull() != null }

    /**
     * Fetch [url] and build its card. Null when the page offers nothing to show.
     * @throws BlockedTargetException for a refused target, IOException on network errors
     */
    fun fetch(url: String): Preview? {
        var target = check(url)
        var hops = 0
        while (true) {
            http.newCall(get(target, "text/html,application/xhtml+xml")).execute().use { resp ->
                if (resp.isRedirect) {
                    val next = resp.header("Location")?.let { target.resolve(it) }
                        ?: throw IOException("redirect without location")
                    if (++hops > MAX_REDIRECTS) throw IOException("too many redirects")
                    target = check(next.toString())
                    return@use
                }
                if (!resp.isSuccessful) throw IOException("preview fetch: HTTP ${resp.code}")
                val type = resp.body?.contentType()
                if (type != null && type.subtype != "html" && type.subtype != "xhtml+xml") return null
                val html = readCapped(resp, MAX_HTML)?.let {
                    String(it, type?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
                } ?: return null
                return parse(target, html)
            }
        }
    }

    /** Log a preview that was refused or failed, naming only the host. */
    fun logBlocked(url: String, e: Exception) {
        val host = url.toHttpUrlOrNull()?.host ?: "?"
        if (e is BlockedTargetException) Log.w(TAG, "link preview blocked for $host")
        else Log.w(TAG, "link preview failed for $host: ${e.javaClass.simpleName}")
    }

    private fun parse(page: HttpUrl, html: String): Preview? {
        val meta = HashMap<String, String>()
        for (tag in META_RE.findAll(html)) {
            val attrs = ATTR_RE.findAll(tag.value).associate {
                it.groupValues[1].lowercase() to (it.groups[3]?.value ?: it.groups[4]?.value ?: it.groupValues[5])
            }
            val key = (attrs["property"] ?: attrs["name"])?.lowercase() ?: continue
            val content = attrs["content"] ?: continue
            meta.putIfAbsent(key, content)
        }
        val title = (meta["og:title"] ?: meta["twitter:title"]
            ?: TITLE_RE.find(html)?.groupValues?.get(1))?.let { clean(it, TITLE_MAX) }
        val description = (meta["og:description"] ?: meta["twitter:description"] ?: meta["description"])
            ?.let { clean(it, DESC_MAX) }
        val image = (meta["og:image"] ?: meta["og:image:url"] ?: meta["twitter:image"])
            ?.let { page.resolve(Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim()) }
            ?.let { runCatching { fetchImage(it) }.getOrNull() }
        if (title == null && description == null && image == null) return null
        return Preview(page.toString(), title, description, image)
    }

    /** The image, scaled to [IMAGE_EDGE] and re-encoded as JPEG; null when it cannot be decoded. */
    private fun fetchImage(url: HttpUrl): ByteArray? {
        var target = check(url.toString())
        repeat(MAX_REDIRECTS + 1) {
            http.newCall(get(target, "image/*")).execute().use { resp ->
                if (resp.isRedirect) {
                    target = check(target.resolve(resp.header("Location") ?: return null)?.toString() ?: return null)
                    return@use
                }
                if (!resp.isSuccessful) return null
                val bytes = readCapped(resp, MAX_IMAGE) ?: return null
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
                val scale = minOf(1f, IMAGE_EDGE.toFloat() / maxOf(bmp.width, bmp.height))
                val out = if (scale < 1f) Bitmap.createScaledBitmap(bmp,
                    maxOf(1, (bmp.width * scale).toInt()), maxOf(1, (bmp.height * scale).toInt()), true) else bmp
                return ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 70, it) }
                    .toByteArray().takeIf { it.isNotEmpty() }
            }
        }
        return null
    }

    private fun get(url: HttpUrl, accept: String) = Request.Builder().url(url)
        .header("Accept", accept)
        .header("User-Agent", "Mozilla/5.0 (Android) AegisLinkPreview")
        .build()

    /** The body, or null when it is larger than [max]. */
    private fun readCapped(resp: Response, max: Int): ByteArray? {
        val body = resp.body ?: return null
        if (body.contentLength() > max) return null
        val source = body.source()
        if (source.request(max.toLong() + 1)) return null
        return source.buffer.readByteArray()
    }

    private fun clean(raw: String, max: Int): String? =
        Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString()
            .replace(Regex("\\s+"), " ").trim().take(max).takeIf { it.isNotEmpty() }

    /** The parsed URL when previews may go there. */
    private fun check(url: String): HttpUrl {
        val u = url.toHttpUrlOrNull() ?: throw BlockedTargetException(url)
        if (u.scheme != "http" && u.scheme != "https") throw BlockedTargetException(url)
        if (isBlockedHost(u.host)) throw BlockedTargetException(url)
        return u
    }

    private fun isBlockedHost(host: String): Boolean {
        val h = host.lowercase().trimEnd('.')
        if (h == "localhost" || h.endsWith(".localhost")) return true
        // Only literals are parsed; a name is never resolved here.
        val addr = when {
            h.contains(':') -> runCatching { InetAddress.getByName(h) }.getOrNull() ?: return true
            // Anything numeric but not a plain dotted quad (hex, octal, short forms) is refused.
            NUMERIC_HOST.matches(h) -> h.split('.').takeIf { p -> p.size == 4 && p.all { it.length <= 3 && !it.startsWith("0x") && it.toInt() <= 255 } }
                ?.let { p -> InetAddress.getByAddress(ByteArray(4) { p[it].toInt().toByte() }) } ?: return true
            else -> return false
        }
        val b = addr.address
        return addr.isLoopbackAddress || addr.isSiteLocalAddress || addr.isLinkLocalAddress ||
            addr.isAnyLocalAddress || addr.isMulticastAddress ||
            (addr is Inet4Address && (b[0].toInt() == 0 ||
                (b[0].toInt() == 100 && (b[1].toInt() and 0xC0) == 64))) ||
            (addr !is Inet4Address && (b[0].toInt() and 0xFE) == 0xFC)
    }

    private val NUMERIC_HOST = Regex("(0x[0-9a-f]+|[0-9]+)(\\.(0x[0-9a-f]+|[0-9]+)){0,3}")
    private val META_RE = Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val ATTR_RE = Regex("([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))")
    private val TITLE_RE = Regex("<title[^>]*>([\\s\\S]*?)</title>", RegexOption.IGNORE_CASE)
}
