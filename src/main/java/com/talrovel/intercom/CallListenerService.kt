/*
 * Runs as a foreground service that keeps a socket connection open for the stored user and turns
 * server events into alerts. onStartCommand does one of three things: it handles a stop intent, it
 * handles a dismiss intent, or it pins the service with a persistent notification, connects
 * through SocketManager and starts a repeating HTTP ping on the main handler. An incoming-call
 * event wakes the screen and starts a looping ringtone with vibration. It then posts a full-screen
 * call notification and opens IncomingCallActivity. Its Decline action comes back as
 * ACTION_DISMISS, which undoes all of that. The ringing state (mediaPlayer, audioFocusRequest,
 * wakeLock) is shared between startRinging, acquireWakeLock and stopRinging, and onDestroy also
 * runs stopRinging.
 */
package com.talrovel.intercom

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import com.talrovel.intercom.api.ApiClient
import com.talrovel.intercom.socket.SocketManager
import com.talrovel.intercom.utils.PrefsManager
import okhttp3.OkHttpClient
import okhttp3.Request

class CallListenerService : Service() {

    private val TAG = "CallListenerService"

    private lateinit var prefs: PrefsManager
    /**
     * Foreground notification ID, distinct from the 999 used for the call notification, so
     * cancelling a call never removes the persistent notification.
     */
    private val NOTIFICATION_ID = 888
    private val PERSISTENT_CHANNEL_ID = "service_channel"

    private var wakeLock: PowerManager.WakeLock? = null

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private lateinit var audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null
    
    /**
     * Keep-alive ticks and delayed reconnects are posted here, so they run on the main thread and
     * the ping loop can be removed by stopKeepAlive.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var keepAliveRunnable: Runnable? = null

    companion object {
        const val ACTION_DISMISS = "com.talrovel.intercom.DISMISS_CALL"
        const val ACTION_STOP = "com.talrovel.intercom.STOP_SERVICE"
        val SERVER_URL = ApiClient.BASE_URL
    }

    override fun onCreate() {
        super.onCreate()
        prefs = PrefsManager(this)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent also falls to the else branch, and that is what a START_STICKY restart
        // delivers, so a restarted service re-enters the foreground and reconnects.
        when (intent?.action) {
            // START_NOT_STICKY stops the system from recreating the service after the user pressed
            // Stop; onDestroy then silences ringing and disconnects the socket.
            ACTION_STOP -> { stopKeepAlive(); stopSelf(); return START_NOT_STICKY }
            // Dismiss returns before startForeground, so it only silences the current call and
            // leaves the connection and ping loop running.
            ACTION_DISMISS -> { stopRinging(); cancelCallNotification(); return START_STICKY }
            else -> { }
        }
        // This runs on every start that is neither stop nor dismiss. The next two calls guard
        // themselves, so repeated starts never open a second socket or a second ping loop.
        startForeground(NOTIFICATION_ID, createPersistentNotification())
        connectAndListen()
        startKeepAlive()
        return START_STICKY
    }

    /**
     * Anti-Evaporation: pings Render every 10 minutes to keep the service alive.
     */
    private fun startKeepAlive() {
        if (keepAliveRunnable != null) return
        keepAliveRunnable = object : Runnable {
            override fun run() {
                val client = OkHttpClient()
                val request = Request.Builder().url("$SERVER_URL/debug-ping").build()
                // The blocking execute() call goes on a new thread because this runnable itself
                // runs on the main looper, where network calls are not allowed.
                Thread {
                    try {
                        client.newCall(request).execute().use { res ->
                            Log.d(TAG, "Keep-alive ping: ${res.code}")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Keep-alive failed: ${e.message}")
                    }
                }.start()
                // Reschedules itself every 600000 ms (10 × 60 × 1000), whether or not the ping
                // succeeded; the loop ends only when stopKeepAlive removes it.
                mainHandler.postDelayed(this, 10 * 60 * 1000L)
            }
        }
        // The first ping goes out at once; later ones follow the delay above.
        mainHandler.post(keepAliveRunnable!!)
    }

    private fun stopKeepAlive() {
        // Removing the callback and clearing the field together let a later startKeepAlive pass
        // its guard and begin a fresh loop.
        keepAliveRunnable?.let { mainHandler.removeCallbacks(it) }
        keepAliveRunnable = null
    }

    // ── Let the user dismiss the hum if they want ──────────
    private fun createPersistentNotification(): Notification {
        // The Stop action sends ACTION_STOP back into onStartCommand instead of stopping the
        // service directly.
        val stopIntent = Intent(this, CallListenerService::class.java).apply { action = ACTION_STOP }
        val stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, TalroVelApp.CHANNEL_SERVICE)
            .setContentTitle("TalroVel is active")
            .setContentText("Listening for visitors...")
            .setSmallIcon(android.R.drawable.ic_lock_idle_low_battery)
            .setOngoing(true)
            // The Stop button is instantly accessible
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop Service", stopPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun connectAndListen() {
        // Returns early when already connected or when no user ID is stored. In the second case no
        // handlers are registered and nothing retries until the next start command.
        if (SocketManager.isConnected()) return
        val userId = prefs.getUserId() ?: return

        Log.d(TAG, "Connecting to socket for userId: $userId")
        SocketManager.connect(SERVER_URL, userId)

        // ── Incoming visitor call ───────────────────────────
        SocketManager.on("incoming-call") { data ->
            val sessionId = data.optString("sessionId")
            Log.d(TAG, "incoming-call: $sessionId")

            // 1. Acquire WakeLock to wake the screen
            acquireWakeLock()
            
            // 2. Start ringing immediately
            startRinging()
            
            // 3. Show notification (acts as FullScreenIntent fallback if activity fails to open)
            showIncomingCallNotification(sessionId)

            // 4. Launch IncomingCallActivity over the screen
            val intent = Intent(this, IncomingCallActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a service context; CLEAR_TOP
                // clears any activities above an existing IncomingCallActivity in its task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("SESSION_ID", sessionId)
            }
            startActivity(intent)
        }

        // ── Voice Note received ──────────────────────────────
        SocketManager.on("voice-note-received") { data ->
            val duration = data.optInt("duration", 0)
            // The suffix appears only for a positive duration, e.g. 12 gives " (12s)" in the
            // title, while a missing field or 0 gives none.
            val durationText = if (duration > 0) " (${duration}s)" else ""
            showInfoNotification(
                title = "🎙️ New Voice Note$durationText",
                body  = "A visitor left you a voice message. Open the app to listen."
            )
        }

        // ── Delivery choice selected ─────────────────────────
        SocketManager.on("drop-off-selected") { data ->
            val option = data.optString("option")
            showInfoNotification(
                title = "📦 Delivery Update",
                body  = "Visitor selected: $option"
            )
        }

        // ── Reconnect on disconnect ──────────────────────────
        SocketManager.on("disconnect") {
            Log.w(TAG, "Socket disconnected, attempting reconnect...")
            // Tries again after 5000 ms; connectAndListen's own guards make the retry do nothing
            // if the socket is already back or no user ID is stored.
            mainHandler.postDelayed({ connectAndListen() }, 5000)
        }
    }

    // ── Notification: Full-Screen Incoming Call ───────────────
    private fun showIncomingCallNotification(sessionId: String) {
        val fullScreenIntent = Intent(this, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("SESSION_ID", sessionId)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the screen
        // always receives the latest sessionId.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this, 0, fullScreenIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val dismissIntent = Intent(this, CallListenerService::class.java).apply {
            action = ACTION_DISMISS
        }
        // Decline sends ACTION_DISMISS back to this service, which silences the ringer and cancels
        // notification 999.
        val dismissPendingIntent = PendingIntent.getService(
            this, 1, dismissIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, TalroVelApp.CHANNEL_CALLS)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Incoming Visitor Call")
            .setContentText("Someone is at your door!")
            .setPriority(NotificationCompat.PRIORITY_MAX) // Required for FullScreenIntent
            .setCategory(NotificationCompat.CATEGORY_CALL) // System treats this like a phone call
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setOngoing(true) // Can't swipe away until answered or declined
            .setAutoCancel(false)
            .addAction(android.R.drawable.ic_menu_call, "Answer", fullScreenPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", dismissPendingIntent)
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed ID 999 means a second call replaces the first notification, and
        // cancelCallNotification can remove it without storing any state.
        nm.notify(999, notification)
    }

    // ── Notification: General Push ──────────────────────────
    private fun showInfoNotification(title: String, body: String) {
        val tapIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Tapping any info notification opens MainActivity; request code 2 keeps this
        // PendingIntent apart from the others the service creates.
        val pi = PendingIntent.getActivity(this, 2, tapIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(this, TalroVelApp.CHANNEL_CALLS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX) // MAX priority for heads-up popups
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Show on lock screen
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The ID is the current time in milliseconds modulo 10000, e.g. a time ending in 123456
        // gives 3456. IDs therefore fall in 0–9999 and successive info notifications normally
        // stack rather than replace each other.
        nm.notify((System.currentTimeMillis() % 10000).toInt(), notification)
    }

    // ── Ringtone: Maximum Volume ────────────────────────────
    private fun startRinging() {
        // Prevents a second call event from creating a second player while one is still looping;
        // that event's notification and activity still go ahead.
        if (mediaPlayer?.isPlaying == true) return
        try {
            // Request exclusive transient audio focus
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .build()
            // The request is kept in the field so that stopRinging can abandon exactly this focus
            // request.
            audioManager.requestAudioFocus(audioFocusRequest!!)

            // Force MODE_RINGTONE
            audioManager.mode = AudioManager.MODE_RINGTONE
            audioManager.isSpeakerphoneOn = true

            // Set RING stream to MAX volume
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
            // Flag 0 changes the ring volume without showing the volume UI. The previous level is
            // not saved, so stopRinging leaves the stream at maximum.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, 0)

            val ringtoneUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            mediaPlayer = MediaPlayer().apply {
                setDataSource(this@CallListenerService, ringtoneUri)
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .build()
                )
                isLooping = true
                // prepare() is synchronous, so start() runs only once the default ringtone has
                // loaded. Any failure lands in the catch below and leaves the call silent.
                prepare()
                start()
            }

            // Intense vibration
            val pattern = longArrayOf(0, 800, 600, 800, 600)
            // The pattern waits 0 ms, vibrates 800, pauses 600, vibrates 800 and pauses 600;
            // repeat index 0 loops the whole 2800 ms cycle until vibrator.cancel().
            vibrator?.vibrate(pattern, 0)

            Log.d(TAG, "🔔 Ringtone started")
        } catch (e: Exception) {
            Log.e(TAG, "Error playing ringtone", e)
        }
    }

    /**
     * Undoes startRinging step by step: player, vibration, audio focus, then audio mode and
     * speakerphone.
     */
    private fun stopRinging() {
        try {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            vibrator?.cancel()
            // Release audio focus
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
            // Restore audio mode
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = false
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping ringtone", e)
        }
        // This sits outside the try, so the wake lock is released even when audio cleanup throws.
        releaseWakeLock()
    }

    private fun cancelCallNotification() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 999 matches the ID used by showIncomingCallNotification.
        nm.cancel(999)
    }

    // ── WakeLock ────────────────────────────────────────────
    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or
            PowerManager.ACQUIRE_CAUSES_WAKEUP or
            PowerManager.ON_AFTER_RELEASE,
            "TalroVel:CallWakeLock"
        ).apply {
            // The 30000 ms timeout releases the lock by itself if stopRinging never runs.
            // ON_AFTER_RELEASE keeps the screen on briefly after release.
            acquire(30 * 1000L) // auto-release after 30s safety
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            // The isHeld check skips release when the timeout already freed the lock, because
            // releasing an unheld lock throws.
            if (it.isHeld) it.release()
        }
    }

    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Stops any ringing and releases the wake lock before dropping the socket; the ping loop
        // ends too, whether or not the service was stopped through its Stop action.
        stopRinging()
        stopKeepAlive()
        SocketManager.disconnect()
    }
}
