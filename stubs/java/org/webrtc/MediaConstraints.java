// Stand-in for WebRTC's media constraints: none are set by the callers.
package org.webrtc;

public class MediaConstraints {
}
