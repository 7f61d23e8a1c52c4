/*
 * Polls task state through GetTask and reports client details through GetClientInfo, using a local
 * WebServer that setUp configures with an app server address. All callback results land in one
 * Events queue. The server reports the shared task as syncing (status 0) on the first two polls
 * and as ready (1) on the third, so those calls must run in that order. The last test checks
 * TaskInfo.ParseFromJson on its own, with no server involved.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvirex.Events;
import com.evvirex.larkcore.unit.EquipmentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class GetTaskTest {
    private WebServer mWeb;
    private final Events mEvents = new Events();

    @Before
    public void setUp() throws Exception {
        mWeb = new WebServer();
        Base.setServerAddr(mWeb.start());
        mWeb.setAppServer("127.0.0.1", 40123);
    }

    @After
    public void tearDown() throws Exception {
        mWeb.close();
    }

    @Test
    public void taskSyncsThenIsReady() throws Exception {
        GetTask getTask = new GetTask(new GetTask.Callback() {
            public void onFail(String msg) { mEvents.add("fail:" + msg); }
            // The raw JSON is parsed inside the callback, so if ParseFromJson returned null, that
            // null would become the event and the field reads below would fail.
            public void onSuccess(String rawJsonPayload) { mEvents.add(GetTask.TaskInfo.ParseFromJson(rawJsonPayload)); }
        });
        // These are the expected statuses for three successive polls of the same task: two at 0,
        // then 1.
        int[] expected = {0, 0, 1};
        for (int status : expected) {
            getTask.dorequest("task-shared");
            GetTask.TaskInfo info = mEvents.next();
            assertEquals(status, info.status);
            assertEquals("Demo Workshop", info.appliName);
            assertEquals("127.0.0.1", info.serverIp);
            assertEquals(1, info.audioInput);
        }
        getTask.dorequest("task-unknown");
        assertEquals("fail:task not found", mEvents.next());
    }

    @Test
    public void clientInfoIsReported() throws Exception {
        GetClientInfo info = new GetClientInfo(new GetClientInfo.Callback() {
            public void onSuccess() { mEvents.add("ok"); }
            public void onFail(String errorMessage) { mEvents.add("fail:" + errorMessage); }
        });
        // The last argument is the device model from EquipmentUtil; the server receives it as
        // deviceInfo, and the next lines compare it with Build.MODEL.
        info.dorequest("task-shared", "app-sim-1", "region-local", "SIM", "Android", "Android", EquipmentUtil.getSystemModel());
        assertEquals("ok", mEvents.next());
        assertEquals(android.os.Build.MODEL, mWeb.server().takeRequest().getRequestUrl().queryParameter("deviceInfo"));
        info.dorequest("task-unknown", "app-sim-1", "region-local", "SIM", "Android", "Android", "m");
        assertEquals("fail:task not found", mEvents.next());
    }

    @Test
    public void taskInfoParseRules() {
        // Empty input yields null instead of throwing an exception.
        assertNull(GetTask.TaskInfo.ParseFromJson(""));
        assertNull(GetTask.TaskInfo.ParseFromJson("{\"taskId\":\"t\"}")); // status is required
        GetTask.TaskInfo info = GetTask.TaskInfo.ParseFromJson("{\"status\":1}");
        // An absent taskId defaults to "" and an absent liveStreaming defaults to -1.
        assertEquals("", info.taskId);
        assertEquals(-1, info.liveStreaming);
    }
}
