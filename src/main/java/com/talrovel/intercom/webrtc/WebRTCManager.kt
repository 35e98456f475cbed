/*
 * Runs the homeowner's side of the visitor's video call over WebRTC. startCall initialises the
 * engine, builds a factory (with EGL-backed video codec factories when an EGL context is given),
 * a unified-plan peer connection with public STUN servers, and adds the homeowner's microphone
 * track. The visitor's browser makes the offer: handleOffer applies it, creates and sets the
 * answer, and hands the answer back as {type, sdp} JSON. The visitor's candidates are added as
 * they come, queued until the offer has been applied; the homeowner's own candidates are sent to
 * the visitor through SocketManager. The visitor's video track meets the renderer given to
 * setRemoteVideoSink in whichever order the two arrive. The engine calls the observers on its
 * signaling thread, so onConnected and onDisconnected run there too. release tears it all down
 * once.
 */
package com.talrovel.intercom.webrtc

import android.content.Context
import android.util.Log
import com.talrovel.intercom.socket.SocketManager
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class WebRTCManager(
    private val context: Context,
    private val sessionId: String,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val eglBaseContext: EglBase.Context?
) {
    private val TAG = "WebRTCManager"
    private val STUN_SERVERS = listOf("stun:stun.l.google.com:19302", "stun:stun1.l.google.com:19302")

    private var factory: PeerConnectionFactory? = null
    /** Read on the signaling thread too, so it is volatile; null before startCall and after release. */
    @Volatile private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var released = false

    /** Guards remoteRenderer, remoteVideoTrack and pendingCandidates. */
    private val lock = Any()
    private var remoteRenderer: SurfaceViewRenderer? = null
    private var remoteVideoTrack: VideoTrack? = null
    /** Visitor candidates that came before the offer was applied; null once it has been. */
    private var pendingCandidates: MutableList<IceCandidate>? = mutableListOf()

    /** The peer connection's overall state, or null when there is none. */
    val connectionState: PeerConnection.PeerConnectionState?
        get() = peerConnection?.connectionState()

    /** The peer connection's ICE state, or null when there is none. */
    val iceConnectionState: PeerConnection.IceConnectionState?
        get() = peerConnection?.iceConnectionState()

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            SocketManager.emit("webrtc-ice-candidate", JSONObject()
                .put("sessionId", sessionId)
                .put("candidate", JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)))
        }

        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            val track = receiver?.track() as? VideoTrack ?: return
            Log.d(TAG, "Remote video track received")
            synchronized(lock) {
                remoteVideoTrack = track
                remoteRenderer?.let { track.addSink(it) }
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            Log.d(TAG, "Connection state: $newState")
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> onConnected()
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.FAILED -> onDisconnected()
                else -> {}
            }
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            Log.d(TAG, "ICE connection state: $newState")
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(dataChannel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
    }

    /** Shows the visitor's video on [renderer], now if the track is already there, else when it comes. */
    fun setRemoteVideoSink(renderer: SurfaceViewRenderer) {
        synchronized(lock) {
            remoteRenderer = renderer
            remoteVideoTrack?.addSink(renderer)
        }
    }

    /** Creates the factory and peer connection and adds the microphone track; call once. */
    fun startCall() {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions())
        val builder = PeerConnectionFactory.builder()
        eglBaseContext?.let {
            builder.setVideoEncoderFactory(DefaultVideoEncoderFactory(it, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(it))
        }
        val f = builder.createPeerConnectionFactory().also { factory = it }

        val config = PeerConnection.RTCConfiguration(
            STUN_SERVERS.map { PeerConnection.IceServer.builder(it).createIceServer() })
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        val pc = f.createPeerConnection(config, observer)
        if (pc == null) {
            Log.e(TAG, "createPeerConnection failed")
            return
        }

        val source = f.createAudioSource(MediaConstraints()).also { audioSource = it }
        val track = f.createAudioTrack("homeowner_audio", source).also { localAudioTrack = it }
        pc.addTrack(track, listOf("homeowner_stream"))
        peerConnection = pc
    }

    /** Applies the visitor's {type:"offer", sdp}, then answers; [onAnswer] gets {type:"answer", sdp}. */
    fun handleOffer(offer: JSONObject, onAnswer: (JSONObject) -> Unit) {
        val pc = peerConnection ?: return
        val remote = SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp"))
        pc.setRemoteDescription(sdpObserver("setRemoteDescription") {
            addPendingCandidates()
            peerConnection?.createAnswer(sdpObserver("createAnswer") { answer ->
                answer ?: return@sdpObserver
                peerConnection?.setLocalDescription(sdpObserver("setLocalDescription") {
                    onAnswer(JSONObject()
                        .put("type", answer.type.canonicalForm())
                        .put("sdp", answer.description))
                }, answer)
            }, MediaConstraints())
        }, remote)
    }

    /** Adds a visitor candidate {candidate, sdpMid, sdpMLineIndex}, or queues it until the offer is applied. */
    fun addIceCandidate(json: JSONObject) {
        val candidate = IceCandidate(
            json.optString("sdpMid"), json.optInt("sdpMLineIndex"), json.optString("candidate"))
        synchronized(lock) {
            pendingCandidates?.let { it.add(candidate); return }
        }
        if (peerConnection?.addIceCandidate(candidate) != true)
            Log.w(TAG, "ICE candidate rejected: ${candidate.sdp}")
    }

    /** Flips the microphone track on or off; returns true when it is now muted. */
    fun toggleMute(): Boolean {
        val track = localAudioTrack ?: return false
        track.setEnabled(!track.enabled())
        return !track.enabled()
    }

    /** Detaches the renderer and closes and frees the track, source, connection and factory; safe to repeat. */
    fun release() {
        if (released) return
        released = true
        synchronized(lock) {
            remoteRenderer?.let { remoteVideoTrack?.removeSink(it) }
            remoteRenderer = null
            remoteVideoTrack = null
            pendingCandidates = null
        }
        val pc = peerConnection
        peerConnection = null
        pc?.close()
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        pc?.dispose()
        factory?.dispose()
        factory = null
    }

    private fun addPendingCandidates() {
        val queued = synchronized(lock) { pendingCandidates.also { pendingCandidates = null } } ?: return
        queued.forEach { peerConnection?.addIceCandidate(it) }
    }

    /** An SdpObserver that passes the created description (null after a set) to [onSuccess] and logs failures. */
    private fun sdpObserver(step: String, onSuccess: (SessionDescription?) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) = onSuccess(sdp)
        override fun onSetSuccess() = onSuccess(null)
        override fun onCreateFailure(error: String?) { Log.e(TAG, "$step failed: $error") }
        override fun onSetFailure(error: String?) { Log.e(TAG, "$step failed: $error") }
    }
}
