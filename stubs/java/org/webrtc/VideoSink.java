// Stand-in for WebRTC's video sink (no media): the type that renderers and call views are handed as.
package org.webrtc;

public interface VideoSink {
}
