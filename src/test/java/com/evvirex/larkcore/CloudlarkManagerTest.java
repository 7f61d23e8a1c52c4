/*
 * Checks that CloudlarkManager's settings reach the query of the application-list requests sent to
 * a local WebServer. setUp starts the server and hands its address to Base. GetAppliList's
 * callback pushes either the item list or a "fail:" string into Events, whose next() waits for the
 * result while running the main looper. tearDown re-inits the manager as SR with empty keys,
 * because its state is reached through static init and get, so this test's VR type and keys would
 * otherwise outlive it.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import com.evvirex.Events;
import com.evvirex.larkcore.request.AppListItem;
import com.evvirex.larkcore.request.Base;
import com.evvirex.larkcore.request.GetAppliList;
import com.evvirex.larkcore.request.PageInfo;

import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class CloudlarkManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private WebServer mWeb;
    private final Events mEvents = new Events();
    /**
     * Results go through mEvents so the test thread can wait for them in order; page info changes
     * are not checked here.
     */
    private final GetAppliList mList = new GetAppliList(new GetAppliList.Callback() {
        public void onSuccess(List<AppListItem> data) { mEvents.add(data); }
        public void onFail(String errorMessage) { mEvents.add("fail:" + errorMessage); }
        public void onPageInfoChange(PageInfo pageInfo) { }
    });

    @Before
    public void setUp() throws Exception {
        mWeb = new WebServer();
        // Whatever start() returns becomes the request base address, so every request made in this
        // test goes to the local server.
        Base.setServerAddr(mWeb.start());
    }

    @After
    public void tearDown() throws Exception {
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR, "", "");
        mWeb.close();
    }

    /**
     * Copies the application's configuration and changes only its locale, so the manager reads
     * that locale from the returned context.
     */
    static Context withLocale(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    @Test
    public void settingsReachTheRequests() throws Exception {
        // A null signature must leave the signature parameter out of the query entirely, which the
        // assertNull below checks.
        CloudlarkManager.init(withLocale(mContext, Locale.US), CloudlarkManager.APP_TYPE_VR, "open-key", null);
        mList.getAppliListSync();
        List<AppListItem> apps = mEvents.next();
        assertEquals("app-vr-1", apps.get(0).getAppliId());
        // Each getAppliListSync above sends one request, so each takeRequest pairs with the call
        // just before it.
        HttpUrl sent = mWeb.server().takeRequest().getRequestUrl();
        assertEquals("VR", sent.queryParameter("appliType"));
        assertEquals("open-key", sent.queryParameter("appKey"));
        assertNull(sent.queryParameter("signature"));
        assertEquals("en-US", sent.queryParameter("language"));

        // updateLocal changes only the language; zh-Hant-HK is expected to go out as zh-CN.
        CloudlarkManager.get().updateLocal(withLocale(mContext, Locale.forLanguageTag("zh-Hant-HK")));
        mList.getAppliListSync();
        mEvents.next();
        assertEquals("zh-CN", mWeb.server().takeRequest().getRequestUrl().queryParameter("language"));

        // A null app type must fall back to SR, and the unknown key makes the server answer with a
        // failure whose message reaches onFail.
        CloudlarkManager.init(mContext, null, "unknown-key", "s");
        assertEquals(CloudlarkManager.APP_TYPE_SR, CloudlarkManager.get().getAppType());
        mList.getAppliListSync();
        assertEquals("fail:unknown appKey", mEvents.next());
        // isSdkAuthSuccess is expected to report true even after the refused list request.
        assertTrue(CloudlarkManager.isSdkAuthSuccess());
    }
}
