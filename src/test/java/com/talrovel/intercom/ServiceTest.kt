/*
 * CallListenerService as the app starts it, signed in against the stand-in server: the
 * notification channels, the boot start, the foreground notification with Stop, the socket and
 * keep-alive ping, the reconnect after a drop, the incoming call alert and the info notifications.
 */
package com.talrovel.intercom

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import com.talrovel.intercom.socket.SocketManager
import com.talrovel.intercom.utils.PrefsManager
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager

/**
 * Each test signs up a new account with a stored session, and the socket is dropped afterwards, so
 * no connection carries over to the next test.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    /**
     * Robolectric makes a new application for each test, so the notifications seen here are only
     * this test's.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private lateinit var account: StandIn.Account

    @Before
    fun signedIn() {
        StandIn.start()
        account = StandIn.signUp()
        account.storeSession()
        // Gives any MediaPlayer data source 1000 ms of media info, which ShadowMediaPlayer needs
        // before it accepts the source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After
    fun disconnect() = SocketManager.disconnect()

    /**
     * BootReceiver.startService only records a start request. startedService then creates and
     * starts that service, and the wait holds until its socket is connected.
     */
    private fun connectedService() = BootReceiver.startService(app).let { StandIn.startedService() }
        .also { waitFor { SocketManager.isConnected() } }

    private fun titles() = shadowOf(notifications).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * No service or activity runs here, so both channels must already exist once the application
     * has started.
     */
    @Test
    fun channelsAreMadeWhenTheAppStarts() {
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(TalroVelApp.CHANNEL_SERVICE).importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(TalroVelApp.CHANNEL_CALLS).importance)
    }

    @Test
    fun bootStartsTheServiceOnlyWhenSignedIn() {
        // idleSeconds(0) runs the queued broadcast. nextStartedService consumes the first start,
        // so the null after the prefs are cleared means the second broadcast started nothing.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleSeconds(0)
        assertEquals(CallListenerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        PrefsManager(app).clear()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleSeconds(0)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun runsInTheForegroundPingsTheServerAndStopsFromItsNotification() {
        val controller = connectedService()
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("TalroVel is active", notification.extras.getString(Notification.EXTRA_TITLE))
        // The ping is seen only through the service's log line with status 200.
        waitFor { ShadowLog.getLogsForTag("CallListenerService").any { it.msg == "Keep-alive ping: 200" } }

        val stop = notification.actions.single { it.title == "Stop Service" }
        // The Stop action's saved intent is handed to onStartCommand by hand, with start id 2
        // after the first start's 1. The service must stop itself, and destroying it closes the
        // socket.
        service.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertFalse(SocketManager.isConnected())
    }

    @Test
    fun aDroppedSocketReconnectsFiveSecondsLaterWithoutDoublingAlerts() {
        connectedService()
        (SocketManager::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(null) as Socket).disconnect()
        waitFor { ShadowLog.getLogsForTag("CallListenerService").any { it.msg.startsWith("Socket disconnected") } }
        // The disconnect is reported on the socket's own thread. A short real pause lets anything
        // it posts reach the main looper before the clock moves.
        Thread.sleep(50)
        // After four clock seconds the socket must still be down. The fifth second brings the
        // reconnect, which is the five-second delay the test name refers to.
        idleSeconds(4)
        assertFalse(SocketManager.isConnected())
        idleSeconds(1)
        waitFor { SocketManager.isConnected() }
        Visitor(account.code).apply { send("drop-off", JSONObject().put("option", "Leave at door")) }.close()
        waitFor { "📦 Delivery Update" in titles() }
        // A real pause lets a second copy arrive if the listeners were registered again on
        // reconnect. Exactly one Delivery Update is allowed.
        Thread.sleep(300)
        assertEquals(1, titles().count { it == "📦 Delivery Update" })
    }

    @Test
    fun aRingWakesRingsAndOpensTheCallScreenUntilDeclined() {
        val service = connectedService().get()
        // The server's ack to the ring carries the sessionId that the call screen, the
        // notification and its actions must all share.
        val sessionId = Visitor(account.code).send("ring").getString("sessionId")
        var opened: Intent? = null
        // Polls until an activity has been started, keeping the intent because nextStartedActivity
        // consumes it.
        waitFor { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(IncomingCallActivity::class.java.name, opened!!.component!!.className)
        assertEquals(sessionId, opened!!.getStringExtra("SESSION_ID"))
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // The call notification has id 999. Its full-screen intent carries the session, and its
        // actions are Answer then Decline.
        val call = shadowOf(notifications).getNotification(999)
        assertEquals(sessionId, shadowOf(call.fullScreenIntent).savedIntent.getStringExtra("SESSION_ID"))
        assertEquals(listOf("Answer", "Decline"), call.actions.map { it.title })

        // Declining through the second action's intent must cancel the notification, stop the
        // vibration and release the wake lock.
        service.onStartCommand(shadowOf(call.actions[1].actionIntent).savedIntent, 0, 2)
        assertNull(shadowOf(notifications).getNotification(999))
        assertFalse(vibrator.isVibrating)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun voiceNotesAndDeliveryChoicesPostNotifications() {
        connectedService()
        Visitor(account.code).apply {
            // A duration of 12 puts the seconds in the title, and a duration of 0 leaves them out.
            // The drop-off names the chosen option in its text.
            send("voice-note", JSONObject().put("audioData", "T2dnUw==").put("duration", 12))
            send("voice-note", JSONObject().put("audioData", "T2dnUw==").put("duration", 0))
            send("drop-off", JSONObject().put("option", "Leave at door"))
        }.close()
        val alerts = listOf("🎙️ New Voice Note (12s)", "🎙️ New Voice Note", "📦 Delivery Update")
        waitFor { titles().containsAll(alerts) }
        val delivery = shadowOf(notifications).allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "📦 Delivery Update" }
        assertEquals("Visitor selected: Leave at door", delivery.extras.getString(Notification.EXTRA_TEXT))
    }
}
