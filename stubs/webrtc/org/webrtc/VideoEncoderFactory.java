/*
 * Stand-in for the native WebRTC engine's VideoEncoderFactory, which can't run here. Only the type
 * that PeerConnectionFactory.Builder takes; the stand-in encodes nothing.
 */
package org.webrtc;

public interface VideoEncoderFactory {
}
