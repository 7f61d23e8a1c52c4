/*
 * Runs ExampleActivity as a JUnit test under Robolectric against a local web server and app
 * server. The web server's URL reaches the activity through the intent, and the app server's host
 * and port are registered with the web server. The main looper is then pumped until the activity
 * finishes or 60 seconds pass, and both servers close when the try block ends.
 */
package example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AppServer;
import standin.WebServer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/**
 * Hosts the example: starts the stand-in web and app servers on this machine, runs ExampleActivity in
 * Robolectric until it finishes (60 s at the most), then stops the servers.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        // The app server gets web::appOfTask as its lookup; try-with-resources closes the two in
        // reverse order, app server first.
        try (WebServer web = new WebServer(); AppServer app = new AppServer(web::appOfTask, "3.2.0.0").start()) {
            String url = web.start();
            // Tells the web server the host and port the app server listens on.
            web.setAppServer(AppServer.HOST, app.port());
            System.out.println("[example] web server " + url + ", app server " + AppServer.HOST + ":" + app.port());

            Intent intent = new Intent()
                    .putExtra(ExampleActivity.EXTRA_SERVER, url)
                    .putExtra(ExampleActivity.EXTRA_APP_KEY, "demo-key")
                    .putExtra(ExampleActivity.EXTRA_APP_SECRET, "demo-secret");
            ActivityController<ExampleActivity> controller =
                    Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            // Idles the main looper in 20 ms steps so posted callbacks run, and sleeps so the
            // network threads can progress; the loop exits once finish() was called or 60 000 ms
            // have passed.
            long end = System.currentTimeMillis() + 60_000;
            while (!controller.get().isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            // A short grace period before the lifecycle is driven down to destroy.
            Thread.sleep(500);
            controller.pause().stop().destroy();
        }
    }
}
