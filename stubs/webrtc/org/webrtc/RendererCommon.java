/*
 * Stand-in for the native WebRTC engine's RendererCommon, which can't run here. It holds the
 * renderer event callbacks and the scaling type that SurfaceViewRenderer uses.
 */
package org.webrtc;

public class RendererCommon {
    /** Told about rendering by SurfaceViewRenderer.onFrame. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType {
        SCALE_ASPECT_FILL
    }
}
