/*
 * Reports client and device details for a task to the server and tells the caller only whether the
 * server accepted them. dorequest turns its seven arguments and the current time into query
 * parameters on the client info path and calls the inherited get. onResponse then checks the HTTP
 * status and the JSON envelope's code, while onFailure handles transport errors.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

final public class GetClientInfo extends Base {
    public static final String METHOD_GET_CLIENT_INFO = "/client/info";
    public static final String TAG = GetClientInfo.class.getSimpleName();
    public Callback mCallback;

    /**
     * onSuccess carries no data because only the reply's result code is examined. onFail gets the
     * exception text, the HTTP status or the server message.
     */
    public interface Callback {
        void onSuccess();

        void onFail(String errorMessage);
    }

    public GetClientInfo(Callback callback) {
        mCallback = callback;
    }

    /**
     * Each argument becomes its own query parameter, which OkHttp percent-encodes, so deviceInfo
     * may contain spaces or symbols.
     */
    public void dorequest(String taskId,String appliId,String regionId,String prodType,String clientType,String osVersion,String deviceInfo) {
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        if (null != urlBuilder) {
            // startDate is the device clock in milliseconds since the epoch at the moment the URL
            // is built, not when the server receives it.
            urlBuilder.addPathSegments(METHOD_GET_CLIENT_INFO).addQueryParameter("taskId",taskId)
                    .addQueryParameter("appliId",appliId)
                    .addQueryParameter("regionId",regionId)
                    .addQueryParameter("prodType",prodType)
                    .addQueryParameter("clientType",clientType)
                    .addQueryParameter("osVersion",osVersion)
                    .addQueryParameter("deviceInfo",deviceInfo)
                    .addQueryParameter("startDate",String.valueOf(System.currentTimeMillis()));

            get(urlBuilder.build(), METHOD_GET_CLIENT_INFO, null, false);
            Log.d(TAG, "get client info "+ urlBuilder);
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
            response.close();
            if (null != mCallback) {
                mCallback.onFail("/client/info http request failed " + response.code());
            }
        } else {
            ResponseBody body = response.body();
            if (null == body) {
                return;
            }
            // The raw text is kept so that a parse failure can log exactly what arrived.
            String jsonResult = body.string();
            try {
                Result result = Result.fromJsonString(jsonResult);
                if (result.getCode() == Result.RESPONSE_OK) {
                    if (null != mCallback) {
                        mCallback.onSuccess();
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
