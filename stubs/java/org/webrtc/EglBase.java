// Stand-in for WebRTC's EGL wrapper (no GPU): an EglBase owns a context, or shares the one it is given.
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PIXEL_BUFFER = {};

    public static class Context {
    }

    private final Context eglBaseContext;
    private final int[] configAttributes;

    private EglBase(Context sharedContext, int[] configAttributes) {
        this.eglBaseContext = sharedContext != null ? sharedContext : new Context();
        this.configAttributes = configAttributes;
    }

    public static EglBase create() {
        return create(null, CONFIG_PIXEL_BUFFER);
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase(sharedContext, configAttributes);
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }
}
