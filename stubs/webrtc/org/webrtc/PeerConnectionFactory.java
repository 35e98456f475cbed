/*
 * Stand-in for the native WebRTC engine's PeerConnectionFactory, which can't run here. initialize
 * must come first; each factory then owns one daemon thread named "signaling" (a single-thread
 * executor) on which all of its PeerConnections run their work and call their observers, as the
 * real engine does. It makes peer connections, audio sources and audio tracks; dispose stops the
 * signaling thread, after which no more callbacks are made.
 */
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final android.content.Context applicationContext;

        private InitializationOptions(android.content.Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(android.content.Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final android.content.Context applicationContext;

            private Builder(android.content.Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            videoEncoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            videoDecoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("initialize() must be called before a PeerConnectionFactory is made");
            }
            return new PeerConnectionFactory();
        }
    }

    /** Loads the engine; here it only records that it was done. */
    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) throw new NullPointerException("applicationContext");
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling");
        t.setDaemon(true);
        return t;
    });
    private boolean disposed;

    private PeerConnectionFactory() {
    }

    /** Returns null when an ICE server URL is not a stun:, stuns:, turn: or turns: URL. */
    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                                            PeerConnection.Observer observer) {
        checkAlive();
        for (PeerConnection.IceServer server : rtcConfig.iceServers) {
            for (String url : server.urls) {
                if (!url.matches("(stuns?|turns?):.+")) return null;
            }
        }
        return new PeerConnection(observer, signaling);
    }

    public synchronized AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource(constraints);
    }

    public synchronized AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        return new AudioTrack(id, source);
    }

    public synchronized void dispose() {
        checkAlive();
        disposed = true;
        signaling.shutdown();
    }

    private void checkAlive() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
