/*
 * Feeds blank I420 frames to an RtcRender on a Robolectric activity and checks the order of its
 * events. Render events come first: first-frame once, then a resolution event only when the frame
 * size changes. Lost-frame callbacks follow as Robolectric's clock is advanced with no frames, and
 * a recovery event is sent when a frame arrives again. Events records each callback so the test
 * reads them in order with next().
 */
package com.evvirex.lib_sr.render;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evvirex.Events;
import com.evvirex.lib_sr.unit.EglUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RtcRenderTest {
    private final Events mEvents = new Events();

    /**
     * Frames are built with rotation 0, which is why every expected resolution string ends in
     * ":0".
     */
    private static VideoFrame frame(int width, int height) {
        return new VideoFrame(JavaI420Buffer.allocate(width, height), 0, System.nanoTime());
    }

    /** Set up as RtcClient.initRender does; the clock is Robolectric's, moved by the test. */
    @Test
    public void frameEventsAndLostFrames() throws Exception {
        RtcRender render = new RtcRender(Robolectric.buildActivity(Activity.class).setup().get());
        render.init(EglUtils.getRootEglBaseContext(), new RendererCommon.RendererEvents() {
            public void onFirstFrameRendered() { mEvents.add("first"); }
            public void onFrameResolutionChanged(int w, int h, int rotation) { mEvents.add(w + "x" + h + ":" + rotation); }
        });
        render.GetEglRender().SetRenderCallback(new RtcEglRenderer.RenderCallback() {
            public void OnLostFrame() { mEvents.add("lost"); }
            public void OnLostFrameTimeout() { mEvents.add("timeout"); }
            public void OnLostFrameRecover() { mEvents.add("recover"); }
        });
        // surfaceCreated is called directly with the view's own holder, and frames are only sent
        // after this call.
        render.surfaceCreated(render.getHolder());

        render.onFrame(frame(1280, 720));
        // A repeated 1280x720 frame raises no event, so the next event read is the 1920x1080
        // change.
        render.onFrame(frame(1280, 720));
        render.onFrame(frame(1920, 1080));
        assertEquals("first", mEvents.next());
        assertEquals("1280x720:0", mEvents.next());
        assertEquals("1920x1080:0", mEvents.next());

        // Three seconds with no frame give "lost"; a further 27, thirty in all, give "timeout",
        // and the next frame gives "recover".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertEquals("lost", mEvents.next());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(27));
        assertEquals("timeout", mEvents.next());
        render.onFrame(frame(1920, 1080));
        assertEquals("recover", mEvents.next());
        render.release();
    }
}
