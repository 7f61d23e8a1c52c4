/*
 * Checks Callhttp, which starts its request as soon as it is constructed and delivers the decoded
 * bean to a Handler as a Message. The constructor that takes two ints sends a GET and returns both
 * ints as what and arg1. The constructor that takes a trailing key and value sends a POST with
 * those as a JSON body. The second test makes both forms fail to connect and waits until no thread
 * is still running Callhttp code.
 */
package com.evvirex.larkcore.unit;

import static org.junit.Assert.assertEquals;
import static com.evvirex.Until.until;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvirex.Events;
import com.evvirex.larkcore.request.Bean.GetRunModeBean;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class CallhttpTest {
    private WebServer mWeb;
    private final Events mEvents = new Events();
    /**
     * Messages are copied with Message.obtain because Android recycles the original after
     * handleMessage returns, and that would clear the fields the test reads later.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mEvents.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        mWeb = new WebServer();
        mWeb.start();
    }

    @After
    public void tearDown() throws Exception {
        mWeb.close();
    }

    @Test
    public void getAndPostDeliverBeansThroughHandler() throws Exception {
        // The 7 and the 3 come back on the Message as what and arg1.
        new Callhttp(7, 3, RuntimeEnvironment.getApplication(), GetRunModeBean.class, mHandler,
                mWeb.url() + "/client/getRunMode?clientMac=02:00:00:00:00:02");
        Message got = mEvents.next();
        assertEquals(7, got.what);
        assertEquals(3, got.arg1);
        assertEquals("2", ((GetRunModeBean) got.obj).getResult().getRunMode());

        // The trailing key and value turn this call into a POST whose body is the JSON object
        // {key: value}.
        new Callhttp(8, RuntimeEnvironment.getApplication(), GetRunModeBean.class, mHandler,
                mWeb.url() + "/client/getRunMode", "clientMac", "02:00:00:00:00:01");
        Message posted = mEvents.next();
        assertEquals(8, posted.what);
        assertEquals("1", ((GetRunModeBean) posted.obj).getResult().getRunMode());
        // The first recorded request is the earlier GET, so it is taken and dropped to reach the
        // POST.
        mWeb.server().takeRequest();
        okhttp3.mockwebserver.RecordedRequest post = mWeb.server().takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("{\"clientMac\":\"02:00:00:00:00:01\"}", post.getBody().readUtf8());
    }

    @Test
    public void failedRequestsEndTheirThreads() throws Exception {
        String url = mWeb.url() + "/client/getRunMode";
        // With the server closed before the requests are built, both calls fail to connect.
        mWeb.close(); // unreachable from here on
        new Callhttp(7, RuntimeEnvironment.getApplication(), GetRunModeBean.class, mHandler, url);
        new Callhttp(8, RuntimeEnvironment.getApplication(), GetRunModeBean.class, mHandler, url, "clientMac", "x");
        // This scans every live thread's stack for a frame whose class, cut at the first '$', is
        // Callhttp, so inner and anonymous classes count too.
        until(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().split("\\$")[0].equals(Callhttp.class.getName()))) ? true : null);
    }
}
