/*
 * Stand-in for the native WebRTC engine's AudioSource (the microphone), which can't run here. It
 * keeps the constraints it was made with and can be disposed once.
 */
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public synchronized void dispose() {
        if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
        disposed = true;
    }
}
