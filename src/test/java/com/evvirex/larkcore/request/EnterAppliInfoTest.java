/*
 * Checks how EnterAppliInfo turns a start request into a Config, using a local WebServer whose
 * address setUp installs through Base.setServerAddr before any request is made. The shared
 * callback pushes either a Config or a "fail:" text into one Events queue, and each test reads
 * results back in the order its requests were sent. Most assertions compare the decoded Config
 * fields with the query the server recorded. The last test round-trips a Config through a Parcel
 * and through clone.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.evvirex.Events;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class EnterAppliInfoTest {
    /**
     * A new server is created for each test in setUp and closed in tearDown, so no server state
     * carries over between tests.
     */
    private WebServer mWeb;
    private final Events mEvents = new Events();
    /**
     * Every test shares this one callback, and failures are prefixed with "fail:" so they can be
     * told apart from Config objects in the same queue.
     */
    private final EnterAppliInfo.Callback mCallback = new EnterAppliInfo.Callback() {
        public void onFail(String failude) { mEvents.add("fail:" + failude); }
        public void onSuccess(EnterAppliInfo.Config config) { mEvents.add(config); }
    };

    @Before
    public void setUp() throws Exception {
        mWeb = new WebServer();
        // This must run before any request is built, because requests go to whatever address Base
        // holds at send time.
        Base.setServerAddr(mWeb.start());
        // The server then answers start requests with this address and port, which the first test
        // expects back in appServer and appPort.
        mWeb.setAppServer("127.0.0.1", 40123);
    }

    @After
    public void tearDown() throws Exception {
        mWeb.close();
    }

    @Test
    public void enterAppGivesConfig() throws Exception {
        EnterAppliInfo enter = new EnterAppliInfo("02:00:00:00:00:01");
        enter.setFrameRate(45);
        enter.setCodeRate(0); // refused: the default stays
        enter.enterApp("app-sim-1", mCallback);

        // The first event has to be a Config and not a failure string, or the assignment fails
        // with a cast error.
        EnterAppliInfo.Config config = mEvents.next();
        assertEquals("127.0.0.1", config.appServer);
        assertEquals(40123, config.appPort);
        assertTrue(config.taskId.startsWith("task-"));
        assertEquals("region-local", config.regionId);
        assertEquals("", config.roomCode); // the server sent null
        assertEquals("#ff8800", config.bgColor);
        assertEquals(45, config.fps);
        assertEquals(EnterAppliInfo.DEFAULT_CODERATE, config.bitrateKbps);
        assertEquals(600, config.noOperationTimeout);
        // The server reports its own listening port as webServerPort, so the expected value is
        // read from the running server instead of being fixed.
        assertEquals(mWeb.server().getPort(), config.webServerPort);
        assertFalse(config.useGamepad);

        // takeRequest hands back the oldest recorded request, which here is the single start
        // request sent by enterApp.
        HttpUrl sent = mWeb.server().takeRequest().getRequestUrl();
        assertEquals("//appli/getStartInfo", sent.encodedPath()); // not /%2Fappli%2FgetStartInfo
        // Optional parameters this test never sets are left out of the query entirely rather than
        // being sent as empty values.
        assertNull(sent.queryParameter("nickname"));
        assertNull(sent.queryParameter("roomCode"));
        assertNull(sent.queryParameter("regionId"));
        assertEquals("02:00:00:00:00:01", sent.queryParameter("clientMac"));
    }

    @Test
    public void optionalParametersAndRefusals() throws Exception {
        // This constructor takes the callback and no MAC, so the AppListItem overload of enterApp
        // below needs no callback argument.
        EnterAppliInfo enter = new EnterAppliInfo(mCallback);
        enter.setNickName("ann");
        enter.setRegionId("region-local");
        enter.setTargetServerIp("127.0.0.1");
        enter.setUserType(EnterAppliInfo.USER_TYPE_OBSERVER);
        enter.setTaskId("task-shared");
        // org.json accepts the unquoted keys and single quotes here, and the parsed item supplies
        // the app id "app-sim-2".
        enter.enterApp(AppListItem.fromJson(new org.json.JSONObject(
                "{appliId:'app-sim-2',appliName:'x',instanceMax:1,runCnt:0}")));
        EnterAppliInfo.Config config = mEvents.next();
        assertEquals("task-shared", config.taskId);
        assertEquals(EnterAppliInfo.USER_TYPE_OBSERVER, config.userType);
        assertEquals("ann", config.nickname);
        assertEquals("", config.bgColor);
        assertEquals(1, config.wsProxy);
        assertTrue(config.useGamepad);
        assertEquals(EnterAppliInfo.TOUCH_OPERATE_MODE_TOUCHSCREEN, config.touchOperateMode);
        HttpUrl sent = mWeb.server().takeRequest().getRequestUrl();
        assertEquals("ann", sent.queryParameter("nickname"));
        assertEquals("127.0.0.1", sent.queryParameter("targetServerIp"));

        // With an address the server does not place in the region, the same app that just
        // succeeded now fails.
        enter.setTargetServerIp("127.0.0.9");
        // A null callback still reports through the callback given to the constructor, as the next
        // assertion shows.
        enter.enterApp("app-sim-2", null);
        assertEquals("fail:render server not in region", mEvents.next());
        enter.enterApp("no-such-app", null);
        assertEquals("fail:application not found", mEvents.next());
    }

    @Test
    public void replyWithoutTimeoutOrProxyGivesZero() throws Exception {
        // A bare MockWebServer with one canned reply lets this test send a result that has no
        // noOperationTimeout and no wsProxy fields.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"code\":" + Result.RESPONSE_OK
                + ",\"result\":{\"renderServerIp\":\"127.0.0.1\",\"appliId\":\"a\",\"taskId\":\"t\"}}"));
        // This overrides, for this test only, the address that setUp installed.
        Base.setServerAddr(server.url("/").toString());
        new EnterAppliInfo(mCallback).enterApp("a", null);
        EnterAppliInfo.Config config = mEvents.next();
        // Both missing fields come out as 0 and not as an error.
        assertEquals(0, config.noOperationTimeout);
        assertEquals(0, config.wsProxy);
        // Only this extra server is shut down here; mWeb is still closed in tearDown.
        server.shutdown();
    }

    @Test
    public void configSurvivesParcel() {
        EnterAppliInfo.Config config = new EnterAppliInfo.Config();
        config.taskId = "t";
        config.appPort = 9;
        config.fps = 24;
        config.useSecurityProtocol = true;
        config.regionId = "r";
        config.initWinSize = 2;
        config.touchOperateMode = EnterAppliInfo.TOUCH_OPERATE_MODE_TOUCHSCREEN;
        Parcel parcel = Parcel.obtain();
        // The data position must be rewound to 0, or createFromParcel would start reading at the
        // end of what was written.
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        EnterAppliInfo.Config copy = EnterAppliInfo.Config.CREATOR.createFromParcel(parcel);
        // Equality is judged through toString, so the check covers exactly the fields that
        // toString prints.
        assertEquals(config.toString(), copy.toString());
        assertEquals(config.toString(), config.clone().toString());
    }
}
