/*
 * Walks one terminal through online, heartbeat and offline against a local WebServer that keeps
 * per-MAC state between requests, so the calls in the first test depend on their order. The second
 * test runs a paged terminal search signed with an admin key and secret. All callbacks push
 * results or "fail:" texts into one Events queue.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;

import com.evvirex.Events;
import com.evvirex.larkcore.request.Bean.ClientListItem;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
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
    public void onlineHeartbeatOffline() throws Exception {
        new ClientOnline(new ClientOnline.Callback() {
            public void onFail(String failude) { mEvents.add("fail:" + failude); }
            public void onSuccess(String result) { mEvents.add("online:" + result); }
        }).dorequest(MAC);
        // Going online returns the terminal's client id.
        assertEquals("online:client-1", mEvents.next());

        GetClientHeartbeat heartbeat = new GetClientHeartbeat(new GetClientHeartbeat.Callback() {
            public void onSuccess(String number) { mEvents.add("beat:" + number); }
            public void onFail(String errorMessage) { mEvents.add("fail:" + errorMessage); }
        });
        heartbeat.dorequest(MAC);
        // The heartbeat count goes up by one with each beat, so the second beat reports 2.
        assertEquals("beat:1", mEvents.next());
        heartbeat.dorequest(MAC);
        assertEquals("beat:2", mEvents.next());

        ClientOffline offline = new ClientOffline(new ClientOffline.Callback() {
            public void onSuccess(String status) { mEvents.add("offline:" + status); }
            public void onFail(String failedReason) { mEvents.add("fail:" + failedReason); }
        });
        offline.dorequest(MAC);
        assertEquals("offline:0", mEvents.next());
        // After going offline, heartbeats for the same MAC are refused.
        heartbeat.dorequest(MAC);
        assertEquals("fail:terminal not online", mEvents.next());
        // A MAC the server has never seen fails with a different message from one that is known
        // but offline.
        offline.dorequest("02:00:00:00:00:99");
        assertEquals("fail:terminal not found", mEvents.next());
    }

    @Test
    public void searchTerminalsWithAdminSignature() throws Exception {
        GetClientSearch search = new GetClientSearch(new GetClientSearch.Callback() {
            public void onSuccess(List<ClientListItem> data) { mEvents.add(data); }
            public void onFail(String errorMessage) { mEvents.add("fail:" + errorMessage); }
            public void onPageInfoChange(PageInfo pageInfo) { mEvents.add(pageInfo); }
        });
        search.setmPage(0); // raised to 1
        search.dorequest("admin-key", "admin-secret");
        // The first event is the page info, and it already shows the raised page number 1.
        assertEquals(1, ((PageInfo) mEvents.next()).getPageNum());
        List<ClientListItem> terminals = mEvents.next();
        assertEquals(2, terminals.size());
        assertEquals("Hall", terminals.get(1).getClientName());
        // The raised value is also kept in the request object itself.
        assertEquals(1, search.getmPage());

        // The same admin key with a wrong secret is refused.
        search.dorequest("admin-key", "wrong-secret");
        assertEquals("fail:admin key or signature refused", mEvents.next());
    }
}
