/*
 * Stand-in for the native WebRTC engine's MediaStream, which can't run here. It is only the
 * stream id a received track belongs to (taken from the offer's a=msid line).
 */
package org.webrtc;

public class MediaStream {
    final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
