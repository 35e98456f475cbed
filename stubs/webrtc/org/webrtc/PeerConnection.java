/*
 * Stand-in for the native WebRTC engine's PeerConnection, which can't run here (no native library,
 * no network, no media). It plays the answering side of a unified-plan call for real:
 * - setRemoteDescription parses the offer (signaling -> HAVE_REMOTE_OFFER) and, for each audio or
 *   video section that the peer sends on, makes a receiver with a remote track (a VideoTrack for
 *   m=video) and calls onAddTrack, before onSetSuccess.
 * - createAnswer builds the answer from the offer's sections: same media, protocol, payload types,
 *   mids and codec lines; its own ICE credentials and fingerprint; a=setup:active; a direction
 *   worked out from the offer's direction and whether a local track of that kind was added.
 * - setLocalDescription (signaling -> STABLE) then gathers: one host candidate on 127.0.0.1 per
 *   accepted section, with that section's mid and index, reported through onIceCandidate.
 * - once both descriptions and at least one valid remote candidate are in, ICE goes
 *   NEW -> CHECKING -> CONNECTED and the connection NEW -> CONNECTING -> CONNECTED, in that
 *   order: onIceConnectionChange(CHECKING), onConnectionChange(CONNECTING),
 *   onIceConnectionChange(CONNECTED), onConnectionChange(CONNECTED).
 * All of that work and every observer call run in order on the factory's "signaling" thread.
 * addIceCandidate answers at once (false before a remote description, or for a malformed or
 * unknown-section candidate). close() sets every state to CLOSED without callbacks; dispose()
 * also disposes the received tracks, and tasks still queued are then dropped.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Told about everything that happens to the connection, on the signaling thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    /** One m= section of a parsed SDP: its m-line fields and its a= attributes (without "a="). */
    private static final class Section {
        final String kind, port, proto, formats;
        final List<String> attributes = new ArrayList<>();

        Section(String[] mLine) {
            kind = mLine[0];
            port = mLine[1];
            proto = mLine[2];
            formats = mLine[3];
        }

        /** Value of the first attribute "name:value", or null. */
        String attribute(String name) {
            for (String a : attributes) if (a.startsWith(name + ":")) return a.substring(name.length() + 1);
            return null;
        }

        String direction() {
            for (String a : attributes) if (DIRECTIONS.contains(a)) return a;
            return "sendrecv";
        }

        boolean rejected() {
            return port.equals("0");
        }
    }

    private static final List<String> DIRECTIONS = Arrays.asList("sendrecv", "sendonly", "recvonly", "inactive");
    /** Offer attributes that the answer repeats for its section. */
    private static final List<String> COPIED = Arrays.asList(
            "rtcp-mux", "rtcp-rsize", "rtpmap:", "fmtp:", "rtcp-fb:", "extmap:", "sctp-port:", "max-message-size:");

    private final Observer observer;
    private final Executor signaling;
    private final SecureRandom random = new SecureRandom();
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private final String fingerprint;
    private final int localPort = 49152 + random.nextInt(16384);
    private final List<RtpSender> senders = new ArrayList<>();
    /** Receivers by the mid of the offer section they were made for. */
    private final Map<String, RtpReceiver> receivers = new HashMap<>();
    private List<String> remoteSessionAttributes;
    private List<Section> remoteSections;
    private SessionDescription localDescription;
    private int remoteCandidates;
    private boolean closed;
    private boolean disposed;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;

    PeerConnection(Observer observer, Executor signaling) {
        this.observer = observer;
        this.signaling = signaling;
        byte[] digest = new byte[32];
        random.nextBytes(digest);
        StringBuilder fp = new StringBuilder();
        for (byte b : digest) fp.append(fp.length() == 0 ? "" : ":").append(String.format("%02X", b));
        fingerprint = fp.toString();
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    /** Adds a local track to be sent in the matching-kind section of the answer. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("addTrack on a closed PeerConnection");
        RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
        senders.add(sender);
        post(observer::onRenegotiationNeeded);
        return sender;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed || sdp.type != SessionDescription.Type.OFFER || signalingState != SignalingState.STABLE) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: wrong state " + signalingState);
                return;
            }
            List<String> session = new ArrayList<>();
            List<Section> sections = parse(sdp.description, session);
            if (sections == null) {
                sdpObserver.onSetFailure("Failed to set remote offer sdp: failed to parse the SessionDescription");
                return;
            }
            remoteSessionAttributes = session;
            remoteSections = sections;
            setSignalingState(SignalingState.HAVE_REMOTE_OFFER);
            for (Section m : sections) {
                String mid = m.attribute("mid");
                boolean media = m.kind.equals("audio") || m.kind.equals("video");
                boolean peerSends = m.direction().equals("sendrecv") || m.direction().equals("sendonly");
                if (!media || !peerSends || m.rejected() || receivers.containsKey(mid)) continue;
                String[] msid = m.attribute("msid") == null ? new String[] {"-", "remote-" + mid}
                        : m.attribute("msid").split(" ");
                String trackId = msid.length > 1 ? msid[1] : "remote-" + mid;
                MediaStreamTrack track = m.kind.equals("video") ? new VideoTrack(trackId) : new AudioTrack(trackId, null);
                RtpReceiver receiver = new RtpReceiver(track);
                receivers.put(mid, receiver);
                observer.onAddTrack(receiver, msid[0].equals("-") ? new MediaStream[0] : new MediaStream[] {new MediaStream(msid[0])});
            }
            sdpObserver.onSetSuccess();
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("createAnswer called in wrong state " + signalingState);
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildAnswer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed || sdp.type != SessionDescription.Type.ANSWER || signalingState != SignalingState.HAVE_REMOTE_OFFER
                    || parse(sdp.description, new ArrayList<>()) == null) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp in state " + signalingState);
                return;
            }
            localDescription = sdp;
            setSignalingState(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            for (int i = 0; i < remoteSections.size(); i++) {
                Section m = remoteSections.get(i);
                if (m.rejected()) continue;
                observer.onIceCandidate(new IceCandidate(m.attribute("mid"), i, "candidate:" + (1000 + i) + " 1 udp 2122260223 127.0.0.1 "
                        + localPort + " typ host generation 0 ufrag " + iceUfrag + " network-id 1"));
            }
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            maybeConnect();
        });
    }

    /** Accepts a remote candidate for a section of the remote offer; answers at once. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteSections == null || candidate.sdp == null) return false;
        String[] f = candidate.sdp.split(" ");
        if (!candidate.sdp.startsWith("candidate:") || f.length < 8 || !f[6].equals("typ")) return false;
        boolean known = false;
        for (int i = 0; i < remoteSections.size(); i++) {
            String mid = remoteSections.get(i).attribute("mid");
            known |= candidate.sdpMid != null && !candidate.sdpMid.isEmpty() ? candidate.sdpMid.equals(mid) : candidate.sdpMLineIndex == i;
        }
        if (!known) return false;
        remoteCandidates++;
        post(this::maybeConnect);
        return true;
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
    }

    public synchronized void dispose() {
        close();
        disposed = true;
        for (RtpReceiver receiver : receivers.values()) receiver.track().dispose();
        receivers.clear();
        senders.clear();
    }

    /** Runs the task on the signaling thread, unless the connection is disposed by then. */
    private void post(Runnable task) {
        try {
            signaling.execute(() -> {
                synchronized (this) {
                    if (!disposed) task.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // The factory was disposed: its signaling thread is gone, and so are the callbacks.
        }
    }

    private void maybeConnect() {
        if (closed || iceConnectionState != IceConnectionState.NEW || localDescription == null || remoteCandidates == 0) return;
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(iceConnectionState);
        connectionState = PeerConnectionState.CONNECTING;
        observer.onConnectionChange(connectionState);
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(iceConnectionState);
        connectionState = PeerConnectionState.CONNECTED;
        observer.onConnectionChange(connectionState);
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private String buildAnswer() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(random.nextLong() & Long.MAX_VALUE)
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String a : remoteSessionAttributes) if (a.startsWith("group:BUNDLE")) sdp.append("a=").append(a).append("\r\n");
        List<RtpSender> unassigned = new ArrayList<>(senders);
        for (Section m : remoteSections) {
            RtpSender sender = null;
            for (RtpSender s : unassigned) {
                if (!m.rejected() && m.kind.equals(s.track instanceof VideoTrack ? "video" : "audio")) {
                    sender = s;
                    break;
                }
            }
            unassigned.remove(sender);
            String offered = m.direction();
            boolean send = sender != null && (offered.equals("sendrecv") || offered.equals("recvonly"));
            boolean receive = offered.equals("sendrecv") || offered.equals("sendonly");
            String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
            sdp.append("m=").append(m.kind).append(m.rejected() ? " 0 " : " 9 ").append(m.proto).append(' ').append(m.formats)
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd)
                    .append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ").append(fingerprint)
                    .append("\r\na=setup:active\r\na=mid:").append(m.attribute("mid")).append("\r\na=").append(direction).append("\r\n");
            if (send) sdp.append("a=msid:").append(sender.streamId).append(' ').append(sender.track.id).append("\r\n");
            for (String a : m.attributes) {
                for (String prefix : COPIED) {
                    if (a.startsWith(prefix)) {
                        sdp.append("a=").append(a).append("\r\n");
                        break;
                    }
                }
            }
        }
        return sdp.toString();
    }

    /** Parses SDP text into its m= sections (session-level attributes go to session); null if it isn't SDP. */
    private static List<Section> parse(String text, List<String> session) {
        String[] lines = text == null ? new String[0] : text.split("\r?\n");
        if (lines.length == 0 || !lines[0].equals("v=0")) return null;
        List<Section> sections = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("m=")) {
                String[] mLine = line.substring(2).split(" ", 4);
                if (mLine.length < 4) return null;
                sections.add(new Section(mLine));
            } else if (line.startsWith("a=")) {
                (sections.isEmpty() ? session : sections.get(sections.size() - 1).attributes).add(line.substring(2));
            }
        }
        for (Section m : sections) if (m.attribute("mid") == null) return null;
        return sections.isEmpty() ? null : sections;
    }

    private String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }
}
