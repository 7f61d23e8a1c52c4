/*
 * Asks the server for this client's run mode, keyed by its MAC address, and hands the parsed
 * GetRunModeBean to a Callback. dorequest adds the path and a clientMac query parameter to Base's
 * server URL and starts a GET. onFailure and onResponse then send transport errors, non-2xx
 * statuses, JSON errors and non-OK result codes to onFail, and an OK result to onSuccess.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetRunMode extends Base {
    public static final String TAG = GetRunMode.class.getSimpleName();

    public static final String GET_RUN_MODE = "/client/getRunMode";

    public interface Callback{
        public void onFail(String msg);
        public void onSuccess(GetRunModeBean runModeBean);
    }

    /**
     * Null is allowed; every call site checks it, so results are then discarded.
     */
    public Callback mCallback;

    public GetRunMode(Callback cb) {
        mCallback = cb;
    }

    public void dorequest(String clientMac) {
        HttpUrl.Builder url = Base.getServerUrl().getBuilder();

        if(url == null)
            return;

        // addQueryParameter percent-encodes the value itself, so clientMac should be passed
        // unencoded.
        url.addPathSegments(GET_RUN_MODE).addQueryParameter("clientMac", clientMac);
        get(url.build(), GET_RUN_MODE, null, false);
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
        // Non-2xx statuses are reported with their code, and the body is left unread.
        if(!response.isSuccessful()){
            if(mCallback != null)
                mCallback.onFail( GET_RUN_MODE + " http request failed " + response.code());
            return;
        }

        ResponseBody body = response.body();
        // A 2xx response without a body returns here without calling either callback method.
        if(body == null)
            return;
        String bodyString = body.string();

        try {
            GetRunModeBean runModeBean = ToJavaBean.toJavaBean(bodyString, GetRunModeBean.class);
            // Success needs both a 2xx status and an envelope code of Result.RESPONSE_OK; any
            // other code passes the server's message to onFail.
            if(runModeBean.getCode() == Result.RESPONSE_OK){
                if (mCallback != null)
                    mCallback.onSuccess(runModeBean);
            } else {
                if (mCallback != null)
                    mCallback.onFail(runModeBean.getMessage());
            }
        } catch (JSONException e) {
            // The raw body is logged on a parse failure so the unexpected payload can be
            // inspected.
            e.printStackTrace();
            Log.d(TAG, "parse response body failed." + bodyString);
            if (mCallback != null)
                mCallback.onFail(e.getLocalizedMessage());
        }
    }
}
