/*
 * Exercises paged app listing through GetAppliList against a local WebServer, with
 * CloudlarkManager holding the key and secret used to sign each request. The callback records page
 * info, app lists and "fail:" texts in one Events queue. When the page changes, a page-info event
 * arrives before the list; when it does not change, only the list arrives. tearDown runs init
 * again with an empty key and secret so one test's credentials are not carried into the next.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvirex.Events;
import com.evvirex.larkcore.CloudlarkManager;

import java.util.List;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class GetAppliListTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private WebServer mWeb;

    @Before
    public void setUp() throws Exception {
        mWeb = new WebServer();
        Base.setServerAddr(mWeb.start());
    }

    @After
    public void tearDown() throws Exception {
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR, "", "");
        mWeb.close();
    }

    /**
     * This is a static factory so that a fresh callback can be wrapped around any Events queue.
     */
    static GetAppliList.Callback callback(Events events) {
        return new GetAppliList.Callback() {
            public void onSuccess(List<AppListItem> data) { events.add(data); }
            public void onFail(String errorMessage) { events.add("fail:" + errorMessage); }
            public void onPageInfoChange(PageInfo pageInfo) { events.add(pageInfo); }
        };
    }

    @Test
    public void listsAppsByPageWithSignedKey() throws Exception {
        // The key and secret must be set before the request is sent: the key goes out as appKey
        // and a signature is added next to it.
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR, "demo-key", "demo-secret");
        Events events = new Events();
        GetAppliList request = new GetAppliList(callback(events));
        // Three apps with a page size of 2 give 2 pages, with 2 apps on page 1 and 1 app on page
        // 2, as the assertions below check.
        request.setPageSize(2);

        request.getAppliList();
        PageInfo info = events.next();
        assertEquals(2, info.getPages());
        // The total comes back as a string and not as a number.
        assertEquals("3", info.getTotal());
        assertTrue(info.hasNextPage());
        List<AppListItem> apps = events.next();
        assertEquals(2, apps.size());
        assertEquals("app-sim-1", apps.get(0).getAppliId());
        assertEquals("Demo Workshop", apps.get(0).getAppliName());
        HttpUrl sent = mWeb.server().takeRequest().getRequestUrl();
        assertEquals("demo-key", sent.queryParameter("appKey"));
        assertNotNull(sent.queryParameter("signature"));

        request.setPage(2);
        // The synchronous variant feeds the same callback, so the same event order applies: page
        // info first, then the list.
        request.getAppliListSync();
        assertEquals(2, ((PageInfo) events.next()).getPageNum());
        apps = events.next();
        assertEquals(1, apps.size());
        assertEquals("app-sim-3", apps.get(0).getAppliId());

        // The same page again: no page info change, only the list.
        request.getAppliListSync();
        assertTrue(events.next() instanceof List);

        // init can run again without release; the same key with a different secret makes the
        // server refuse the signature.
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR, "demo-key", "wrong-secret");
        request.getAppliList();
        assertEquals("fail:signature refused", events.next());
    }
}
