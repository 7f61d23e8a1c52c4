/*
 * Covers report-style requests against a local WebServer: LogError, ReportResource, RoomCode and
 * BitmapLoader, each pushing its result or a "fail:" text into one Events queue. The closing part
 * checks that replies nobody reads are still closed. It does this by looking at the OkHttp
 * client's running calls and pooled connections after the request ends, once for BitmapLoader with
 * no callback and once for a plain Base.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evvirex.Until.until;

import android.graphics.Bitmap;

import com.evvirex.Events;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ReportRequestsTest {
    private static final String MAC = "02:00:00:00:00:01";
    private WebServer mWeb;
    private final Events mEvents = new Events();

    @Before
    public void setUp() throws Exception {
        mWeb = new WebServer();
        Base.setServerAddr(mWeb.start());
    }

    @After
    public void tearDown() throws Exception {
        mWeb.close();
    }

    @Test
    public void logErrorAndReportResource() throws Exception {
        LogError logError = new LogError(new LogError.Callback() {
            public void onFail(String msg) { mEvents.add("fail:" + msg); }
            public void onSuccess(String msg) { mEvents.add(msg); }
        });
        logError.dorequest("E42", "render lost", "", MAC);
        assertEquals("logged error E42 of " + MAC, mEvents.next());
        // An empty error code is refused, and the server's reason comes back as the failure text.
        logError.dorequest("", "no code", "", MAC);
        assertEquals("fail:errorCode missing", mEvents.next());

        new ReportResource(new ReportResource.Callback() {
            public void onFail(String msg) { mEvents.add("fail:" + msg); }
            public void onSuccess(String rawJsonPayload) { mEvents.add(rawJsonPayload); }
        }).dorequest(MAC, "Brand", "8000", "3000", "64000", "1000", "32000", "2000", "90", "80", "70");
        // The reply echoes the report as JSON; memFree is 5000, which matches 8000 less 3000 and
        // is not one of the arguments.
        JSONObject echoed = new JSONObject((String) mEvents.next());
        assertEquals(5000, echoed.getLong("memFree"));
        assertEquals("Brand", echoed.getString("clientBrand"));
    }

    @Test
    public void roomCodeAndImages() throws Exception {
        new RoomCode().getRoomCode(new RoomCode.Callback() {
            public void onSuccess(String code) { mEvents.add(code); }
            public void onFail(String err) { mEvents.add("fail:" + err); }
        });
        String code = mEvents.next();
        // The room code is exactly six digits.
        assertTrue(code.matches("\\d{6}"));

        BitmapLoader.Callback callback = new BitmapLoader.Callback() {
            public void onSuccess(Bitmap bitmap) { mEvents.add(bitmap); }
            public void onFail(String reason) { mEvents.add("fail:" + reason); }
        };
        // The start logo constant names an image the server serves at 96 by 48 pixels.
        new BitmapLoader(BitmapLoader.IMAGE_START_LOGO).getBitmap(callback);
        Bitmap logo = mEvents.next();
        assertEquals(96, logo.getWidth());
        assertEquals(48, logo.getHeight());
        // For a path the server does not serve, the HTTP status code ends up in the failure text.
        new BitmapLoader("/images/missing.png", callback).getBitmap(callback);
        assertEquals("fail:http request failed 404", mEvents.next());
        BitmapLoader quiet = new BitmapLoader(BitmapLoader.IMAGE_FOOTER_LOGO);
        quiet.getBitmap(null); // no callback: the reply is closed unread
        // This waits until the dispatcher has no running call, so the pool check below cannot run
        // while the reply is still in flight.
        until(() -> quiet.mClient.dispatcher().runningCallsCount() == 0);
        // No connection remains in the pool after the unread reply is closed.
        assertEquals(0, quiet.mClient.connectionPool().connectionCount());

        Base plain = new Base(); // no handler of its own: the default one closes the reply
        plain.get(BitmapLoader.IMAGE_FOOTER_LOGO, true);
        // This is checked straight after get returns, without the wait used above.
        assertEquals(0, plain.mClient.connectionPool().connectionCount());
    }
}
