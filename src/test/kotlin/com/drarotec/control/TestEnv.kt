package com.drarotec.control

import android.content.Context
import android.content.ContextWrapper
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.data.Db
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.Stubs
import stubs.keystore.StandInKeyStore
import java.io.File
import java.util.UUID

/**
 * What the host gives the app before each test: the keystore stand-in, the stand-in servers on
 * this machine, and a fresh process state (the app's singletons outlive a Robolectric test).
 */
object TestEnv {
    val app: AegisApp get() = RuntimeEnvironment.getApplication() as AegisApp

    fun setUp() {
        StandInKeyStore.install()
        StandInKeyStore.userAuthenticated()
        Stubs.ensureRunning()
        setStatic(Messenger::class.java, "instance", null)
        setStatic(Db::class.java, "instance", null)
        setField(LockManager, "locked", true)
        setField(LockManager, "appInForeground", false)
        setField(LockManager, "started", 0)
        setField(LockManager, "suppressed", false)
    }

    /** A new invite token the relay stand-in accepts once. */
    fun invite(): String = ("inv-" + UUID.randomUUID().toString().take(12)).also { t ->
        File(System.getProperty("stubs.inviteFile")).apply { parentFile.mkdirs() }.appendText("$t\n")
    }

    /** A handle no earlier run has taken on the relay. */
    fun handle(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

    /** Registers the app's own user on the relay. */
    fun registerMe(prefix: String = "me"): Messenger = Messenger.register(app, handle(prefix), invite())

    /** Runs the main looper and background work until [done] holds (or fails after [ms]). */
    fun waitFor(ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    fun setStatic(cls: Class<*>, name: String, value: Any?) =
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    fun setField(obj: Any, name: String, value: Any?) =
        obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(obj, value)

    fun getStatic(cls: Class<*>, name: String): Any? =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(null)
}

/**
 * Another user of the relay in the same test: the app's own classes with their own files, swapped
 * in for the length of [run] (the messenger and its database are one per process on a device).
 */
class Peer(prefix: String) {
    private val dir = File(TestEnv.app.filesDir.parentFile, "peer-" + UUID.randomUUID()).apply { mkdirs() }
    val ctx: Context = object : ContextWrapper(TestEnv.app) {
        override fun getApplicationContext(): Context = this
        override fun getFilesDir() = File(dir, "files").apply { mkdirs() }
        override fun getCacheDir() = File(dir, "cache").apply { mkdirs() }
    }
    private var messenger: Any? = null
    private var db: Any? = null
    val handle: String = TestEnv.handle(prefix)

    init { run { } }

    /** Makes this peer a contact of [me] by its invite link, as the app does (import, hello), and lets it learn of me. */
    fun befriend(me: Messenger): Peer = apply {
        val id = me.importInvite(run { it.myInviteUri() })
        me.enqueueFriendHello(id)
        me.drainOutbox()
        run { p -> TestEnv.waitFor { p.receiveOnce(); me.username in p.contacts() } }
    }

    fun <T> run(block: (Messenger) -> T): T {
        val mine = TestEnv.getStatic(Messenger::class.java, "instance") to TestEnv.getStatic(Db::class.java, "instance")
        TestEnv.setStatic(Messenger::class.java, "instance", messenger)
        TestEnv.setStatic(Db::class.java, "instance", db)
        try {
            val m = Messenger.get(ctx) ?: Messenger.register(ctx, handle, TestEnv.invite())
            return block(m)
        } finally {
            messenger = TestEnv.getStatic(Messenger::class.java, "instance")
            db = TestEnv.getStatic(Db::class.java, "instance")
            TestEnv.setStatic(Messenger::class.java, "instance", mine.first)
            TestEnv.setStatic(Db::class.java, "instance", mine.second)
        }
    }
}
