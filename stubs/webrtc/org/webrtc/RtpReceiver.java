/*
 * Stand-in for the native WebRTC engine's RtpReceiver, which can't run here. It holds the track
 * made for one media section of the remote offer that the peer sends on.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
