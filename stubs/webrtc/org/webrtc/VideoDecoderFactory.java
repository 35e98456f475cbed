/*
 * Stand-in for the native WebRTC engine's VideoDecoderFactory, which can't run here. Only the type
 * that PeerConnectionFactory.Builder takes; the stand-in decodes nothing.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
