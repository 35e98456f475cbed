/*
 * Stand-in for the native WebRTC engine's SdpObserver, which can't run here. PeerConnection
 * reports the outcome of createAnswer and of setting a description through it, on its signaling
 * thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
