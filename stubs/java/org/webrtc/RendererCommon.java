// Stand-in for WebRTC's renderer helpers (no media): only the renderer events type.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
