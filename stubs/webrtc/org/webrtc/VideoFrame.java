/*
 * Stand-in for the native WebRTC engine's VideoFrame, which can't run here. A minimal frame: a
 * buffer that knows its size, the rotation to apply and a timestamp. No pixels are kept, since the
 * stand-in engine carries no media.
 */
package org.webrtc;

public class VideoFrame {
    /** The frame's pixel buffer; here only its size. */
    public interface Buffer {
        int getWidth();
        int getHeight();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    /** Clockwise rotation in degrees (0, 90, 180 or 270). */
    public int getRotation() {
        return rotation;
    }
}
