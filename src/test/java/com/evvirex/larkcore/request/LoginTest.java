/*
 * Runs the captcha-then-login flow against a local WebServer. GetCaptcha fetches a captcha in text
 * or byte form together with its id, WebServer.captchaText gives the answer for that id, and
 * DoLogin submits the login id, password, answer and captcha id. Both request objects push into
 * one Events queue, so each result is read right after its request. A captcha is spent by any
 * login attempt, even a failed one, so every new attempt needs a freshly fetched id.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.Events;
import com.evvirex.larkcore.request.Bean.LoginBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private WebServer mWeb;
    private final Events mEvents = new Events();
    /**
     * GetCaptcha.Callback has two onSuccess overloads, one for a String payload and one for raw
     * bytes; both record the pair [data, captchaId].
     */
    private final GetCaptcha mCaptcha = new GetCaptcha(new GetCaptcha.Callback() {
        public void onSuccess(String data, String captchaId) { mEvents.add(new Object[]{data, captchaId}); }
        public void onSuccess(byte[] data, String captchaId) { mEvents.add(new Object[]{data, captchaId}); }
        public void onFail(String errorMessage) { mEvents.add("fail:" + errorMessage); }
    });
    private final DoLogin mLogin = new DoLogin(new DoLogin.Callback() {
        public void onFail(String failude) { mEvents.add("fail:" + failude); }
        public void onSuccess(LoginBean result) { mEvents.add(result); }
    });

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
    public void captchaThenLogin() throws Exception {
        // Asking with "1" yields the String form, a PNG data URL in base64.
        mCaptcha.getcaptcha("1");
        Object[] json = mEvents.next();
        assertTrue(((String) json[0]).startsWith("data:image/png;base64,"));

        // Asking with "0" yields raw bytes, and offsets 1 to 3 of a PNG file hold the ASCII
        // letters "PNG".
        mCaptcha.getcaptcha("0");
        Object[] image = mEvents.next();
        assertEquals("PNG", new String((byte[]) image[0], 1, 3, "US-ASCII"));
        String captchaId = (String) image[1];

        // The answer is taken from the server for this id, so the only thing under test is that
        // DoLogin sends it correctly.
        mLogin.dorequest("demo", "demo-pass", mWeb.captchaText(captchaId), captchaId);
        LoginBean bean = mEvents.next();
        assertEquals("token-demo-0001", bean.getToken());
        assertEquals("demo", bean.getLoginId());
        assertEquals("Demo User", bean.getUserName());
    }

    @Test
    public void wrongCaptchaOrPasswordFails() throws Exception {
        mCaptcha.getcaptcha("1");
        String captchaId = (String) ((Object[]) mEvents.next())[1];
        String text = mWeb.captchaText(captchaId);
        // This picks an answer that cannot match the real one: "1111" when the answer is "0000",
        // otherwise "0000".
        mLogin.dorequest("demo", "demo-pass", text.equals("0000") ? "1111" : "0000", captchaId);
        assertEquals("fail:wrong captcha", mEvents.next());
        // The captcha was used up by the failed try.
        mLogin.dorequest("demo", "demo-pass", text, captchaId);
        assertEquals("fail:wrong captcha", mEvents.next());

        // A fresh captcha is needed here because the previous id was used up, so the failure that
        // follows can only come from the password.
        mCaptcha.getcaptcha("1");
        captchaId = (String) ((Object[]) mEvents.next())[1];
        mLogin.dorequest("demo", "nope", mWeb.captchaText(captchaId), captchaId);
        assertEquals("fail:wrong login id or password", mEvents.next());
    }
}
