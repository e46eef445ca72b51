// Stand-in launcher for tests: starts the stand-in servers (StubServers) as a separate JVM once per
// test JVM, unless their port already answers, waits until they are up and stops them when the JVM exits.
// Settings are the test JVM's -Dstubs.* properties (and its trust store, which holds the stand-in's
// key), handed on unchanged.
package stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

object Stubs {
    private var started = false

    @JvmStatic
    @Synchronized
    fun ensureRunning() {
        if (started) return
        started = true
        val host = System.getProperty("stubs.host", "127.0.0.1")
        val ports = listOf(System.getProperty("stubs.httpsPort", "443"), System.getProperty("stubs.controllerPort", "8000")).map { it.toInt() }
        if (ports.all { listening(host, it) }) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val props = System.getProperties().stringPropertyNames().filter { it.startsWith("stubs.") || it == "javax.net.ssl.trustStore" }
            .map { "-D$it=${System.getProperty(it)}" }
        val log = File(System.getProperty("stubs.log") ?: File(System.getProperty("java.io.tmpdir"), "stubs-server.log").path)
        val proc = ProcessBuilder(listOf(java, "-cp", cp) + props + "stubs.StubServers")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (!ports.all { listening(host, it) }) {
            check(proc.isAlive) { "stand-in servers exited (${proc.exitValue()}), see $log" }
            check(System.currentTimeMillis() < deadline) { "stand-in servers not up after 60 s, see $log" }
            Thread.sleep(200)
        }
    }

    private fun listening(host: String, port: Int): Boolean =
        try { Socket().use { it.connect(InetSocketAddress(host, port), 500); true } } catch (_: Exception) { false }
}
