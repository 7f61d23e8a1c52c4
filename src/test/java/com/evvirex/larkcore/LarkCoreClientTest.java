/*
 * Drives LarkCoreClient through whole sessions against a local web server and an AppServer, and
 * checks the callbacks it raises. Every callback is stored in mEvents as a string with a fixed
 * prefix, except the RTC configuration, which is stored as the object itself. next() walks that
 * list forward from mNext, so a test reads events in the order they came and skips those it does
 * not ask for. The app server's port is registered with the web server under AppServer.HOST so
 * task replies lead the client to it. The app server can be restarted with a given version string,
 * and its sessions and keepAlives show what reached it.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.evvirex.Until.until;

import org.robolectric.RuntimeEnvironment;

import com.evvirex.larkcore.request.Base;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.GetTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class LarkCoreClientTest {
    private WebServer mWeb;
    private AppServer mApp;
    /**
     * Callbacks arrive on other threads while next() reads the list, hence a copy-on-write list.
     */
    private final List<Object> mEvents = new CopyOnWriteArrayList<>();
    /**
     * Index of the first event not yet handed out by next(); it only grows, so no event is
     * returned twice.
     */
    private int mNext = 0;
    private LarkCoreClient mClient;

    private final LarkCoreClient.LarkCoreClientEvents mCallback = new LarkCoreClient.LarkCoreClientEvents() {
        public void onConnected() { mEvents.add("connected"); }
        public void onClose() { mEvents.add("close"); }
        public void onError(String error) { mEvents.add("error:" + error); }
        public void onChooseAppServerIpFinished(String appServer) { mEvents.add("choose:" + appServer); }
        public void onLoginSuccess(int uid) { mEvents.add("login:" + uid); }
        public void onSyncTask() { mEvents.add("sync"); }
        public void onTaskSuccess(GetTask.TaskInfo taskInfo) { mEvents.add("task:" + taskInfo.taskId + ":" + taskInfo.status); }
        // The configuration object itself is stored so next() can match it by class and the test
        // can inspect its servers.
        public void onAllowStreaming(ProtoWrap.RTCConfiguration c) { mEvents.add(c); }
        public void onAllowStreaming() { mEvents.add("monitor"); }
        public void onAllowVrStreaming(int port) { mEvents.add("vr:" + port); }
        public void onWebRtcIcecandidate(boolean m, String mid, int index, String sdp, int i) { mEvents.add("candidate:" + sdp); }
        public void onWebRtcOfferAnswer(boolean m, String type, String sdp, int index) { mEvents.add("sdp:" + type); }
        public void onAppClose() { mEvents.add("appclose"); }
    };

    @Before
    public void setUp() throws Exception {
        mWeb = new WebServer();
        Base.setServerAddr(mWeb.start());
        startAppServer(null);
        mClient = new LarkCoreClient(mCallback);
    }

    /**
     * Restarting closes the previous server through closeAppServer, so the client's session ends
     * first; a null version is what most tests use.
     */
    private void startAppServer(String version) throws Exception {
        if (mApp != null) closeAppServer();
        // mWeb::appOfTask is how the app server learns which app a task runs; AppServer.HOST and
        // the new port are then registered with the web server.
        mApp = new AppServer(mWeb::appOfTask, version).start();
        mWeb.setAppServer(AppServer.HOST, mApp.port());
    }

    /** Ends the client's session first, so that closing the server is no error of the next one. */
    private void closeAppServer() throws Exception {
        mClient.close();
        // Closing the server while a session is still open would be seen as an error by the
        // client, so this waits for every session to go.
        until(() -> mApp.sessions.isEmpty());
        mApp.close();
    }

    @After
    public void tearDown() throws Exception {
        // The client is released before the servers go down, so their closing does not reach a
        // live session.
        mClient.release();
        mApp.close();
        mWeb.close();
    }

    private void type(String appType) {
        CloudlarkManager.init(RuntimeEnvironment.getApplication(), appType, "", "");
    }

    /**
     * Every session uses task id task-shared; the session test runs wsProxy 0 and 1 as its direct
     * and relayed rounds.
     */
    private EnterAppliInfo.Config config(int wsProxy) {
        EnterAppliInfo.Config config = new EnterAppliInfo.Config();
        config.taskId = "task-shared";
        config.appServer = AppServer.HOST;
        config.appPort = mApp.port();
        config.wsProxy = wsProxy;
        config.nickname = "tester";
        return config;
    }

    /** The next event that starts with prefix (String events) or is of that class; others are passed over. */
    @SuppressWarnings("unchecked")
    private <T> T next(Object prefixOrClass) {
        // until polls this lambda; the loop resumes at mNext, so only events added since the last
        // poll are scanned. Example: with choose, sync and task events stored and mNext 0,
        // next("task:") passes over indexes 0 and 1, returns index 2 and leaves mNext at 3.
        return (T) until(() -> {
            for (; mNext < mEvents.size(); mNext++) {
                Object e = mEvents.get(mNext);
                // A Class argument matches by isInstance, a String by prefix on String events
                // only; mNext++ in the return yields the event and moves past it.
                if (prefixOrClass instanceof Class ? ((Class<?>) prefixOrClass).isInstance(e)
                        : e instanceof String && ((String) e).startsWith((String) prefixOrClass)) return mEvents.get(mNext++);
            }
            // null tells until to run the looper and poll again.
            return null;
        });
    }

    @Test
    public void srSessionDirectAndThroughRelay() throws Exception {
        type(CloudlarkManager.APP_TYPE_SR);
        // The same client connects once directly and once through the relay, and both rounds must
        // reach the same RTC configuration.
        for (int wsProxy = 0; wsProxy <= 1; wsProxy++) {
            mClient.connect(config(wsProxy));
            assertEquals("choose:127.0.0.1", next("choose:"));
            // sync is only awaited on the direct round.
            if (wsProxy == 0) next("sync");
            assertEquals("task:task-shared:1", next("task:"));
            next("connected");
            // substring(6) drops "login:", so "login:17" gives uid 17.
            int uid = Integer.parseInt(this.<String>next("login:").substring(6));
            assertTrue(uid > 0);
            ProtoWrap.RTCConfiguration rtc = next(ProtoWrap.RTCConfiguration.class);
            assertTrue(rtc.hasConfig);
            // The second server entry must be the TURN server, with its username and password.
            assertEquals(2, rtc.servers.size());
            assertEquals("turn:127.0.0.1:3478", rtc.servers.get(1).uri);
            assertEquals("standin", rtc.servers.get(1).username);
            assertEquals("standin-pass", rtc.servers.get(1).password);
        }
        // keep-alive over the relay is answered by the relay itself; directly, the app server counts it
        mClient.connect(config(0));
        next(ProtoWrap.RTCConfiguration.class);
        // On the direct path exactly one keep-alive must reach the app server's counter.
        mClient.sendKeepAlive();
        until(() -> mApp.keepAlives.get() == 1);
    }

    @Test
    public void taskReplyAfterCloseOpensNoChannel() throws Exception {
        type(CloudlarkManager.APP_TYPE_SR);
        mClient.connect(config(0));
        next("connected"); // the task is ready from here on
        mClient.close();
        until(() -> mApp.sessions.isEmpty());
        // Snapshots the request and event counts so only the second connect's effects are checked.
        int requests = mWeb.server().getRequestCount();
        int before = mEvents.size();
        mClient.connect(config(0));
        // close follows connect at once, before the task reply can come back.
        mClient.close();
        until(() -> mWeb.server().getRequestCount() >= requests + 2 ? true : null); // client info and task
        // Gives a late task reply time to be handled; it must raise no task event and open no
        // session.
        Thread.sleep(500);
        assertTrue(mEvents.subList(before, mEvents.size()).stream().noneMatch(e -> ((String) e).startsWith("task:")));
        assertTrue(mApp.sessions.isEmpty());
    }

    @Test
    public void channelConnectedAgainKeepsTheNewSocket() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // A bare channel connected twice to the same server: the second connect must replace the
        // first socket without reporting close or error for the old one.
        WebSocketChannel channel = new WebSocketChannel(new SocketChannelObserver() {
            public void onOpen() { seen.add("open"); }
            public void onClose() { seen.add("close"); }
            public void onError(String error) { seen.add("error:" + error); }
            public void onMessage(String message) { }
            public void onMessage(byte[] message) { }
        });
        channel.connect(AppServer.HOST, "", mApp.port());
        until(() -> seen.contains("open") ? true : null);
        channel.connect(AppServer.HOST, "", mApp.port());
        until(() -> seen.size() == 2 && mApp.sessions.size() == 1 ? true : null); // the old socket is closed
        // Extra wait so that a late close or error from the old socket would still show up in
        // seen.
        Thread.sleep(300);
        assertEquals(Arrays.asList("open", "open"), seen);
        assertTrue(channel.isConnected());
        // The keep-alive must go out on the new socket and reach the server.
        channel.sendKeepAlive();
        until(() -> mApp.keepAlives.get() == 1);
        channel.close();
    }

    @Test
    public void vrAndVrMonitorTypes() throws Exception {
        type(CloudlarkManager.APP_TYPE_VR);
        mClient.connect(config(0));
        next("login:");
        // substring(3) drops "vr:", leaving the port the VR type is given after login.
        assertTrue(Integer.parseInt(this.<String>next("vr:").substring(3)) > 0);

        type(CloudlarkManager.APP_TYPE_VR_MONITOR);
        mClient.connect(config(0));
        next("connected");
        // The VR monitor type is expected to raise the onAllowStreaming overload without a
        // configuration.
        assertEquals("monitor", next("monitor"));
    }

    @Test
    public void localAddressProbeChoosesReachableServer() throws Exception {
        type(CloudlarkManager.APP_TYPE_SR);
        EnterAppliInfo.Config config = config(0);
        config.preferPubOutIp = "192.0.2.7";
        mClient.connect(config);
        assertEquals("choose:127.0.0.1", next("choose:"));

        closeAppServer();
        mClient.connect(config);
        assertEquals("choose:192.0.2.7", next("choose:"));
    }

    @Test
    public void refusalsReachOnError() throws Exception {
        type(CloudlarkManager.APP_TYPE_SR);
        startAppServer("3.3.0.0");
        mClient.connect(config(0));
        assertTrue(this.<String>next("error:").startsWith("error:Verson Check Error"));

        startAppServer(null);
        EnterAppliInfo.Config config = config(1);
        // fps 0 sent through the relay must be refused with START_STREAM_ENCODER_ERROR.
        config.fps = 0;
        mClient.connect(config);
        assertEquals("error:Start sr stream Error START_STREAM_ENCODER_ERROR", next("error:"));

        closeAppServer();
        // A task lookup that answers null makes the task request fail with TASK_NOTFOUND.
        mApp = new AppServer(taskId -> null, null).start();
        mClient.connect(config(0));
        assertEquals("error:Start Task Error TASK_NOTFOUND", next("error:"));

        // config(1) is built before the close, so it still holds the closed server's port; the
        // relay then reports error 203.
        EnterAppliInfo.Config unreachable = config(1);
        closeAppServer();
        mClient.connect(unreachable);
        assertEquals("error:[ERROR] 203; WebSocket Proxy Error 500 MSG.", next("error:"));
    }
}
