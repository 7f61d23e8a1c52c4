/*
 * Requests version information with a GET and delivers it as a VersionInfoBean. A 2xx body is
 * first parsed as a Result envelope. When its code is OK, the envelope's message string is parsed
 * a second time into the bean, so the version data travels as JSON text inside the message field.
 * Transport errors, non-2xx statuses, non-OK codes and JSON errors from either parse all go to
 * onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.VersionInfoBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetVersionInfo extends Base {
    public static final String TAG = GetVersionInfo.class.getSimpleName();

    public static final String METHOD_GET_VERSION_INFO = "/getVersionInfo";

    public interface Callback{
        public void onFail(String msg);
        public void onSuccess(VersionInfoBean versionInfoBean);
    }

    /**
     * May be null; every handler checks it before calling.
     */
    public GetVersionInfo.Callback mCallback;

    public GetVersionInfo(GetVersionInfo.Callback cb) {
        mCallback = cb;
    }

    public void dorequest() {
        HttpUrl.Builder url = Base.getServerUrl().getBuilder();

        if(url == null)
            return;

        url.addPathSegments(METHOD_GET_VERSION_INFO);
        get(url.build(), METHOD_GET_VERSION_INFO, null, false);
        // The full request URL is logged after the request has been started.
        Log.d(TAG, "get captcha " + url);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if(mCallback != null)
            mCallback.onFail(e.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if(!response.isSuccessful()){
            if(mCallback != null)
                mCallback.onFail( METHOD_GET_VERSION_INFO + " http request failed " + response.code());
            return;
        }

        ResponseBody body = response.body();
        // A 2xx response with no body ends here, and no callback method runs.
        if(body == null)
            return;
        String bodyString = body.string();

        try {
            Result result = Result.fromJsonString(bodyString);
            if(result.getCode() == Result.RESPONSE_OK){
                // Second decoding stage: the message field, not the result field, carries the
                // version JSON; a JSONException while converting it is caught below just like one
                // from the envelope.
                String temp = result.getMessage();
                VersionInfoBean versionInfoBean = ToJavaBean.toJavaBean(temp, VersionInfoBean.class);
                if (mCallback != null)
                    mCallback.onSuccess(versionInfoBean);
            } else {
                // On a non-OK code the same message field is passed to onFail as the error text.
                if (mCallback != null)
                    mCallback.onFail(result.getMessage());
            }
        } catch (JSONException e) {
            Log.d(TAG, "parse response body failed." + bodyString);
            if (mCallback != null)
                mCallback.onFail(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
