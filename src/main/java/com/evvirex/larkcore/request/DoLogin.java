/*
 * Logs a user in by POSTing login id, password and captcha answer as a form to the login path,
 * with the captcha id carried in a request header rather than in the form. The reply is unwrapped
 * into a Result. On an OK code its result string is mapped to a LoginBean through ToJavaBean and
 * passed to onSuccess. Transport errors, non-2xx statuses, other codes and JSON parse failures go
 * to onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.LoginBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class DoLogin extends Base {

    public final static String TAG = "DoLogin";
    public final static String DO_LOGIN = "/doLogin";


    public Callback mCallback;

    public interface Callback {
        void onFail(String errorMessage);

        void onSuccess(LoginBean result);
    }

    public DoLogin(DoLogin.Callback callback) {
        mCallback = callback;
    }

    /**
     * verifyNum is sent as the form field named captcha, while captchaId is sent as a request
     * header of the same name.
     */
    public void dorequest(String loginId, String password,String verifyNum, String captchaId) {
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("loginId",loginId);
        requestBody.add("password",password);
        requestBody.add("captcha",verifyNum);

        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        urlBuilder.addPathSegments(DO_LOGIN);

        // Connection: close asks the server to end the connection after this exchange instead of
        // keeping it open for reuse.
        Request request = new Request.Builder()
                .addHeader("captchaId",captchaId)
                .addHeader("Connection","close")
                .url(urlBuilder.build())
                .post(requestBody.build())
                .build();
        post(request);
    }


    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            if (mCallback != null) {
                mCallback.onFail(DO_LOGIN+" http request failed " + response.code());
            }

            return;
        }

        final ResponseBody body = response.body();
        // With no body, neither callback fires.
        if(body == null){
            return;
        }

        final String responseBody = body.string();

        try {
            Result result = Result.fromJsonString(responseBody);
            if (result.getCode() == Result.RESPONSE_OK) {
                String data = result.getResult();
                // Only the result payload, not the whole Result envelope, is mapped onto
                // LoginBean.
                LoginBean bean = ToJavaBean.toJavaBean(data,LoginBean.class);
                if (mCallback != null) {
                    mCallback.onSuccess(bean);
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFail(result.getMessage());
                }
            }


        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + responseBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }

            e.printStackTrace();
        }
    }
}
