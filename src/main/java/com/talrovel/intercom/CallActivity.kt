/*
 * Runs the answering side of a video intercom call. It checks microphone permission, prepares call
 * audio, sets up a shared EGL context and a remote video renderer, then passes signaling events
 * from SocketManager to WebRTCManager. A once-per-second main-thread tick counts down a two-minute
 * limit and copies the ICE state into the status text, while a separate delayed post ends the call
 * when the limit is reached. Every exit path (button, visitor hangup, forced disconnect, peer
 * loss, timeout) leads to endCall, which is guarded so teardown runs once and removes the socket
 * listeners. Recording is started and stopped by sending socket events to the visitor's browser.
 */
package com.talrovel.intercom

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.talrovel.intercom.audio.CallAudioController
import com.talrovel.intercom.databinding.ActivityCallBinding
import com.talrovel.intercom.socket.SocketManager
import com.talrovel.intercom.webrtc.WebRTCManager
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon

class CallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCallBinding
    private var webRTCManager: WebRTCManager? = null
    /**
     * Wall-clock millis set by startCallTimer; each tick works out the remaining time from it.
     */
    private var callStartTime = 0L
    private var callTimerHandler: Handler? = null
    private val TAG = "CallActivity"
    /**
     * Becomes the empty string when the intent lacks SESSION_ID, and is still sent in every emit.
     */
    private var sessionId: String = ""
    private var isMuted = false
    /**
     * 120,000 ms, shared by the countdown display and scheduleAutoEnd.
     */
    private val MAX_CALL_DURATION_MS = 2 * 60 * 1000L
    /**
     * Set once by endCall; after that, later endCall calls return at once, and onDestroy skips its
     * own releases.
     */
    private var isEnding = false
    /**
     * Tracks only what this screen has asked the browser to do; nothing here confirms that
     * recording actually started.
     */
    private var isRecording = false
    private var callAudioController: CallAudioController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivityCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionId = intent.getStringExtra("SESSION_ID") ?: ""
        Log.d(TAG, "CallActivity started with sessionId: $sessionId")

        // Without RECORD_AUDIO the activity finishes before any audio, WebRTC or socket setup, so
        // there is nothing to tear down.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.RECORD_AUDIO
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(this, "Microphone permission required for calls",
                Toast.LENGTH_LONG).show()
            finish(); return
        }

        // Prepare call audio before WebRTC starts
        val audioCtrl = CallAudioController(this)
        audioCtrl.prepareForCall()
        // Stored only after prepareForCall returns, so endCall and onDestroy release only a
        // prepared controller.
        callAudioController = audioCtrl

        // The EglBase lives in IncomingCallActivity's shared slot so the renderer and
        // WebRTCManager use one context; endCall releases it and sets it back to null.
        if (IncomingCallActivity.sharedEglBase == null) {
            IncomingCallActivity.sharedEglBase = EglBase.create()
        }

        // The renderer is initialised here, before it is handed to WebRTCManager as the remote
        // sink.
        initVideoView()

        webRTCManager = WebRTCManager(
            context              = this,
            sessionId            = sessionId,
            onConnected          = {
                runOnUiThread {
                    binding.tvCallStatus.text = "🟢 Connected"
                    binding.videoPlaceholderContainer.visibility = View.GONE
                }
            },
            onDisconnected       = {
                runOnUiThread {
                    binding.tvCallStatus.text = "📴 Disconnected"
                    // The 1.5 s delay keeps the status text visible before teardown; call-ended
                    // and force-disconnect use the same pattern.
                    Handler(Looper.getMainLooper()).postDelayed({ endCall() }, 1500)
                }
            },
            eglBaseContext       = IncomingCallActivity.sharedEglBase?.eglBaseContext
        )

        webRTCManager?.setRemoteVideoSink(binding.videoView)
        // Listeners are registered before accept-call is emitted, so events the peer sends after
        // acceptance already have handlers waiting.
        webRTCManager?.startCall()

        setupWebRTCSignalingListeners()
        setupSocketListeners()
        startCallTimer()
        setupButtons()
        scheduleAutoEnd()

        SocketManager.acceptCall(sessionId)
        Log.d(TAG, "accept-call emitted from CallActivity")
    }

    private fun initVideoView() {
        // Falls back to a new EGL context if the shared one is null.
        val eglBaseContext = IncomingCallActivity.sharedEglBase?.eglBaseContext
            ?: EglBase.create().eglBaseContext
        binding.videoView.init(eglBaseContext, object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {
                Log.d(TAG, "📹 FIRST VIDEO FRAME RENDERED!")
                runOnUiThread {
                    // The placeholder is hidden by whichever comes first: the first frame,
                    // onConnected, or a timer tick that sees ICE connected.
                    binding.videoPlaceholderContainer.visibility = View.GONE
                }
            }
            override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
                Log.d(TAG, "📹 Video resolution: ${width}x${height} rotation=$rotation")
            }
        })
        binding.videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        binding.videoView.setMirror(false)
        binding.videoView.setEnableHardwareScaler(true)
        binding.videoView.setZOrderMediaOverlay(true)
    }

    private fun setupWebRTCSignalingListeners() {
        SocketManager.on("webrtc-offer") { data ->
            Log.d(TAG, "Received webrtc-offer in CallActivity")
            // Messages without an "offer" object are ignored; the answer goes back through the
            // socket under the same sessionId.
            val offer = data.optJSONObject("offer")
            if (offer != null)
                webRTCManager?.handleOffer(offer) { answer ->
                    SocketManager.sendAnswer(sessionId, answer)
                    Log.d(TAG, "Answer sent to visitor from CallActivity")
                }
        }

        SocketManager.on("webrtc-ice-candidate") { data ->
            val c = data.optJSONObject("candidate") ?: return@on
            webRTCManager?.addIceCandidate(c)
            Log.d(TAG, "ICE candidate added in CallActivity")
        }
    }

    private fun setupSocketListeners() {
        SocketManager.on("call-ended") { _ ->
            runOnUiThread {
                binding.tvCallStatus.text = "📴 Visitor ended the call"
                Handler(Looper.getMainLooper()).postDelayed({ endCall() }, 1500)
            }
        }
        SocketManager.on("force-disconnect") { _ ->
            runOnUiThread {
                binding.tvCallStatus.text = "⏱️ Time limit reached"
                Handler(Looper.getMainLooper()).postDelayed({ endCall() }, 1500)
            }
        }
        SocketManager.on("recording-saved") { data ->
            val noteId = data.optString("noteId", "")
            Log.d(TAG, "✅ Recording saved by browser, noteId=$noteId")
            runOnUiThread {
                Toast.makeText(this, "✅ Recording saved to activity log!", Toast.LENGTH_LONG).show()
                binding.tvRecordLabel.text = "Saved!"
            }
        }
    }

    private fun setupButtons() {
        binding.btnEndCall.setOnClickListener {
            // Only a local hangup tells the server; remote-ended paths call endCall without
            // emitting.
            SocketManager.endCall(sessionId)
            endCall()
        }
        binding.btnMute.setOnClickListener {
            // toggleMute returns the new state; if the manager is already gone, the button shows
            // as unmuted.
            isMuted = webRTCManager?.toggleMute() ?: false
            binding.btnMute.text = if (isMuted) "🔇 Unmute" else "🎤 Mute"
        }
        binding.btnRecordCall.setOnClickListener {
            // Chooses start or stop from the local flag alone.
            if (isRecording) stopRemoteRecording()
            else startRemoteRecording()
        }
    }

    private fun startRemoteRecording() {
        Log.d(TAG, "🔴 Sending start-recording to visitor browser")
        SocketManager.emit("start-recording", JSONObject().put("sessionId", sessionId))
        isRecording = true
        binding.btnRecordCall.text = "⏹️ Stop"
        binding.btnRecordCall.backgroundTintList =
            ColorStateList.valueOf(Color.RED)
        binding.tvRecordLabel.text = "Recording both sides..."
        Toast.makeText(this, "🔴 Recording started", Toast.LENGTH_SHORT).show()
    }

    private fun stopRemoteRecording() {
        Log.d(TAG, "⏹️ Sending stop-recording to visitor browser")
        SocketManager.emit("stop-recording", JSONObject().put("sessionId", sessionId))
        isRecording = false
        binding.btnRecordCall.text = "⏺️ Record"
        binding.btnRecordCall.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor("#2D3748"))
        binding.tvRecordLabel.text = "Record"
        Toast.makeText(this, "⏳ Processing recording...", Toast.LENGTH_SHORT).show()
    }

    private fun startCallTimer() {
        callStartTime = System.currentTimeMillis()
        callTimerHandler = Handler(Looper.getMainLooper())

        callTimerHandler?.post(object : Runnable {
            override fun run() {
                // Integer division floors the elapsed seconds. For example, 45,300 ms elapsed
                // gives 120 − 45 = 75, shown as "1:15".
                val rawSeconds = MAX_CALL_DURATION_MS / 1000 - ((System.currentTimeMillis() - callStartTime) / 1000)

                // At zero the runnable stops rescheduling itself, so the display stays at 0:00;
                // the call itself is ended by scheduleAutoEnd.
                if (rawSeconds <= 0) {
                    binding.tvTimer.text = "0:00"
                } else {
                    val mins = rawSeconds / 60
                    val secs = rawSeconds % 60
                    binding.tvTimer.text = "$mins:${secs.toString().padStart(2, '0')}"

                    // Log peer connection states
                    val connectionState = webRTCManager?.connectionState
                    val iceState = webRTCManager?.iceConnectionState
                    Log.d(TAG, "⏰ WebRTC States - Connection: $connectionState | ICE: $iceState")

                    // Update status from the ICE connection state
                    if (iceState == PeerConnection.IceConnectionState.CONNECTED ||
                        iceState == PeerConnection.IceConnectionState.COMPLETED) {

                        binding.tvCallStatus.text = "🟢 Connected"
                        binding.videoPlaceholderContainer.visibility = View.GONE
                    } else if (iceState == PeerConnection.IceConnectionState.FAILED) {
                        binding.tvCallStatus.text = "📴 Failed"
                    } else if (iceState != null) {
                        // Show the current intermediate state (e.g. NEW, CHECKING)
                        binding.tvCallStatus.text = "⌛ Connecting... ($iceState)"
                    }

                    // From 30 s remaining the timer turns red; nothing resets the colour.
                    if (rawSeconds <= 30) {
                        binding.tvTimer.setTextColor(Color.parseColor("#F56565"))
                    }
                    // Reposts itself on the same handler, so removeCallbacksAndMessages in endCall
                    // stops the loop.
                    callTimerHandler?.postDelayed(this, 1000)
                }
            }
        })
    }

    private fun scheduleAutoEnd() {
        // Independent of the tick loop. If the call has already ended, the isEnding guard turns
        // this post into a no-op.
        Handler(Looper.getMainLooper()).postDelayed({ endCall() }, MAX_CALL_DURATION_MS)
    }

    private fun endCall() {
        // Button, socket events, peer loss and timeout can all reach here, sometimes more than
        // once.
        if (isEnding) return
        isEnding = true

        // Clears only the timer's handler; the delayed endCall posts use other Handlers and are
        // absorbed by the isEnding guard.
        callTimerHandler?.removeCallbacksAndMessages(null)

        // Each release sits in its own try so one failure does not skip the rest of teardown.
        try { webRTCManager?.release() }
        catch (e: Exception) { Log.e(TAG, "Error releasing WebRTC manager: ${e.message}") }
        webRTCManager = null

        try { callAudioController?.release() }
        catch (e: Exception) { Log.e(TAG, "Error releasing audio controller: ${e.message}") }
        callAudioController = null

        // Removes handlers by event name, so listeners for these events are dropped.
        SocketManager.off("webrtc-offer")
        SocketManager.off("webrtc-ice-candidate")
        SocketManager.off("call-ended")
        SocketManager.off("force-disconnect")
        SocketManager.off("recording-saved")

        runOnUiThread {
            // The renderer is released before the EglBase whose context it was initialised with.
            try { binding.videoView.release() }
            catch (e: Exception) { Log.w(TAG, "videoView.release() failed: ${e.message}") }
            try { IncomingCallActivity.sharedEglBase?.release() }
            catch (e: Exception) { Log.w(TAG, "EglBase.release() failed: ${e.message}") }
            IncomingCallActivity.sharedEglBase = null
        }

        // Avoids calling finish again if the activity is already finishing, or from onDestroy,
        // where a configuration change would otherwise finish the screen that replaces this one.
        if (!isFinishing && !isDestroyed) finish()
    }

    override fun onDestroy() {
        // Handles destruction without endCall, such as the system closing the activity; releases
        // run here only when endCall has not already done them. endCall then does the rest, so no
        // listener, tick, renderer or EGL context outlives the screen, and its delayed endCall
        // posts, finding isEnding set, leave a later call screen alone.
        if (!isEnding) {
            webRTCManager?.release()
            webRTCManager = null
            callAudioController?.release()
            callAudioController = null
            endCall()
        }
        super.onDestroy()
    }
}
