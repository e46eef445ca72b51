/*
 * Tests the UnifiedPush path end to end under Robolectric. A local HttpServer records each POST
 * body as a push. registerWithDistributor installs a package whose receiver handles REGISTER and
 * takes the token the app broadcasts to it. deliver then sends connector broadcasts carrying that
 * token: NEW_ENDPOINT, then MESSAGE with a push body. An OkHttp interceptor injected into the
 * relay client counts request paths. The test checks a single push registration, the locked
 * notification, reply and mark-read actions, and that no notification appears while the app is in
 * the foreground.
 */
package com.drarotec.control

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.drarotec.control.messaging.Messenger
import com.drarotec.control.messaging.NotificationActions
import com.drarotec.control.messaging.transport.PinnedHttp
import com.drarotec.control.push.PushSetup
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so each use reads the current TestEnv.app.
     */
    private val app get() = TestEnv.app
    /** The distributor's push server, as the host's distributor app runs one: each POST is a push to pass on. */
    private val pushes = CopyOnWriteArrayList<ByteArray>()
    /**
     * Port 0 picks a free port. The server is created per test instance and stopped in tearDown.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Each request body is stored, then answered with 200 and no body (length -1).
        createContext("/") { ex -> pushes.add(ex.requestBody.readBytes()); ex.sendResponseHeaders(200, -1); ex.close() }
        start()
    }

    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = server.stop(0)

    /** Installs a distributor app the way the host would, and lets the connector register with it. */
    private fun registerWithDistributor(): String {
        // The receiver is registered under these names with an intent filter for the REGISTER
        // action, so the app can discover it.
        val dist = ComponentName("org.example.distributor", "org.example.distributor.RegisterReceiver")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = dist.packageName })
            addOrUpdateReceiver(ActivityInfo().apply { packageName = dist.packageName; name = dist.className; exported = true })
            addIntentFilterForReceiver(dist, IntentFilter("org.unifiedpush.android.distributor.REGISTER"))
        }
        PushSetup.tryRegister(app)
        // The last REGISTER broadcast must be aimed at the distributor's package. Its "token"
        // extra identifies this registration in later broadcasts.
        return shadowOf(app).broadcastIntents.last { it.action == "org.unifiedpush.android.distributor.REGISTER" }
            .also { assertEquals(dist.packageName, it.`package`) }.getStringExtra("token")!!
    }

    /** What the distributor sends to the app's connector. */
    private fun deliver(token: String, action: String, extras: Intent.() -> Unit) {
        // Connector broadcasts are addressed to the app's own package and carry the registration
        // token.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra("token", token).apply(extras))
        TestEnv.waitFor { true }
    }

    /**
     * Chat notifications are looked up by the tag "chat:<handle>" and id 2000.
     */
    private fun notification(handle: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("chat:$handle", 2000)

    @Test fun pushFetchesAndNotifiesReplyAndMarkReadWork() {
        val myHandle = TestEnv.handle("me")
        val me = Messenger.register(app, myHandle, TestEnv.invite())
        val bob = Peer("bob")
        bob.run { it.importInvite(me.myInviteUri()) }
        // Count what the app asks of the relay.
        val calls = CopyOnWriteArrayList<String>()
        // The private relay field is read by reflection. Its http client is replaced by
        // PinnedHttp's builder plus an interceptor that records each path, while the requests
        // still go through.
        val relay = me.javaClass.getDeclaredField("relay").apply { isAccessible = true }.get(me)
        TestEnv.setField(relay, "http", PinnedHttp.client.newBuilder()
            .addInterceptor { calls.add(it.request().url.encodedPath); it.proceed(it.request()) }.build())

        val token = registerWithDistributor()
        // The endpoint points at the local server, with the token in the path.
        val endpoint = "http://127.0.0.1:${server.address.port}/up/$token"
        deliver(token, "org.unifiedpush.android.connector.NEW_ENDPOINT") { putExtra("endpoint", endpoint) }
        TestEnv.waitFor { "/v1/push/register" in calls }
        // The same endpoint is delivered again; the count check below expects it not to register a
        // second time.
        deliver(token, "org.unifiedpush.android.connector.NEW_ENDPOINT") { putExtra("endpoint", endpoint) }

        // Bob writes while the app is in the background: the relay pushes, the distributor passes it on.
        bob.run { it.sendText(myHandle, "Hallo aus dem Test") }
        // The relay posts to the endpoint when bob writes; that body is the push.
        TestEnv.waitFor { pushes.isNotEmpty() }
        // The stored push body is passed on as bytesMessage, with a message id.
        deliver(token, "org.unifiedpush.android.connector.MESSAGE") { putExtra("bytesMessage", pushes[0]); putExtra("id", "p1") }
        TestEnv.waitFor { notification(bob.handle) != null }
        assertEquals(1, calls.count { it == "/v1/push/register" })
        assertEquals(1, me.conversations().single { it.other == bob.handle }.unread)
        // Notification previews are off by default (biometric required): the locked placeholder shows.
        val posted = notification(bob.handle)!!
        assertEquals(app.getString(R.string.push_locked_body), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Reply from the notification as the system does: the typed text rides on the action's intent.
        val reply = posted.actions.single { it.remoteInputs != null }
        // The typed text is attached under KEY_REPLY, the way the system fills in a RemoteInput.
        val typed = Intent().also { RemoteInput.addResultsToIntent(reply.remoteInputs, it,
            Bundle().apply { putCharSequence(NotificationActions.KEY_REPLY, "Antwort aus der Benachrichtigung") }) }
        reply.actionIntent.send(app, 0, typed)
        // The notification is redrawn with the reply as the last MessagingStyle message.
        TestEnv.waitFor { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification(bob.handle)!!)!!
            .messages.last().text == "Antwort aus der Benachrichtigung" }
        // Replying from the notification clears the unread count.
        assertEquals(0, me.conversations().single { it.other == bob.handle }.unread)
        val got = mutableListOf<String?>()
        // Bob polls until one of his incoming messages opens to the reply text.
        TestEnv.waitFor { bob.run { m -> m.receiveOnce(); got += m.messages(myHandle).filter { !it.outgoing }.map { m.openContent(it)?.text } }
            "Antwort aus der Benachrichtigung" in got }

        // Mark read removes the notification.
        posted.actions.single { it.remoteInputs == null }.actionIntent.send()
        TestEnv.waitFor { notification(bob.handle) == null }

        // With the app in the foreground a push only refreshes the open inbox: no notification.
        TestEnv.setField(LockManager, "appInForeground", true)
        bob.run { it.sendText(myHandle, "Noch eine") }
        // The newest push is delivered, this time without an id extra.
        deliver(token, "org.unifiedpush.android.connector.MESSAGE") { putExtra("bytesMessage", pushes.last()) }
        TestEnv.waitFor { me.conversations().single { it.other == bob.handle }.unread == 1 }
        // The sleep and the extra wait round give any notification time to appear before the test
        // asserts there is none.
        Thread.sleep(300)
        TestEnv.waitFor { true }
        assertNull(notification(bob.handle))
    }
}
