/*
 * Reports a client-side error to the server as a form-encoded POST and passes the server's reply
 * to a Callback. dorequest packs the error code, description, request parameters and client MAC
 * into form fields. It then hands the built request to Base's post. The envelope code in
 * onResponse picks onSuccess or onFail, and both get the envelope's message. Transport errors and
 * non-2xx statuses also go to onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class LogError extends Base{
    public static final String TAG = LogError.class.getSimpleName();

    public static final String LOG_ERROR = "/client/log/error";

    public interface Callback{
        public void onFail(String msg);
        public void onSuccess(String msg);
    }

    public Callback mCallback;

    public LogError(Callback cb) {
        mCallback = cb;
    }

    /**
     * @param errorCode 错误码
     * @param errorMsg  错误描述
     * @param reqParam 请求参数
     * @param clientMac 终端MAC地址
     */
    public void dorequest(String errorCode, String errorMsg, String reqParam, String clientMac) {
        // The reqParam argument is sent under the field name "params"; the other three fields keep
        // their parameter names.
        FormBody.Builder requestBuilder = new FormBody.Builder()
                .add("errorCode", errorCode)
                .add("errorMsg", errorMsg)
                .add("params", reqParam)
                .add("clientMac", clientMac);
        RequestBody requestBody  = requestBuilder.build();

        HttpUrl.Builder url = Base.getServerUrl().getBuilder();
        // All data travels in the form body, so the URL is just the base URL plus this path.
        url.addPathSegments(LOG_ERROR);
        Request request = new Request.Builder().url(url.build()).post(requestBody).build();
        post(request);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if(mCallback != null)
            mCallback.onFail(e.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status is reported with its code, and the body is not read.
        if(!response.isSuccessful()){
            if(mCallback != null)
                mCallback.onFail(LOG_ERROR + " http request failed " + response.code());
            return;
        }

        ResponseBody body = response.body();
        // A 2xx response without a body calls neither callback method.
        if(body == null)
            return;
        String bodyString = body.string();

        try {
            Result res = Result.fromJsonString(bodyString);
            // On OK, onSuccess receives the envelope's message text, not its result field; on any
            // other code that same field becomes the failure text.
            if(res.getCode() == Result.RESPONSE_OK){
                if (mCallback != null)
                    mCallback.onSuccess(res.getMessage());
            } else {
                if (mCallback != null)
                    mCallback.onFail(res.getMessage());
            }
        } catch (JSONException e) {
            Log.d(TAG, "parse response body failed." + bodyString);
            if (mCallback != null)
                mCallback.onFail(e.getLocalizedMessage());
            // Printed after the callback, so the caller is notified first.
            e.printStackTrace();
        }
    }
}
