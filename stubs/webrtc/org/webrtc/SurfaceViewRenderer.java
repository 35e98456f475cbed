/*
 * Stand-in for the native WebRTC engine's SurfaceViewRenderer, which can't run here (no OpenGL).
 * A plain SurfaceView that layouts can inflate and that is a VideoSink. It keeps what it is given
 * (EGL context, events, scaling, mirror, hardware scaler). Between init and release, each frame it
 * receives is counted: a change of size or rotation calls onFrameResolutionChanged, and the first
 * frame calls onFirstFrameRendered, both on the thread that delivers the frame. Frames that
 * arrive before init or after release are dropped.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType;
    private boolean mirror;
    private boolean hardwareScaler;
    private long framesRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
        this.events = rendererEvents;
        framesRendered = 0;
        frameWidth = frameHeight = frameRotation = 0;
    }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void setEnableHardwareScaler(boolean enabled) {
        this.hardwareScaler = enabled;
    }

    public synchronized void release() {
        sharedContext = null;
        events = null;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (sharedContext == null) return;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        if (width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            if (events != null) events.onFrameResolutionChanged(width, height, frameRotation);
        }
        if (framesRendered++ == 0 && events != null) events.onFirstFrameRendered();
    }
}
