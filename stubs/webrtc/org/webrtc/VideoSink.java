/*
 * Stand-in for the native WebRTC engine's VideoSink, which can't run here. Anything that takes
 * video frames (a renderer) implements it and is attached to a VideoTrack with addSink.
 */
package org.webrtc;

public interface VideoSink {
    /** Called with each frame of the track the sink is attached to. */
    void onFrame(VideoFrame frame);
}
