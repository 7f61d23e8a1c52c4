/*
 * Draws incoming frames on a dedicated HandlerThread while also tracking frame timing. onFrame
 * runs on the caller's thread: it records size, rotation and arrival time under frameLock, swaps
 * in the newest frame, fires events, and posts a draw. checkRunnable repeats on the render thread
 * to detect lost frames and repaint the loading screen. handlerLock guards the handler, which is
 * null before init and after release. The expected order is init, then createEglSurface, then
 * frames, then releaseEglSurface or release.
 */
package com.evvirex.lib_sr.render;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;

import java.util.concurrent.CountDownLatch;

/**
 * Renders frames on its own thread, like WebRTC's EglRenderer. Before the first frame it draws the
 * loading screen of WMRender (background, centred logo, footer); afterwards each frame gets the
 * corner logo when the mark is on. The first frame and each change of size or rotation go to the
 * RendererEvents. Once frames have come, a gap of LOST_FRAME_MS reports OnLostFrame, a gap of
 * LOST_FRAME_TIMEOUT_MS OnLostFrameTimeout, and the next frame after either OnLostFrameRecover.
 */
public class RtcEglRenderer implements VideoSink {
    private static final String TAG = "RtcEglRenderer";
    /**
     * Gaps are measured only at each check, so a report can come up to CHECK_PERIOD_MS late; after
     * a last frame at 0 ms, OnLostFrame fires at the first check with a gap of at least 3000 ms.
     */
    private static final long LOST_FRAME_MS = 3000;
    private static final long LOST_FRAME_TIMEOUT_MS = 30000;
    // Period of the lost-frame check and of the loading screen redraw.
    private static final long CHECK_PERIOD_MS = 500;

    public interface RenderCallback {
        void OnLostFrame();

        void OnLostFrameTimeout();

        void OnLostFrameRecover();
    }

    private final String name;
    /**
     * Guards renderThreadHandler, so posts never race with release setting it to null.
     */
    private final Object handlerLock = new Object();
    private Handler renderThreadHandler;

    /**
     * Guards pendingFrame and the frame-timing fields below, which are shared between onFrame's
     * thread and the render thread.
     */
    private final Object frameLock = new Object();
    /**
     * Holds at most one retained frame, which the render thread takes or which is released when a
     * newer frame arrives.
     */
    private VideoFrame pendingFrame;
    private boolean isFirstFrameRendered = false;
    private int rotatedFrameWidth = 0;
    private int rotatedFrameHeight = 0;
    private int frameRotation = 0;
    private long lastFrameTimeMs = 0;
    /**
     * These flags make each report fire once per gap; onFrame clears both.
     */
    private boolean isLostFrame = false;
    private boolean isLostFrameTimeout = false;

    /**
     * Read once into a local before use, so a concurrent change cannot slip in between the null
     * check and the call.
     */
    private volatile RendererCommon.RendererEvents rendererEvents;
    private volatile RenderCallback renderCallback;

    // Render thread only.
    private EglBase eglBase;
    private RendererCommon.GlDrawer drawer;
    private WMRender wmRender;
    private final VideoFrameDrawer frameDrawer = new VideoFrameDrawer();
    private final Matrix drawMatrix = new Matrix();

    /**
     * The task reschedules itself first, and only while the handler exists, so it stops once
     * release removes it and clears the handler.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (handlerLock) {
                if (renderThreadHandler != null) {
                    renderThreadHandler.postDelayed(this, CHECK_PERIOD_MS);
                }
            }
            checkLostFrame();
            drawLoadingOnRenderThread();
        }
    };

    public RtcEglRenderer(String name) {
        this.name = name;
    }

    /**
     * Throws if called twice. The EGL context and WMRender are created in a posted task, so later
     * posts on the same thread always see them.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, RendererCommon.GlDrawer drawer) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                throw new IllegalStateException(name + " already initialized");
            }
            this.rendererEvents = rendererEvents;
            this.drawer = drawer;
            HandlerThread renderThread = new HandlerThread(name + "EglRenderer");
            renderThread.start();
            renderThreadHandler = new Handler(renderThread.getLooper());
            renderThreadHandler.post(() -> {
                eglBase = EglBase.create(sharedContext, configAttributes);
                wmRender = new WMRender();
            });
            // The first lost-frame check and loading repaint run one period after init.
            renderThreadHandler.postDelayed(checkRunnable, CHECK_PERIOD_MS);
        }
    }

    public void SetRenderCallback(RenderCallback callback) {
        renderCallback = callback;
    }

    /**
     * Does nothing if EGL is not ready or a surface already exists; WMRender is sized to the new
     * surface.
     */
    public void createEglSurface(Surface surface) {
        postToRenderThread(() -> {
            if (eglBase != null && !eglBase.hasSurface()) {
                eglBase.createSurface(surface);
                eglBase.makeCurrent();
                wmRender.initGl(eglBase.surfaceWidth(), eglBase.surfaceHeight());
            }
        });
    }

    /**
     * Posting at the front of the queue detaches the surface before queued frames draw to it. The
     * callback runs on the render thread, or at once on the caller's thread if there is no
     * handler.
     */
    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                completionCallback.run();
                return;
            }
            renderThreadHandler.postAtFrontOfQueue(() -> {
                if (eglBase != null) {
                    eglBase.detachCurrent();
                    eglBase.releaseSurface();
                }
                completionCallback.run();
            });
        }
    }

    /** Frees the GL objects and the marks on the render thread, waits for it, and stops it. */
    public void release() {
        // Blocks the caller until GL teardown has finished on the render thread.
        CountDownLatch released = new CountDownLatch(1);
        synchronized (handlerLock) {
            if (renderThreadHandler == null) {
                return;
            }
            // Cancels the pending check; clearing the handler below also stops any check already
            // running from rescheduling itself.
            renderThreadHandler.removeCallbacks(checkRunnable);
            renderThreadHandler.post(() -> {
                if (eglBase != null) {
                    if (eglBase.hasSurface()) {
                        // The context is made current only if a surface exists before the drawers
                        // and marks free their GL objects.
                        eglBase.makeCurrent();
                    }
                    drawer.release();
                    frameDrawer.release();
                    wmRender.release();
                    eglBase.release();
                    eglBase = null;
                }
                released.countDown();
            });
            // quitSafely still runs the teardown task already queued, then ends the thread; if the
            // wait is interrupted, the interrupt flag is restored and release continues without
            // waiting further.
            renderThreadHandler.getLooper().quitSafely();
            renderThreadHandler = null;
        }
        try {
            released.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A frame that was never drawn is released here, after the render thread has stopped.
        synchronized (frameLock) {
            if (pendingFrame != null) {
                pendingFrame.release();
                pendingFrame = null;
            }
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        boolean first;
        boolean resized;
        boolean recovered;
        synchronized (frameLock) {
            first = !isFirstFrameRendered;
            isFirstFrameRendered = true;
            // Size fields start at 0, so a first frame of 1280x720 with rotation 0 also counts as
            // resized; the event reports the unrotated buffer size.
            resized = rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
                    || frameRotation != frame.getRotation();
            rotatedFrameWidth = frame.getRotatedWidth();
            rotatedFrameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
            lastFrameTimeMs = SystemClock.uptimeMillis();
            // Recovery is reported only if OnLostFrame had fired, which also covers the timeout
            // case.
            recovered = isLostFrame;
            isLostFrame = false;
            isLostFrameTimeout = false;
            // A frame not drawn yet is dropped for the newer one.
            if (pendingFrame != null) {
                pendingFrame.release();
            }
            pendingFrame = frame;
            // Retaining keeps the buffer alive after the source returns; the reference is released
            // by the draw, by replacement or by release.
            frame.retain();
        }

        RendererCommon.RendererEvents events = rendererEvents;
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (resized) {
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                        frame.getRotation());
            }
        }
        RenderCallback callback = renderCallback;
        if (recovered && callback != null) {
            callback.OnLostFrameRecover();
        }
        // One draw is posted per frame; if a frame is replaced before its draw runs, the later
        // draw finds no pending frame and returns.
        postToRenderThread(this::renderFrameOnRenderThread);
    }

    private void postToRenderThread(Runnable runnable) {
        synchronized (handlerLock) {
            if (renderThreadHandler != null) {
                renderThreadHandler.post(runnable);
            }
        }
    }

    /**
     * Example: last frame at uptime 10000 ms; a check at 13200 ms sees a gap of 3200 and reports
     * lost, and a check at 40000 ms or later reports timeout. Both can fire in one check if the
     * gap jumps past 30000 ms.
     */
    private void checkLostFrame() {
        boolean lost = false;
        boolean timeout = false;
        synchronized (frameLock) {
            if (!isFirstFrameRendered) {
                return;
            }
            long gap = SystemClock.uptimeMillis() - lastFrameTimeMs;
            if (!isLostFrame && gap >= LOST_FRAME_MS) {
                isLostFrame = lost = true;
            }
            if (isLostFrame && !isLostFrameTimeout && gap >= LOST_FRAME_TIMEOUT_MS) {
                isLostFrameTimeout = timeout = true;
            }
        }
        RenderCallback callback = renderCallback;
        if (callback != null) {
            if (lost) {
                Log.d(TAG, "lost frame");
                callback.OnLostFrame();
            }
            if (timeout) {
                Log.d(TAG, "lost frame timeout");
                callback.OnLostFrameTimeout();
            }
        }
    }

    // Logo and footer textures are made once their bitmaps have loaded.
    private void prepareMarks() {
        if (wmRender.isLogoBitemapReady() && !wmRender.isLogoInited()) {
            wmRender.initLogo();
        }
        if (wmRender.isFooterBitmapReady() && !wmRender.isFooterInited()) {
            wmRender.initFooter();
        }
    }

    /**
     * The loading screen is drawn only until the first frame arrives, and only while a surface
     * exists.
     */
    private void drawLoadingOnRenderThread() {
        synchronized (frameLock) {
            if (isFirstFrameRendered) {
                return;
            }
        }
        // eglBase is touched only on the render thread, so it is read without a lock.
        if (eglBase == null || !eglBase.hasSurface()) {
            return;
        }
        eglBase.makeCurrent();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        prepareMarks();
        wmRender.drawBg(eglBase.surfaceWidth(), eglBase.surfaceHeight());
        wmRender.drawLogo();
        eglBase.swapBuffers();
    }

    /**
     * Takes ownership of the pending frame; if there is no surface, the frame is released so its
     * reference is not leaked.
     */
    private void renderFrameOnRenderThread() {
        VideoFrame frame;
        synchronized (frameLock) {
            if (pendingFrame == null) {
                return;
            }
            frame = pendingFrame;
            pendingFrame = null;
        }
        if (eglBase == null || !eglBase.hasSurface()) {
            frame.release();
            return;
        }
        eglBase.makeCurrent();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The frame fills the whole surface from the origin; drawMatrix is never changed here.
        frameDrawer.drawFrame(frame, drawer, drawMatrix, 0, 0, eglBase.surfaceWidth(), eglBase.surfaceHeight());
        frame.release();
        prepareMarks();
        // The logo is drawn in its corner placement over the video, after the frame and before the
        // swap.
        wmRender.setIsCorner(true);
        wmRender.drawLogo();
        eglBase.swapBuffers();
    }
}
