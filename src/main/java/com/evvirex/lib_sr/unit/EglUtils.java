/*
 * Keeps the EGL and GLES state used for WebRTC rendering. getRootEglBase creates one process-wide
 * EglBase on first use. A second EglBase shares an EGL context taken from another thread:
 * initUnityContext must run on the thread where that context is current, and then getUnityEglBase
 * builds an EglBase on it. That EglBase is reused until releaseUnityEglBase clears it. The texture
 * helpers act on whatever GL context is current on the calling thread.
 */
package com.evvirex.lib_sr.unit;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import org.webrtc.EglBase;

public final class EglUtils {
    private static String TAG = "EglUtils";

    /**
     * Filled by initUnityContext from the calling thread; the EGL_NO_* sentinels mean nothing was
     * captured.
     */
    public static EGLContext unityContext = EGL14.EGL_NO_CONTEXT;
    public static EGLDisplay unityDisplay = EGL14.EGL_NO_DISPLAY;
    public static EGLSurface unityDrawSurface = EGL14.EGL_NO_SURFACE;
    public static EGLSurface unityReadSurface = EGL14.EGL_NO_SURFACE;

    /**
     * rootEglBase is built under the class lock in getRootEglBase; unityRootEglBase is set and
     * cleared without any lock.
     */
    private static EglBase rootEglBase;
    private static EglBase unityRootEglBase = null;

    private static void checkNoGLES2Error(String msg) throws RuntimeException {
        // glGetError reports an error left pending by any earlier GL call on this thread, not only
        // errors from the caller's own calls.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(msg + ": GLES20 error: " + error);
        }
    }

    /**
     * Needs a current GL context; returns a new texture name left bound to textureTarget, with
     * linear filtering and clamp-to-edge wrapping set.
     */
    public static int generateTexture(int textureTarget) {
        int[] textureArray = new int[1];
        GLES20.glGenTextures(1, textureArray, 0);
        int textureId = textureArray[0];
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkNoGLES2Error("generateTexture");
        return textureId;
    }

    // Builds an EGL attribute list (key/value pairs, EGL_NONE terminated) queried from the given context.
    private static int[] getEglConfigAttr(EGLDisplay dpy, EGLContext ctx) throws RuntimeException {
        // Querying only EGL_CONFIG_ID gives {EGL_CONFIG_ID, id, EGL_NONE}, which is 1*2+1 = 3
        // ints, so the new EglBase picks the same config as the shared context.
        int[] eglContextAttrs = new int[]{EGL14.EGL_CONFIG_ID};
        int[] eglContextAttrsOut = new int[eglContextAttrs.length * 2 + 1];
        for(int i = 0; i < eglContextAttrs.length; i++) {
            eglContextAttrsOut[i * 2] = eglContextAttrs[i];
            // The queried value is written into the slot right after its key.
            if(!EGL14.eglQueryContext(dpy, ctx, eglContextAttrs[i], eglContextAttrsOut, i * 2 + 1)) {
                throw new RuntimeException("eglQueryContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
        }
        eglContextAttrsOut[eglContextAttrsOut.length - 1] = EGL14.EGL_NONE;
        return eglContextAttrsOut;
    }

    public synchronized static EglBase getRootEglBase() {
        if(rootEglBase == null) {
            RuntimeException plainConfigException = null;
            try {
                // Tries the plain config first and falls back to the default config only if it
                // throws.
                rootEglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
            } catch (RuntimeException e) {
                plainConfigException = e;
            }
            if (plainConfigException != null) {
                Log.e(EglUtils.class.getName(), "Failed to create EglBase", plainConfigException);
                // If the fallback also throws, rootEglBase stays null and the exception
                // propagates, so the next call tries again.
                rootEglBase = EglBase.create();
            }
        }
        return rootEglBase;
    }

    public static EglBase.Context getRootEglBaseContext() {
        EglBase eglBase = getRootEglBase();
        return eglBase == null ? null : eglBase.getEglBaseContext();
    }

    public static EglBase getUnityEglBase() throws RuntimeException {
        Log.d(TAG, "getUnityEglBase");
        // Once built, later changes to unityContext have no effect until releaseUnityEglBase
        // clears this instance.
        if(unityRootEglBase != null) {
            return unityRootEglBase;
        }
        // Shares whatever context initUnityContext captured, so that capture is expected to have
        // happened first.
        unityRootEglBase = EglBase.createEgl14(unityContext, getEglConfigAttr(unityDisplay, unityContext));
        // A dummy pbuffer gives the EglBase a surface, so it can be made current without a window.
        unityRootEglBase.createDummyPbufferSurface();
        return unityRootEglBase;
    }

    public static EglBase.Context getUnityRootEglBaseContext() {
        EglBase eglBase = getUnityEglBase();
        return eglBase == null ? null : eglBase.getEglBaseContext();
    }

    public static void initUnityContext() {
        Log.d(TAG, "initUnityContext. Thread Name:" + Thread.currentThread().getName());
        // Takes whatever is current on the calling thread; missing handles are only logged, not
        // rejected.
        unityContext = EGL14.eglGetCurrentContext();
        unityDisplay = EGL14.eglGetCurrentDisplay();
        unityDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        unityReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if(unityContext == EGL14.EGL_NO_CONTEXT) {
            Log.d(TAG, "eglContextSet: unityContext == EGL_NO_CONTEXT");
        }
        if(unityDisplay == EGL14.EGL_NO_DISPLAY) {
            Log.d(TAG, "eglContextSet: unityDisplay == EGL_NO_DISPLAY");
        }
        if(unityDrawSurface == EGL14.EGL_NO_SURFACE) {
            Log.d(TAG, "eglContextSet: unityDrawSurface == EGL_NO_SURFACE");
        }
        if(unityReadSurface == EGL14.EGL_NO_SURFACE) {
            Log.d(TAG, "eglContextSet: unityReadSurface == EGL_NO_SURFACE");
        }
        Log.d(TAG, "eglContextSet: DONE");
    }

    public static boolean isUnityContextInited() {
        // Surfaces are not checked here; only a context and a display are required.
        return unityContext != EGL14.EGL_NO_CONTEXT && unityDisplay != EGL14.EGL_NO_DISPLAY;
    }

    public static void releaseUnityContext() {
        // Only forgets the captured handles; it neither destroys the context nor releases
        // unityRootEglBase.
        unityContext = EGL14.EGL_NO_CONTEXT;
        unityDisplay = EGL14.EGL_NO_DISPLAY;
        unityReadSurface = EGL14.EGL_NO_SURFACE;
        unityDrawSurface = EGL14.EGL_NO_SURFACE;
    }

    public static void releseTexture(int textureId) {
        int[] textures = new int[]{textureId};
        // The GL context that owns the texture must be current for the delete to apply to it.
        GLES20.glDeleteTextures(1, textures, 0);
    }

    public static void releaseUnityEglBase(){
        // Resetting to null makes the next getUnityEglBase build a fresh EglBase from the handles
        // captured at that time.
        unityRootEglBase.release();
        unityRootEglBase = null;
    }
}
