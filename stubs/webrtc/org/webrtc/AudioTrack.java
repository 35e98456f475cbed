/*
 * Stand-in for the native WebRTC engine's AudioTrack, which can't run here. It keeps the source it
 * was made from (null for a track received from the peer); no sound is captured or played.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }
}
