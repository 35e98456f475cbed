/*
 * Stand-in for the native WebRTC engine's SessionDescription, which can't run here. It is the
 * plain value: the description's type and its SDP text.
 */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, ANSWER;

        /** The lower-case name used in signaling JSON ("offer", "answer"). */
        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
