// Stand-in for the outside servers the app talks to, run on this machine (127.0.0.1) for tests:
// the relay (https://relay.example), the update host (https://downloads.example), a web page for
// link previews (https://preview.example) — one HTTPS port, told apart by the Host header — and the
// controller behind the tunnel (plain HTTP on its own loopback port). State lives in memory only.
//
// Settings, as --name=value arguments or -Dstubs.name=value (arguments win):
//   keystore        PKCS12 keystore with the certificate (alias 'stub')   (-Djavax.net.ssl.trustStore)
//   keystorePass    its password                                           (changeit)
//   host            address to bind                                        (127.0.0.1)
//   httpsPort       port of relay, update host and preview page            (443)
//   controllerPort  port of the controller                                 (8000)
//   invites         comma-separated invite tokens valid from the start     (none)
//   inviteFile      file of invite tokens, one a line, read again on each registration (none)
//   updateDir       folder whose files /download/<name> serves             (none)
//   blobQuota, blobMax   per-account blob quota and largest blob in bytes  (100 MiB, 25 MiB)
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

object StubServers {
    private val gson = Gson()
    private val random = SecureRandom()
    private val b64 = Base64.getDecoder()
    private val started = Instant.now()
    private val served = AtomicLong()

    // --- relay state (all guarded by `lock`) ---------------------------------------------------
    private val lock = Any()

    private class Device(
        val id: Int, val key: ECPublicKey, val bundle: JsonObject,
        val preKeys: ArrayDeque<JsonObject>, val kyberPreKeys: ArrayDeque<JsonObject>,
    ) {
        val mailbox = LinkedHashMap<String, JsonObject>()
        var ws: WsContext? = null
        var pushEndpoint: String? = null
    }

    private class Account(val id: String, val username: String, val aik: String) {
        val devices = LinkedHashMap<Int, Device>()
    }

    private class Invite(val createdMs: Long, var used: Boolean = false)
    private class Challenge(val accountId: String, val deviceId: Int, val expiresMs: Long)
    private class Blob(val owner: String, val recipients: Set<String>, val data: ByteArray, val expires: Instant)

    private val byName = HashMap<String, Account>()
    private val byId = HashMap<String, Account>()
    private val invites = HashMap<String, Invite>()
    private var inviteFile: File? = null
    private val challenges = HashMap<String, Challenge>()
    private val blobs = HashMap<String, Blob>()
    /** WebSocket session id -> (accountId, deviceId) once authenticated, or the pending nonce. */
    private val wsNonce = HashMap<String, String>()
    private val wsDevice = HashMap<String, Pair<String, Int>>()

    private const val CHALLENGE_TTL_MS = 5 * 60_000L
    private const val INVITE_TTL_MS = 7 * 24 * 3600_000L
    private const val TTL_DAYS = 30
    private const val MAX_RECIPIENTS = 16
    private var blobQuota = 100L shl 20
    private var blobMax = 25L shl 20

    private val push = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()

    @JvmStatic
    fun main(args: Array<String>) {
        val opts = args.filter { it.startsWith("--") && it.contains('=') }
            .associate { it.substring(2).substringBefore('=') to it.substringAfter('=') }
        fun opt(name: String, def: String?) = opts[name] ?: System.getProperty("stubs.$name") ?: def
        val host = opt("host", "127.0.0.1")!!
        val keystore = opt("keystore", System.getProperty("javax.net.ssl.trustStore")) ?: error("keystore missing (--keystore=... or -Dstubs.keystore=...)")
        val updateDir = opt("updateDir", null)?.let(::File)
        blobQuota = opt("blobQuota", null)?.toLong() ?: blobQuota
        blobMax = opt("blobMax", null)?.toLong() ?: blobMax
        inviteFile = opt("inviteFile", null)?.let(::File)
        opt("invites", "")!!.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { invites[it] = Invite(System.currentTimeMillis()) }

        val https = Javalin.create { cfg ->
            cfg.showJavalinBanner = false
            cfg.http.maxRequestSize = 32L shl 20
            cfg.http.disableCompression()
            cfg.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofMinutes(10) }
            cfg.jetty.addConnector { server, http ->
                http.addCustomizer(SecureRequestCustomizer())
                val ssl = SslContextFactory.Server().apply {
                    keyStorePath = keystore; keyStoreType = "PKCS12"
                    setKeyStorePassword(opt("keystorePass", "changeit"))
                }
                ServerConnector(server, SslConnectionFactory(ssl, "http/1.1"), HttpConnectionFactory(http)).apply {
                    this.host = host; port = opt("httpsPort", "443")!!.toInt()
                }
            }
        }
        https.before { ctx -> served.incrementAndGet(); if (!hostServes(ctx)) { ctx.status(404); ctx.skipRemainingHandlers() } }
        relay(https)
        https.get("/download/{name}") { ctx -> download(ctx, updateDir) }
        https.head("/download/{name}") { ctx -> download(ctx, updateDir) }
        https.get("/*") { ctx -> preview(ctx) }
        https.start()

        val controller = Javalin.create { cfg ->
            cfg.showJavalinBanner = false
            cfg.jetty.defaultHost = host; cfg.jetty.defaultPort = opt("controllerPort", "8000")!!.toInt()
        }
        controller.get("/healthz") { ctx -> served.incrementAndGet(); ctx.result("ok") }
        controller.get("/") { ctx -> served.incrementAndGet(); ctx.html(dashboard()) }
        controller.start()
    }

    /** Each name serves only its own paths; an unnamed host (a plain address) reaches all. */
    private fun hostServes(ctx: Context): Boolean {
        val p = ctx.path()
        return when (ctx.host()?.substringBefore(':')) {
            "relay.example" -> p.startsWith("/v1/")
            "downloads.example" -> p.startsWith("/download/")
            "preview.example" -> !p.startsWith("/v1/") && !p.startsWith("/download/")
            else -> true
        }
    }

    // --- relay --------------------------------------------------------------------------------

    private fun Context.json(status: Int, body: Any) { status(status); contentType("application/json"); result(gson.toJson(body)) }
    private fun Context.fail(status: Int, detail: String) = json(status, mapOf("detail" to detail))
    private fun Context.bodyJson(): JsonObject = gson.fromJson(body(), JsonObject::class.java) ?: JsonObject()

    private fun nonce(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun token(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun verify(key: ECPublicKey, message: ByteArray, sigB64: String): Boolean =
        runCatching { key.verifySignature(message, b64.decode(sigB64)) }.getOrDefault(false)

    /** The device named by a valid X-Aegis-Auth header (accountId:deviceId:nonce:sig), or null. Call under lock. */
    private fun authed(ctx: Context): Pair<Account, Device>? {
        val parts = ctx.header("X-Aegis-Auth")?.split(':', limit = 4)?.takeIf { it.size == 4 } ?: return null
        val (accountId, deviceId, nonce, sig) = parts
        val c = challenges[nonce] ?: return null
        if (c.expiresMs < System.currentTimeMillis() || c.accountId != accountId || c.deviceId.toString() != deviceId) return null
        val acct = byId[accountId] ?: return null
        val dev = acct.devices[c.deviceId] ?: return null
        return if (verify(dev.key, nonce.toByteArray(Charsets.UTF_8), sig)) acct to dev else null
    }

    /** Runs [block] under the lock for an authenticated device, else answers 401. */
    private fun withAuth(ctx: Context, block: (Account, Device) -> Unit) = synchronized(lock) {
        val a = authed(ctx)
        if (a == null) ctx.fail(401, "auth failed") else block(a.first, a.second)
    }

    private fun relay(app: Javalin) {
        app.post("/v1/register") { ctx -> register(ctx) }
        app.post("/v1/auth/challenge") { ctx ->
            val b = ctx.bodyJson()
            val accountId = b.get("accountId")?.asString.orEmpty()
            val deviceId = b.get("deviceId")?.asInt ?: 0
            synchronized(lock) {
                val now = System.currentTimeMillis()
                challenges.values.removeIf { it.expiresMs < now }
                if (byId[accountId]?.devices?.get(deviceId) == null) return@post ctx.fail(404, "unknown device")
                val n = nonce()
                challenges[n] = Challenge(accountId, deviceId, now + CHALLENGE_TTL_MS)
                ctx.json(200, mapOf("challenge" to n))
            }
        }
        app.post("/v1/invites") { ctx ->
            val count = (ctx.bodyJson().get("count")?.asInt ?: 1).coerceIn(1, 10)
            withAuth(ctx) { _, _ ->
                val tokens = List(count) { token() }
                tokens.forEach { invites[it] = Invite(System.currentTimeMillis()) }
                ctx.json(201, mapOf("tokens" to tokens))
            }
        }
        app.get("/v1/keys/{user}") { ctx -> withAuth(ctx) { _, _ -> keys(ctx) } }
        app.post("/v1/messages") { ctx -> val b = ctx.bodyJson(); withAuth(ctx) { _, _ -> send(ctx, b) } }
        app.get("/v1/messages") { ctx ->
            withAuth(ctx) { _, dev -> ctx.json(200, JsonObject().apply { add("envelopes", JsonArray().apply { dev.mailbox.values.forEach(::add) }) }) }
        }
        app.post("/v1/messages/ack") { ctx ->
            val ids = ctx.bodyJson().getAsJsonArray("envelopeIds")?.map { it.asString }.orEmpty()
            withAuth(ctx) { _, dev -> ctx.json(200, mapOf("acked" to ids.count { dev.mailbox.remove(it) != null })) }
        }
        app.post("/v1/push/register") { ctx ->
            val endpoint = ctx.bodyJson().get("endpoint")?.asString
            withAuth(ctx) { _, dev ->
                if (endpoint == null || !endpoint.startsWith("http")) return@withAuth ctx.fail(400, "endpoint")
                dev.pushEndpoint = endpoint
                ctx.json(200, mapOf("ok" to true))
            }
        }
        app.ws("/v1/ws") { ws ->
            ws.onConnect { ctx ->
                val n = nonce()
                synchronized(lock) { wsNonce[ctx.sessionId()] = n }
                ctx.send(gson.toJson(mapOf("op" to "challenge", "nonce" to n)))
            }
            ws.onMessage { ctx -> wsMessage(ctx, gson.fromJson(ctx.message(), JsonObject::class.java)) }
            ws.onClose { ctx ->
                synchronized(lock) {
                    wsNonce.remove(ctx.sessionId())
                    val (a, d) = wsDevice.remove(ctx.sessionId()) ?: return@onClose
                    val dev = byId[a]?.devices?.get(d)
                    if (dev?.ws?.sessionId() == ctx.sessionId()) dev.ws = null
                }
            }
        }
        blobs(app)
    }

    private fun register(ctx: Context) {
        val b = ctx.bodyJson()
        val username = b.get("username")?.asString?.trim().orEmpty()
        val tok = b.get("inviteToken")?.asString?.trim().orEmpty()
        val d = b.getAsJsonObject("device") ?: return ctx.fail(400, "device missing")
        if (username.isEmpty() || username.length > 64 || username.any { it.isWhitespace() || it == '/' || it == ':' })
            return ctx.fail(422, "username invalid")
        val aik: IdentityKey
        val dk: IdentityKey
        try {
            aik = IdentityKey(b64.decode(b.get("accountIdentityKey").asString))
            dk = IdentityKey(b64.decode(d.get("deviceKey").asString))
        } catch (e: Exception) { return ctx.fail(400, "bad key") }
        // The account key certifies the device key; the device key signs its prekeys.
        if (!verify(aik.publicKey, dk.serialize(), d.get("deviceCert")?.asString.orEmpty()))
            return ctx.fail(400, "device certificate invalid")
        val spk = d.getAsJsonObject("signedPreKey") ?: return ctx.fail(400, "signedPreKey missing")
        val kyber = d.getAsJsonArray("kyberPreKeys")?.map { it.asJsonObject }.orEmpty()
        if (kyber.isEmpty()) return ctx.fail(400, "kyberPreKeys missing")
        for (k in kyber + spk) {
            if (!verify(dk.publicKey, runCatching { b64.decode(k.get("pub").asString) }.getOrDefault(ByteArray(0)), k.get("sig")?.asString.orEmpty()))
                return ctx.fail(400, "prekey signature invalid")
        }
        synchronized(lock) {
            if (tok !in invites && inviteFile?.takeIf { it.exists() }?.readLines()?.contains(tok) == true)
                invites[tok] = Invite(System.currentTimeMillis())
            val inv = invites[tok] ?: return ctx.fail(403, "invite unknown")
            if (inv.used) return ctx.fail(403, "invite already used")
            if (System.currentTimeMillis() - inv.createdMs > INVITE_TTL_MS) return ctx.fail(403, "invite expired")
            if (byName.containsKey(username)) return ctx.fail(409, "username taken")
            inv.used = true
            val acct = Account(UUID.randomUUID().toString(), username, b.get("accountIdentityKey").asString)
            val bundle = JsonObject().apply {
                addProperty("deviceId", 1)
                for (k in listOf("deviceKey", "deviceCert", "registrationId", "contentKey")) d.get(k)?.let { add(k, it) }
                add("signedPreKey", spk)
            }
            acct.devices[1] = Device(1, dk.publicKey, bundle,
                ArrayDeque(d.getAsJsonArray("preKeys")?.map { it.asJsonObject }.orEmpty()), ArrayDeque(kyber))
            byName[username] = acct; byId[acct.id] = acct
            ctx.json(201, mapOf("accountId" to acct.id, "deviceId" to 1))
        }
    }

    /** Key bundles of every device of a user: a one-time prekey goes out once, the last Kyber key stays. */
    private fun keys(ctx: Context) {
        val acct = byName[ctx.pathParam("user")] ?: return ctx.fail(404, "user unknown")
        val devices = JsonArray()
        for (dev in acct.devices.values) devices.add(dev.bundle.deepCopy().apply {
            dev.preKeys.removeFirstOrNull()?.let { add("preKey", it) }
            add("kyberPreKey", if (dev.kyberPreKeys.size > 1) dev.kyberPreKeys.removeFirst() else dev.kyberPreKeys.first())
        })
        ctx.json(200, JsonObject().apply {
            addProperty("accountIdentityKey", acct.aik); addProperty("accountId", acct.id); add("devices", devices)
        })
    }

    /** Stores each envelope in its device's mailbox; a live socket gets it at once, else a push endpoint is nudged. */
    private fun send(ctx: Context, body: JsonObject) {
        val envs = body.getAsJsonArray("envelopes")?.map { it.asJsonObject } ?: return ctx.fail(400, "envelopes missing")
        val targets = envs.map { e ->
            val acct = byName[e.get("to")?.asString] ?: return ctx.fail(404, "user unknown")
            acct.devices[e.get("toDeviceId")?.asInt] ?: return ctx.fail(404, "device unknown")
        }
        val results = JsonArray()
        envs.forEachIndexed { i, e ->
            val dev = targets[i]
            val id = UUID.randomUUID().toString()
            val stored = JsonObject().apply {
                addProperty("envelopeId", id); add("type", e.get("type")); add("ciphertext", e.get("ciphertext"))
                addProperty("serverTs", System.currentTimeMillis())
            }
            dev.mailbox[id] = stored
            val live = dev.ws?.let { runCatching { it.send(deliverFrame(stored)) }.isSuccess } ?: false
            if (!live) dev.pushEndpoint?.let(::nudge)
            results.add(JsonObject().apply {
                add("to", e.get("to")); add("toDeviceId", e.get("toDeviceId"))
                addProperty("envelopeId", id); addProperty("delivered", live)
            })
        }
        ctx.json(200, JsonObject().apply { add("results", results) })
    }

    private fun deliverFrame(env: JsonObject) = gson.toJson(JsonObject().apply { addProperty("op", "deliver"); add("envelope", env) })

    /** Best-effort push: the payload carries nothing; it only wakes the app to fetch. */
    private fun nudge(endpoint: String) {
        runCatching {
            push.sendAsync(HttpRequest.newBuilder(URI(endpoint)).timeout(Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"message\"}")).build(),
                java.net.http.HttpResponse.BodyHandlers.discarding())
        }
    }

    private fun wsMessage(ctx: WsContext, msg: JsonObject) = synchronized(lock) {
        val sid = ctx.sessionId()
        when (msg.get("op")?.asString) {
            "auth" -> {
                val n = wsNonce.remove(sid)
                val dev = byId[msg.get("accountId")?.asString]?.devices?.get(msg.get("deviceId")?.asInt)
                if (n == null || dev == null || !verify(dev.key, n.toByteArray(Charsets.UTF_8), msg.get("nonceSig")?.asString.orEmpty())) {
                    ctx.send(gson.toJson(mapOf("op" to "autherr", "reason" to if (dev == null) "unknown device" else "bad signature")))
                    return@synchronized
                }
                dev.ws = ctx
                wsDevice[sid] = msg.get("accountId").asString to dev.id
                ctx.send(gson.toJson(mapOf("op" to "authok")))
                dev.mailbox.values.forEach { ctx.send(deliverFrame(it)) }
            }
            "ack" -> {
                val (a, d) = wsDevice[sid] ?: return@synchronized
                byId[a]?.devices?.get(d)?.mailbox?.remove(msg.get("envelopeId")?.asString)
            }
        }
    }

    // --- blobs --------------------------------------------------------------------------------

    private fun used(accountId: String) = blobs.values.filter { it.owner == accountId }

    /** The blob if it exists, has not expired and [acct] may read it; else answers and returns null. */
    private fun readable(ctx: Context, acct: Account): Blob? {
        val id = ctx.pathParam("id")
        val blob = blobs[id]?.takeIf { it.expires.isAfter(Instant.now()) } ?: run { blobs.remove(id); ctx.fail(404, "blob unknown"); return null }
        if (blob.owner != acct.id && blob.recipients.isNotEmpty() && acct.id !in blob.recipients) { ctx.fail(403, "not a recipient"); return null }
        return blob
    }

    private fun blobs(app: Javalin) {
        app.get("/v1/blobs/quota") { ctx ->
            withAuth(ctx) { acct, _ ->
                val mine = used(acct.id)
                ctx.json(200, mapOf("usedBytes" to mine.sumOf { it.data.size.toLong() }, "quotaBytes" to blobQuota,
                    "blobCount" to mine.size, "maxBlobBytes" to blobMax, "ttlDays" to TTL_DAYS, "maxRecipients" to MAX_RECIPIENTS))
            }
        }
        app.post("/v1/blobs") { ctx ->
            // The body is read before taking the lock, but no further than one byte past the cap.
            val data = ctx.req().inputStream.readNBytes((blobMax + 1).toInt())
            val recipients = ctx.header("X-Aegis-Blob-Recipients")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty().toSet()
            withAuth(ctx) { acct, _ ->
                if (data.size > blobMax) return@withAuth ctx.fail(413, "blob too large")
                if (recipients.size > MAX_RECIPIENTS) return@withAuth ctx.fail(422, "too many recipients")
                if (used(acct.id).sumOf { it.data.size.toLong() } + data.size > blobQuota) return@withAuth ctx.fail(507, "quota exceeded")
                val id = UUID.randomUUID().toString()
                val expires = Instant.now().plus(Duration.ofDays(TTL_DAYS.toLong()))
                blobs[id] = Blob(acct.id, recipients, data, expires)
                ctx.json(201, mapOf("blobId" to id, "size" to data.size, "expiresAt" to expires.toString()))
            }
        }
        app.head("/v1/blobs/{id}") { ctx ->
            withAuth(ctx) { acct, _ -> readable(ctx, acct)?.let { ctx.header("Content-Length", it.data.size.toString()); ctx.status(200) } }
        }
        app.get("/v1/blobs/{id}") { ctx -> withAuth(ctx) { acct, _ -> readable(ctx, acct)?.let { ranged(ctx, it.data, "application/octet-stream") } } }
        app.delete("/v1/blobs/{id}") { ctx ->
            withAuth(ctx) { acct, _ ->
                val blob = blobs[ctx.pathParam("id")] ?: return@withAuth ctx.fail(404, "blob unknown")
                if (blob.owner != acct.id) return@withAuth ctx.fail(403, "not the owner")
                blobs.remove(ctx.pathParam("id")); ctx.status(204)
            }
        }
    }

    /** Whole body (200) or, for `Range: bytes=a-[b]`, that slice (206); a start past the end gives 416. */
    private fun ranged(ctx: Context, data: ByteArray, type: String) {
        ctx.contentType(type); ctx.header("Accept-Ranges", "bytes")
        val m = Regex("""bytes=(\d+)-(\d*)""").matchEntire(ctx.header("Range")?.trim().orEmpty())
        if (m == null) {
            ctx.header("Content-Length", data.size.toString())
            if (ctx.method().name != "HEAD") ctx.result(data)
            return
        }
        val from = m.groupValues[1].toLong()
        val to = (m.groupValues[2].toLongOrNull() ?: (data.size - 1L)).coerceAtMost(data.size - 1L)
        if (from >= data.size || from > to) { ctx.header("Content-Range", "bytes */${data.size}"); ctx.status(416); return }
        ctx.status(206); ctx.header("Content-Range", "bytes $from-$to/${data.size}")
        ctx.result(data.copyOfRange(from.toInt(), to.toInt() + 1))
    }

    // --- update host, preview page, controller -------------------------------------------------

    private fun download(ctx: Context, dir: File?) {
        val name = ctx.pathParam("name")
        val f = dir?.let { File(it, name) }
        if (f == null || name.contains('/') || name.startsWith(".") || !f.isFile) return ctx.fail(404, "not found")
        ctx.header("Cache-Control", "no-cache")
        ranged(ctx, f.readBytes(), when {
            name.endsWith(".json") -> "application/json"
            name.endsWith(".apk") -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        })
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** A page per path, whose title and og: tags name that path; `<path>.png` is its preview image. */
    private fun preview(ctx: Context) {
        val path = ctx.path()
        if (path.endsWith(".png")) {
            val img = BufferedImage(120, 63, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color(path.removeSuffix(".png").hashCode() and 0xffffff); fillRect(0, 0, 120, 63); dispose() }
            ctx.contentType("image/png"); ctx.result(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
            return
        }
        val topic = esc(path.trim('/').replace('-', ' ').ifEmpty { "Startseite" })
        val base = "https://${ctx.host()?.substringBefore(':') ?: "preview.example"}"
        ctx.html("""<!doctype html><html lang="de"><head><meta charset="utf-8"><title>$topic – Beispielseite</title>
            |<meta property="og:title" content="$topic">
            |<meta property="og:description" content="Eine Beispielseite über $topic.">
            |<meta property="og:image" content="$base${esc(path.trimEnd('/').ifEmpty { "/index" })}.png">
            |<meta property="og:site_name" content="preview.example"></head>
            |<body><h1>$topic</h1><p>Eine Beispielseite über $topic.</p></body></html>""".trimMargin())
    }

    private fun dashboard(): String {
        val (accounts, queued) = synchronized(lock) { byId.size to byId.values.sumOf { a -> a.devices.values.sumOf { it.mailbox.size } } }
        return """<!doctype html><html lang="de"><head><meta charset="utf-8"><title>Controller</title></head>
            |<body><h1>Controller</h1><ul id="status">
            |<li>Läuft seit: $started</li><li>Anfragen: ${served.get()}</li>
            |<li>Konten am Relay: $accounts</li><li>Wartende Nachrichten: $queued</li></ul></body></html>""".trimMargin()
    }
}
