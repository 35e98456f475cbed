/*
 * Stand-in for the native WebRTC engine's EglBase, which can't run here (no OpenGL). create()
 * returns an EglBase holding one opaque Context object, which renderers and codec factories share;
 * after release() it hands out no context.
 */
package org.webrtc;

public interface EglBase {
    /** Opaque handle to the shared EGL context. */
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {
        };
        return new EglBase() {
            private boolean released;

            @Override
            public synchronized Context getEglBaseContext() {
                if (released) throw new IllegalStateException("EglBase has been released.");
                return context;
            }

            @Override
            public synchronized void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
