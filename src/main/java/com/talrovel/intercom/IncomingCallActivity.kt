/*
 * Shows a visitor's ringing call, opened by CallListenerService (and its full-screen notification)
 * with the call's SESSION_ID. A once-per-second main-thread tick counts down the 30 s the service
 * rings for. Accept opens CallActivity for the same session; Decline, or the countdown running
 * out, ends the call through SocketManager. Either way the service's ACTION_DISMISS stops the
 * ringing and removes the call notification, and this screen closes. The companion holds the
 * call's shared EGL context, which CallActivity creates and releases.
 */
package com.talrovel.intercom

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.talrovel.intercom.databinding.ActivityIncomingCallBinding
import com.talrovel.intercom.socket.SocketManager
import org.webrtc.EglBase

class IncomingCallActivity : AppCompatActivity() {

    companion object {
        /**
         * One EGL context for the call's renderer and WebRTCManager; null between calls.
         */
        var sharedEglBase: EglBase? = null
    }

    private lateinit var binding: ActivityIncomingCallBinding
    private var sessionId: String = ""
    /**
     * Seconds the screen rings for, matching the service's 30 s wake lock.
     */
    private val RING_SECONDS = 30
    private val countdownHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIncomingCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionId = intent.getStringExtra("SESSION_ID") ?: ""

        binding.btnAccept.setOnClickListener {
            dismissRinging()
            startActivity(Intent(this, CallActivity::class.java).putExtra("SESSION_ID", sessionId))
            finish()
        }
        binding.btnDecline.setOnClickListener { decline() }
        startCountdown()
    }

    private fun startCountdown() {
        var remaining = RING_SECONDS
        countdownHandler.post(object : Runnable {
            override fun run() {
                if (remaining <= 0) { decline(); return }
                binding.tvCountdown.text = "Ringing... ${remaining}s"
                remaining--
                countdownHandler.postDelayed(this, 1000)
            }
        })
    }

    private fun decline() {
        dismissRinging()
        SocketManager.endCall(sessionId)
        finish()
    }

    /**
     * Stops the countdown and has the service silence the ringing and cancel the notification.
     */
    private fun dismissRinging() {
        countdownHandler.removeCallbacksAndMessages(null)
        startService(Intent(this, CallListenerService::class.java).setAction(CallListenerService.ACTION_DISMISS))
    }

    override fun onDestroy() {
        countdownHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
