/*
 * A visitor's call through the app, signed in with the call service listening on the stand-in
 * server: the incoming call screen with its countdown, Accept and Decline; the call screen's
 * microphone check, offer and answer, ICE both ways and Connected status; mute and recording; and
 * each way a call ends: the end button, the visitor hanging up, the server's time limit and the
 * two-minute auto-end; and a call screen the system destroys, which leaves the next call alone.
 */
package com.talrovel.intercom

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import com.talrovel.intercom.socket.SocketManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Robolectric records startService calls instead of running them, so ACTION_DISMISS intents
     * are handed to this instance by hand.
     */
    private lateinit var service: CallListenerService
    private lateinit var visitor: Visitor
    /**
     * Set from the visitor's ring reply; every emit and await in these tests is checked against
     * it.
     */
    private lateinit var sessionId: String
    /** The intent the service opened the incoming call screen with. */
    private var ringing: Intent? = null
    /** The last call screen opened, to destroy it as the system does. */
    private lateinit var callScreen: ActivityController<CallActivity>

    @Before
    fun ringing() {
        StandIn.start()
        val account = StandIn.signUp()
        // The session is stored before the service starts, as it would be for a signed-in
        // homeowner.
        account.storeSession()
        // A ringtone longer than any wait here: Robolectric's looping player spins at each loop's end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        BootReceiver.startService(app)
        service = StandIn.startedService().get()
        // Nothing rings until the socket is up, because the server routes the homeowner's events
        // only to a connected socket.
        waitFor { SocketManager.isConnected() }
        visitor = Visitor(account.code)
        ring()
    }

    private fun ring() {
        sessionId = visitor.send("ring").getString("sessionId")
        // Clearing ringing first keeps a second call from reusing the first call's intent; the
        // wait then takes the next activity the service starts.
        ringing = null
        waitFor { shadowOf(app).nextStartedActivity?.also { ringing = it } != null }
    }

    @After
    fun hangUp() {
        visitor.close()
        // Both sockets close after each test, so the next test's service connects afresh;
        // disconnect removes the listeners first, so no disconnect handler fires.
        SocketManager.disconnect()
    }

    /**
     * Takes the service start that the incoming call screen made, checks that it is ACTION_DISMISS
     * and delivers it with start id 2; the result is true once the vibrator has stopped.
     */
    private fun dismissedRinging() = shadowOf(app).nextStartedService.also {
        assertEquals(CallListenerService.ACTION_DISMISS, it.action)
        service.onStartCommand(it, 0, 2)
    }.let { !shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating }

    /** Answers as the homeowner does: Accept on the incoming call screen opens the call screen. */
    private fun call(): CallActivity {
        // Without RECORD_AUDIO the call screen closes at once, as
        // withoutTheMicrophoneTheCallScreenCloses shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, ringing).setup().get()
        screen.findViewById<View>(R.id.btn_accept).performClick()
        assertTrue(dismissedRinging())
        // Built from the intent that Accept started, so it carries the same SESSION_ID, and kept
        // in callScreen so a test can destroy it later.
        callScreen = Robolectric.buildActivity(CallActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        return callScreen.get()
            .also { assertEquals(sessionId, visitor.await("accept-call").getString("sessionId")) }
    }

    private fun CallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The visitor's payloads carry the sessionId that the server routes by.
     */
    private fun forSession(key: String, value: Any) = JSONObject().put("sessionId", sessionId).put(key, value)

    @Test
    fun incomingCallCountsDownAndAcceptOpensTheCall() {
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, ringing).setup().get()
        val countdown = screen.findViewById<TextView>(R.id.tv_countdown)
        // The first tick runs during setup, so 30s shows before any time passes; one idle second
        // later the next tick shows 29s.
        assertEquals("Ringing... 30s", countdown.text)
        idleSeconds(1)
        assertEquals("Ringing... 29s", countdown.text)
        screen.findViewById<View>(R.id.btn_accept).performClick()
        // Accept must silence the ringing before the call opens.
        assertTrue(dismissedRinging())
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(CallActivity::class.java.name, opened.component!!.className)
        assertEquals(sessionId, opened.getStringExtra("SESSION_ID"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun declineOrTheCountdownRunningOutEndsTheCall() {
        val declined = Robolectric.buildActivity(IncomingCallActivity::class.java, ringing).setup().get()
        declined.findViewById<View>(R.id.btn_decline).performClick()
        assertTrue(dismissedRinging())
        assertEquals(sessionId, visitor.await("end-call").getString("sessionId"))
        assertTrue(declined.isFinishing)

        // A second call on the same visitor checks the path where the countdown runs out.
        ring()
        val unanswered = Robolectric.buildActivity(IncomingCallActivity::class.java, ringing).setup().get()
        // Ticks at 0 to 29 s show 30 down to 1, and the tick at 30 s finds remaining at 0 and
        // declines; 31 s covers it with a second to spare.
        idleSeconds(31)
        assertTrue(unanswered.isFinishing)
        assertEquals(sessionId, visitor.await("end-call").getString("sessionId"))
    }

    @Test
    fun withoutTheMicrophoneTheCallScreenCloses() {
        // Built directly, with RECORD_AUDIO never granted, so the screen must toast and finish.
        val activity = Robolectric.buildActivity(CallActivity::class.java,
            Intent(app, CallActivity::class.java).putExtra("SESSION_ID", sessionId)).setup().get()
        assertEquals("Microphone permission required for calls", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callAnswersTheOfferExchangesIceConnectsAndEndsFromTheButton() {
        val audio = app.getSystemService(AudioManager::class.java)
        val activity = call()
        // Once the call screen is up, the audio mode must already be MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // The offer sends and receives audio and sends the visitor's video; the answer must
        // contain the video section, so the homeowner receives that camera.
        visitor.emit("webrtc-offer", forSession("offer", JSONObject().put("type", "offer").put("sdp", OFFER)))
        val answer = visitor.await("webrtc-answer").getJSONObject("answer")
        assertEquals("answer", answer.getString("type"))
        assertTrue(answer.getString("sdp").contains("m=video 9 UDP/TLS/RTP/SAVPF 96"))
        // The homeowner's first candidate reaches the visitor through the server; sdpMid 0 is the
        // audio section in OFFER.
        val candidate = visitor.await("webrtc-ice-candidate").getJSONObject("candidate")
        assertEquals("0", candidate.getString("sdpMid"))
        // A loopback host candidate from the visitor, for the same sdpMid 0.
        visitor.emit("webrtc-ice-candidate", forSession("candidate", JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")))
        // Connected must show, and the video placeholder must be hidden, once the engine reports
        // the connection.
        waitFor { activity.text(R.id.tv_call_status) == "🟢 Connected" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.video_placeholder_container).visibility)

        activity.findViewById<View>(R.id.btn_end_call).performClick()
        assertEquals(sessionId, visitor.await("end-call").getString("sessionId"))
        assertTrue(activity.isFinishing)
        // Ending restores the mode remembered before the call, MODE_NORMAL here.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun muteAndRecordingReachTheVisitorAndTheSavedRecordingIsShown() {
        val activity = call()
        val mute = activity.findViewById<TextView>(R.id.btn_mute)
        // Each click flips the microphone track, and the label follows it.
        mute.performClick()
        assertEquals("🔇 Unmute", mute.text)
        mute.performClick()
        assertEquals("🎤 Mute", mute.text)

        val record = activity.findViewById<View>(R.id.btn_record_call)
        record.performClick()
        // Starting and stopping a recording must each reach the visitor with this session's id.
        assertEquals(sessionId, visitor.await("start-recording").getString("sessionId"))
        assertEquals("Recording both sides...", activity.text(R.id.tv_record_label))
        record.performClick()
        assertEquals(sessionId, visitor.await("stop-recording").getString("sessionId"))
        // When the visitor sends the recording for this session, the screen must show Saved! and
        // show the toast.
        visitor.send("call-recording", forSession("audioData", "T2dnUw==").put("duration", 7))
        waitFor { activity.text(R.id.tv_record_label) == "Saved!" }
        assertEquals("✅ Recording saved to activity log!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun visitorHangingUpOrTheServerLimitEndsTheCall() {
        val hungUp = call()
        visitor.emit("end-call", JSONObject().put("sessionId", sessionId))
        waitFor { hungUp.text(R.id.tv_call_status) == "📴 Visitor ended the call" }
        // After the status shows, the screen finishes only after a short pause, which two idle
        // seconds cover.
        idleSeconds(2)
        assertTrue(hungUp.isFinishing)

        ring()
        val limited = call()
        // The visitor does nothing here; the time limit status is expected to arrive from the
        // server by itself.
        waitFor { limited.text(R.id.tv_call_status) == "⏱️ Time limit reached" }
        idleSeconds(2)
        assertTrue(limited.isFinishing)
    }

    @Test
    fun theTimerTurnsRedAtThirtySecondsAndTheCallEndsAtTwoMinutes() {
        val activity = call()
        val timer = activity.findViewById<TextView>(R.id.tv_timer)
        // A fresh call starts its timer at 2:00.
        assertEquals("2:00", timer.text)
        // The timer reads the wall clock, which Robolectric doesn't move: the start is moved back.
        CallActivity::class.java.getDeclaredField("callStartTime").apply { isAccessible = true }
            .let { it.setLong(activity, it.getLong(activity) - 91_000) }
        idleSeconds(1)
        // The wall clock stays put, so the tick sees 91 s elapsed: 120 − 91 = 29, shown as 0:29,
        // inside the last 30 s and so drawn red.
        assertEquals("0:29", timer.text)
        assertEquals(Color.parseColor("#F56565"), timer.currentTextColor)
        // Idling 120 s more reaches the two-minute end, which must finish the screen.
        idleSeconds(120)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCallScreenTheSystemDestroysLetsGoAndLeavesTheNextCallAlone() {
        call()
        idleSeconds(60)
        // Sixty seconds into the call, the system tears the screen down through pause, stop and
        // destroy, without the end button.
        callScreen.pause().stop().destroy()
        // Destroying the call screen must release the shared EGL context.
        assertNull(IncomingCallActivity.sharedEglBase)
        ring()
        val next = call()
        // The destroyed screen's two-minute end falls due during the next call.
        idleSeconds(61)
        assertFalse(next.isFinishing)
        // The new call must still answer an offer, so its peer connection is unaffected.
        visitor.emit("webrtc-offer", forSession("offer", JSONObject().put("type", "offer").put("sdp", OFFER)))
        assertEquals("answer", visitor.await("webrtc-answer").getJSONObject("answer").getString("type"))
    }

    /**
     * OFFER joins its lines with CRLF and ends with one, as SDP lines are written.
     */
    companion object {
        /** A browser's offer: audio both ways and the visitor's camera. */
        val OFFER = listOf("v=0", "o=- 4611 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0 1",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=ice-ufrag:vis1", "a=ice-pwd:visitorpassword0000000000",
            "a=fingerprint:sha-256 AB:CD:EF:01:23:45:67:89:AB:CD:EF:01:23:45:67:89:AB:CD:EF:01:23:45:67:89:AB:CD:EF:01:23:45:67:89",
            "a=setup:actpass", "a=mid:0", "a=sendrecv", "a=rtpmap:111 opus/48000/2",
            "m=video 9 UDP/TLS/RTP/SAVPF 96", "c=IN IP4 0.0.0.0", "a=ice-ufrag:vis1", "a=ice-pwd:visitorpassword0000000000",
            "a=setup:actpass", "a=mid:1", "a=sendonly", "a=rtpmap:96 VP8/90000").joinToString("\r\n", postfix = "\r\n")
    }
}
