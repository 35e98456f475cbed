/*
 * Stand-in for the native WebRTC engine's DataChannel, which can't run here. It exists only as the
 * parameter type of PeerConnection.Observer.onDataChannel; the stand-in never opens one.
 */
package org.webrtc;

public class DataChannel {
    DataChannel() {
    }
}
