/*
 * Stand-in for the native WebRTC engine's MediaStreamTrack, which can't run here. It keeps the
 * track's id and its enabled flag (a disabled audio track is how mute works). Once disposed, the
 * track refuses further use, as the real one does after its native object is freed.
 */
package org.webrtc;

public class MediaStreamTrack {
    /** The track id, used in the msid line of an answer that sends this track. */
    final String id;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public synchronized boolean enabled() {
        checkAlive();
        return enabled;
    }

    /** Sets the enabled flag; returns true when it was applied. */
    public synchronized boolean setEnabled(boolean enable) {
        checkAlive();
        enabled = enable;
        return true;
    }

    public synchronized void dispose() {
        checkAlive();
        disposed = true;
    }

    synchronized void checkAlive() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
