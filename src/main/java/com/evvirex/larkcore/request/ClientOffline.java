/*
 * Posts a client's MAC address as a form to the offline endpoint and reports the parsed result
 * through its Callback. The request is queued, so onResponse or onFailure runs on an OkHttp
 * thread. HTTP errors, server result codes other than Result.RESPONSE_OK and unparsable bodies all
 * end in onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * Notifies the server that a client went offline.
 */
final public class ClientOffline extends Base {
    public interface Callback {
        /**
         * Request succeeded.
         *
         * @param status Status information returned by the server.
         */
        void onSuccess(String status);

        /**
         * Request failed.
         *
         * @param failedReason The cause of the failure.
         */
        void onFail(String failedReason);
    }

    public static final String TAG = ClientOffline.class.getSimpleName();
    /**
     * May be null; every notification checks it first.
     */
    public Callback mCallback;

    /**
     * Server request address.
     */
    public static final String Client_Offline = "/client/offline";

    /**
     * @param callback Result callback.
     */
    public ClientOffline(Callback callback) {
        mCallback = callback;
    }

    /**
     * Sends the offline notice for the given client MAC address.
     */
    public void dorequest(String macAddr) {

        FormBody formBody = new FormBody.Builder()
                .add("clientMac", macAddr)
                .build();
        HttpUrl.Builder urlBuilder = Base.getServerUrl().getBuilder();
        // The path is appended as encoded segments to the shared server address.
        urlBuilder.addEncodedPathSegments(Client_Offline);
        Request request = new Request.Builder().url(urlBuilder.build()).post(formBody).build();
        // Queued with this object as the callback, so the results come to the overrides below.
        post(request);
        Log.e("URL", String.valueOf(urlBuilder.build()));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String msg = "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage();
        Log.d(TAG, msg);
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            if (mCallback != null) {
                // The status code stays readable after close because it comes from the status
                // line, not the body.
                mCallback.onFail(Client_Offline + " http request failed " + response.code());
            }
            return;
        }

        ResponseBody body = response.body();
        // A null body ends the call without notifying the callback.
        if (body == null) {
            return;
        }

        // string() reads the whole body into memory and closes it.
        String bodyString = body.string();
        try {
            Result result = Result.fromJsonString(bodyString);
            // A 2xx HTTP status can still carry a failure code from the server, whose message goes
            // to onFail.
            if (result.getCode() == Result.RESPONSE_OK) {
                String status = result.getResult();
                if (mCallback != null) {
                    mCallback.onSuccess(status);
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFail(result.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + bodyString);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }
}
