package com.evvirex.lib_sr.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.concurrent.CountDownLatch;

/**
 * The session's video view, built like WebRTC's SurfaceViewRenderer but drawing through
 * RtcEglRenderer, which adds the loading screen, the marks and lost-frame detection. Frames given
 * to onFrame go to that renderer; the surface follows this view's holder.
 */
public class RtcRender extends SurfaceView implements SurfaceHolder.Callback, VideoSink {
    private final RtcEglRenderer eglRenderer;

    public RtcRender(Context context) {
        this(context, null);
    }

    public RtcRender(Context context, AttributeSet attrs) {
        super(context, attrs);
        eglRenderer = new RtcEglRenderer("RtcRender");
        getHolder().addCallback(this);
    }

    /** Must be called once, before frames are expected; rendererEvents hears the first frame and size changes. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglRenderer.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    public RtcEglRenderer GetEglRender() {
        return eglRenderer;
    }

    /** Stops the render thread; the view cannot render afterwards. */
    public void release() {
        eglRenderer.release();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        eglRenderer.createEglSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /** Waits until the renderer has let go of the surface, as the holder requires. */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CountDownLatch completionLatch = new CountDownLatch(1);
        eglRenderer.releaseEglSurface(completionLatch::countDown);
        try {
            completionLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
