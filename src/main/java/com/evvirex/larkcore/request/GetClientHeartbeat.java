/*
 * Sends a heartbeat for a cloud terminal identified by its MAC address and reports the server's
 * reply. dorequest adds clientMac to the heartbeat path and calls the inherited get. The reply
 * arrives in onResponse or onFailure, which unwrap the JSON result envelope and call at most one
 * Callback method.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

final public class GetClientHeartbeat extends Base {
    public static final String Client_Heart_Beat = "/client/heartbeat"; // 云终端心跳
    public static final String TAG = GetClientHeartbeat.class.getSimpleName();
    public Callback mCallback;

    /**
     * onSuccess receives the envelope's message field, not its result field. onFail receives the
     * exception text, the HTTP status or the server message.
     */
    public interface Callback {
        void onSuccess(String number);

        void onFail(String errorMessage);
    }

    public GetClientHeartbeat(Callback callback) {
        mCallback = callback;
    }

    public void dorequest(String clientMac) {
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        if (null != urlBuilder) {
            urlBuilder.addPathSegments(Client_Heart_Beat).addQueryParameter("clientMac",clientMac);

            get(urlBuilder.build(), Client_Heart_Beat, null, false);
            Log.d(TAG, "get captcha "+ urlBuilder);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (null != mCallback) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            // Releases the unread response before reporting, e.g. "/client/heartbeat http request
            // failed 503".
            response.close();
            if (null != mCallback) {
                mCallback.onFail("/client/heartbeat http request failed " + response.code());
            }
        } else {
            ResponseBody body = response.body();
            if (null == body) {
                return;
            }
            // Reads the body fully and closes it; a null body above returns without any callback.
            String jsonResult = body.string();
            try {
                Result result = Result.fromJsonString(jsonResult);
                // Any code other than Result.RESPONSE_OK counts as a server-side failure and is
                // reported with the envelope's message.
                if (result.getCode() == Result.RESPONSE_OK) {
                    String  data = result.getMessage();
                    if (null != mCallback) {
                        mCallback.onSuccess(data);
                    }
                } else {
                    if (null != mCallback) {
                        mCallback.onFail(result.getMessage());
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "parse response body failed." + jsonResult);
                if (null != mCallback) {
                    mCallback.onFail(e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        }
    }

}
