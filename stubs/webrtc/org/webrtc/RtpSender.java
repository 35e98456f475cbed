/*
 * Stand-in for the native WebRTC engine's RtpSender, which can't run here. It ties a local track
 * added with PeerConnection.addTrack to its stream id; the answer's msid line is built from both.
 */
package org.webrtc;

public class RtpSender {
    final MediaStreamTrack track;
    final String streamId;

    RtpSender(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.streamId = streamId;
    }
}
