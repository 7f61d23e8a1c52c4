/*
 * Checks that the keep-alive broadcast receiver registered by a connected RtcClient makes the app
 * server record exactly one keep-alive. A WebServer points the task at an AppServer, and the
 * client connects through them. The test then polls until a receiver exists for the keep-alive
 * action. It sends the broadcast once, runs the main looper, and polls for up to 10 s until the
 * server's count leaves zero.
 */
package com.evvirex.lib_sr;

import static com.evvirex.Until.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.request.Base;
import com.evvirex.lib_sr.render.RtcRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class RTCReceiverTest {

    /**
     * A connected session registers the receiver; its broadcast sends one keep-alive. The clock
     * stands still after connecting, so the session's own 5 s keep-alive timer does not fire.
     */
    @Test
    public void keepAliveBroadcastSendsKeepAlive() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudlarkManager.init(activity, CloudlarkManager.APP_TYPE_SR, "", "");
        // try-with-resources closes both servers even when an assertion fails.
        try (WebServer web = new WebServer(); AppServer app = new AppServer(web::appOfTask, null).start()) {
            Base.setServerAddr(web.start());
            // Tells the web server the host and port of the app server.
            web.setAppServer(AppServer.HOST, app.port());
            RtcClient.Config config = new RtcClient.Config();
            config.taskId = "task-shared";
            config.appServer = AppServer.HOST;
            config.appPort = app.port();
            RtcClient client = new RtcClient(config, new RtcRender(activity), null, activity);
            client.connect();
            Intent keepAlive = new Intent("action.base.keepalive");
            until(() -> shadowOf(activity.getApplication()).hasReceiverForIntent(keepAlive));
            // Zero before the broadcast, so the count checked below can only come from it.
            assertEquals(0, app.keepAlives.get());

            activity.sendBroadcast(keepAlive);
            // Runs the queued receiver call on the main looper; the keep-alive it sends is then
            // awaited by polling the server's counter.
            shadowOf(Looper.getMainLooper()).idle();
            long end = System.currentTimeMillis() + 10_000;
            while (app.keepAlives.get() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Exactly one keep-alive per broadcast.
            assertEquals(1, app.keepAlives.get());
            client.close();
            client.release();
        }
    }
}
