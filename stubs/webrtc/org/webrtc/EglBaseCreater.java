// Stands in for a helper the project expects in package org.webrtc (it is not part of WebRTC's
// Android library, whose stand-in is beside it): it makes EglBase objects, which do nothing here.
package org.webrtc;

import android.opengl.EGLContext;

public final class EglBaseCreater {
    public static final int[] CONFIG_PLAIN = EglBase.CONFIG_PLAIN;

    public static EglBase create() {
        return EglBase.create();
    }

    public static EglBase create(EglBase.Context sharedContext, int[] configAttributes) {
        return EglBase.create(sharedContext, configAttributes);
    }

    /** A base sharing an existing EGL14 context (an engine's); here it shares nothing. */
    public static EglBase createEgl14(EGLContext sharedContext, int[] configAttributes) {
        return EglBase.create(null, configAttributes);
    }
}
