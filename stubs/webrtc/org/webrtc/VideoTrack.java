/*
 * Stand-in for the native WebRTC engine's VideoTrack, which can't run here. It keeps the sinks
 * attached to it (each at most once); disposing the track detaches them all. The stand-in engine
 * receives no media, so nothing feeds frames to the sinks.
 */
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(String id) {
        super(id);
    }

    public synchronized void addSink(VideoSink sink) {
        checkAlive();
        sinks.add(sink);
    }

    public synchronized void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public synchronized void dispose() {
        sinks.clear();
        super.dispose();
    }
}
