/*
 * Stand-in for the native WebRTC engine's MediaConstraints, which can't run here. The callers
 * only ever pass an empty set of constraints, so it holds nothing.
 */
package org.webrtc;

public class MediaConstraints {
}
