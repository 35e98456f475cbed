/*
 * Stand-in for the native WebRTC engine's DefaultVideoDecoderFactory, which can't run here. It
 * keeps the EGL context it was made with; nothing is decoded.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
