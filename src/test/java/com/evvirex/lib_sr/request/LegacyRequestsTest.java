/*
 * Runs the deprecated request classes against a local WebServer whose address is given to
 * Base.setServerAddr before each test. Every callback pushes its result into Events, and the test
 * reads the results in order with next(). The tests cover a signed, paged app listing and its
 * refusal after the secret changes. They also cover entering an app with a fetched room code, with
 * an empty one and with an unknown one. A separate MockWebServer answers with an empty port, and
 * the last test loads the footer image.
 */
package com.evvirex.lib_sr.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.evvirex.Events;
import com.evvirex.larkcore.request.Result;
import com.evvirex.lib_sr.CloudlarkManager;
import com.evvirex.lib_sr.RtcClient;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServer;

/** The deprecated lib_sr.request classes: app list, entering an app and the room code. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRequestsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private WebServer mWeb;
    private final Events mEvents = new Events();

    @Before
    public void setUp() throws Exception {
        mWeb = new WebServer();
        // start returns the base address used by the request classes. setAppServer sets the host
        // and port that enterAppGivesRtcConfig expects back in the config.
        Base.setServerAddr(mWeb.start());
        mWeb.setAppServer("127.0.0.1", 40124);
    }

    @After
    public void tearDown() throws Exception {
        // Runs before mWeb.close, re-initialising CloudlarkManager with the context alone
        // whichever test ran.
        CloudlarkManager.init(mContext);
        mWeb.close();
    }

    @Test
    public void listsAppsWithSignedKey() throws Exception {
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR, "demo-key", "demo-secret");
        GetAppliList list = new GetAppliList(new GetAppliList.Callback() {
            public void onFail(String str) { mEvents.add("fail:" + str); }
            public void onPageInfoChange(PageInfo pageInfo) { mEvents.add(pageInfo); }
            public void onSuccess(List<AppListItem> data) { mEvents.add(data); }
        });
        // With a page size of 2 the server reports two pages and a further page, and the first
        // page holds two apps, the second being app-sim-2.
        list.setPageSize(2);
        list.getAppliList();
        // onPageInfoChange must arrive before onSuccess, as the order of the next() calls
        // requires.
        PageInfo info = mEvents.next();
        assertEquals(2, info.getPages());
        assertTrue(info.hasNextPage());
        List<AppListItem> apps = mEvents.next();
        assertEquals(2, apps.size());
        assertEquals("app-sim-2", apps.get(1).getAppliId());
        // takeRequest gives the first recorded request, the listing call, whose query must carry
        // the SIM product type and a signature parameter.
        HttpUrl sent = mWeb.server().takeRequest().getRequestUrl();
        assertEquals("SIM", sent.queryParameter("prodType"));
        assertNotNull(sent.queryParameter("signature"));

        // After update swaps in a wrong secret, the synchronous call must report "signature
        // refused" through onFail.
        CloudlarkManager.update(mContext, CloudlarkManager.APP_TYPE_SR, "demo-key", "wrong-secret");
        list.getAppliListSync();
        assertEquals("fail:signature refused", mEvents.next());
    }

    @Test
    public void enterAppGivesRtcConfig() throws Exception {
        EnterAppliInfo enter = new EnterAppliInfo(new EnterAppliInfo.Callback() {
            public void onFail(String str) { mEvents.add("fail:" + str); }
            public void onSuccess(RtcClient.Config config) { mEvents.add(config); }
        }, "02:00:00:00:00:01");
        enter.setFrameRate(50);
        // The room code fetched here is passed to setRoomCode and must come back unchanged in
        // config.roomCode.
        new RoomCode().getRoomCode(new RoomCode.Callback() {
            public void onFail(String str) { mEvents.add("fail:" + str); }
            public void onSuccess(String str) { mEvents.add(str); }
        });
        String roomCode = mEvents.next();
        enter.setRoomCode(roomCode);
        enter.setPlayerMode(2);
        enter.getEnterAppliInfo("app-sim-2", null);
        RtcClient.Config config = mEvents.next();
        assertEquals("127.0.0.1", config.appServer);
        assertEquals(40124, config.appPort);
        assertEquals(roomCode, config.roomCode);
        assertEquals(2, config.playerMode);
        // wm, bgColor and useGamepad are not set by the test; they vary with the app chosen, as
        // the app-sim-1 results below show.
        assertEquals(1, config.wm);
        assertEquals(50, config.fps);
        assertEquals("", config.bgColor);
        assertTrue(config.useGamepad);

        // An empty room code gives an empty config.roomCode, with app-sim-1's background colour
        // and no gamepad.
        enter.setRoomCode("");
        enter.getEnterAppliInfo("app-sim-1", null);
        config = mEvents.next();
        assertEquals("", config.roomCode);
        assertEquals("#ff8800", config.bgColor);
        assertFalse(config.useGamepad);

        // A room code the server does not know is reported through onFail.
        enter.setRoomCode("000000x");
        enter.getEnterAppliInfo("app-sim-1", null);
        assertEquals("fail:room not found", mEvents.next());

        // This server answers once with RESPONSE_OK but an empty appPort, and Base is pointed at
        // it, so the failure comes from reading the result, not from the response code.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"code\":" + Result.RESPONSE_OK + ",\"result\":{\"appServer\":\"127.0.0.1\","
                + "\"appPort\":\"\",\"appliId\":\"a\",\"regionId\":\"r\",\"taskId\":\"t\",\"initWinSize\":0}}"));
        Base.setServerAddr(server.url("/").toString());
        enter.getEnterAppliInfo("a", null);
        assertTrue(mEvents.<String>next().startsWith("fail:")); // an empty port is no number
        server.shutdown();
    }

    @Test
    public void loadsFooterImage() throws Exception {
        // The footer logo must decode as a 160x16 bitmap.
        new BitmapLoader(BitmapLoader.IMAGE_FOOTER_LOGO).getBitmap(new BitmapLoader.Callback() {
            public void onSuccess(Bitmap bmp) { mEvents.add(bmp); }
            public void onFail(String msg) { mEvents.add("fail:" + msg); }
        });
        Bitmap footer = mEvents.next();
        assertEquals(160, footer.getWidth());
        assertEquals(16, footer.getHeight());
    }
}
