/*
 * Sends the credential, render-region, run-mode and version requests to a local WebServer and
 * checks the beans decoded from its replies. setUp hands the server's address to Base. Each
 * callback pushes either its bean or a "fail:" string into Events, whose next() waits for the
 * result while running the main looper, so asynchronous replies are read in the order they were
 * requested. The credential and run-mode requests are also sent with input the server refuses, and
 * that refusal message must reach onFail.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;

import com.evvirex.Events;
import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.request.Bean.VersionInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class BeanRequestsTest {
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
    public void credentialsNeedAToken() throws Exception {
        GetCredential request = new GetCredential(new GetCredential.Callback() {
            public void onSuccess(CredentialBean data) { mEvents.add(data); }
            public void onFail(String errorMessage) { mEvents.add("fail:" + errorMessage); }
        });
        // The known token yields two credential records; the other token is refused.
        request.doget("token-demo-0001");
        CredentialBean bean = mEvents.next();
        // total is kept as a string in the bean, while instanceMax is an int.
        assertEquals("2", bean.getTotal());
        assertEquals(2, bean.getRecords().size());
        assertEquals("demo-key", bean.getRecords().get(0).getAppKey());
        assertEquals(8, bean.getRecords().get(0).getInstanceMax());
        assertEquals(0, bean.getOrders().size());
        request.doget("bad-token");
        assertEquals("fail:authorization refused", mEvents.next());
    }

    @Test
    public void regionsRunModeAndVersion() throws Exception {
        new GetRenderServer(new GetRenderServer.Callback() {
            public void onFail(String msg) { mEvents.add("fail:" + msg); }
            public void onSuccess(RenderServerBean renderServerBean) { mEvents.add(renderServerBean); }
        }).dorequest();
        RenderServerBean regions = mEvents.next();
        // The region reply's code must equal Result.RESPONSE_OK, and its second region is named
        // Lab.
        assertEquals(Result.RESPONSE_OK, regions.getCode());
        assertEquals(2, regions.getResult().size());
        assertEquals("Lab", regions.getResult().get(1).getRegionName());
        assertEquals("127.0.0.2", regions.getResult().get(1).getServerIp());

        GetRunMode runMode = new GetRunMode(new GetRunMode.Callback() {
            public void onFail(String msg) { mEvents.add("fail:" + msg); }
            public void onSuccess(GetRunModeBean captchaBean) { mEvents.add(captchaBean); }
        });
        // The run mode comes back for the address passed; an unknown address is refused with
        // "terminal not found".
        runMode.dorequest("02:00:00:00:00:02");
        GetRunModeBean mode = mEvents.next();
        assertEquals("2", mode.getResult().getRunMode());
        assertEquals("client-1", mode.getResult().getPrimaryClientId());
        runMode.dorequest("02:00:00:00:00:99");
        assertEquals("fail:terminal not found", mEvents.next());

        new GetVersionInfo(new GetVersionInfo.Callback() {
            public void onFail(String msg) { mEvents.add("fail:" + msg); }
            public void onSuccess(VersionInfoBean versionInfoBean) { mEvents.add(versionInfoBean); }
        }).dorequest();
        VersionInfoBean version = mEvents.next();
        assertEquals("3.2.1.0", version.getVersion());
        // remainMinutes is kept as a string, alongside the version and machine id.
        assertEquals("43200", version.getRemainMinutes());
        assertEquals("standin-machine-1", version.getMId());
    }
}
