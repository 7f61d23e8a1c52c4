// Stands in for WebRTC's Android library (org.webrtc), which cannot run on this JVM: only the members
// this project calls, with the real signatures.
package org.webrtc;

import android.opengl.EGL14;
import android.view.Surface;

/** EGL does nothing here: a base only remembers whether it has a surface. */
public interface EglBase {
    interface Context {
    }

    int[] CONFIG_PLAIN = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE};

    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new PlainEglBase();
    }

    static EglBase create() {
        return create(null, CONFIG_PLAIN);
    }

    /** A base sharing an existing EGL14 context (an engine's); here it shares nothing. */
    static EglBase createEgl14(android.opengl.EGLContext sharedContext, int[] configAttributes) {
        return create(null, configAttributes);
    }

    void createSurface(Surface surface);

    void createDummyPbufferSurface();

    boolean hasSurface();

    int surfaceWidth();

    int surfaceHeight();

    void releaseSurface();

    void release();

    void makeCurrent();

    void detachCurrent();

    void swapBuffers();

    Context getEglBaseContext();
}

final class PlainEglBase implements EglBase {
    private final Context context = new Context() {
    };
    private boolean hasSurface = false;

    @Override
    public void createSurface(Surface surface) {
        createDummyPbufferSurface();
    }

    @Override
    public void createDummyPbufferSurface() {
        if (hasSurface) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        hasSurface = true;
    }

    @Override
    public boolean hasSurface() {
        return hasSurface;
    }

    @Override
    public int surfaceWidth() {
        return 0;
    }

    @Override
    public int surfaceHeight() {
        return 0;
    }

    @Override
    public void releaseSurface() {
        hasSurface = false;
    }

    @Override
    public void release() {
        hasSurface = false;
    }

    @Override
    public void makeCurrent() {
    }

    @Override
    public void detachCurrent() {
    }

    @Override
    public void swapBuffers() {
    }

    @Override
    public Context getEglBaseContext() {
        return context;
    }
}
