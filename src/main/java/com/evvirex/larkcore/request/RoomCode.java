/*
 * Fetches a room code with a GET request to the getRoomCode path on the configured server and
 * reports the outcome through a Callback. getRoomCode builds the URL and starts the request. The
 * onFailure and onResponse overrides then turn a transport error, an HTTP error, a parse error or
 * a server result into exactly one onFail or onSuccess call. The only exceptions are a missing
 * callback and an empty body, which produce no call at all.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public class RoomCode extends Base {
    public interface Callback {
        void onSuccess(String code);

        void onFail(String err);
    }

    public static String METHOD = "/getRoomCode";
    public static String TAG = "RoomCode";
    /**
     * Shared by every request on this instance, so the most recent non-null callback receives all
     * later results.
     */
    public Callback mCallback;

    public RoomCode() {

    }

    public RoomCode(Callback callback) {
        mCallback = callback;
    }

    /**
     * Passing null keeps the callback set earlier. When the server builder is null, no request is
     * sent and no callback fires.
     */
    public void getRoomCode(Callback callback) {
        if (callback != null) {
            mCallback = callback;
        }

        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder != null) {
            builder.addEncodedPathSegments(METHOD);
            get(builder.build(), METHOD, null, false);
        }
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
        // Without a callback the body is closed unread.
        if (mCallback == null) {
            Log.d(TAG, "start logo with out callback.");
            response.close();
            return;
        }

        // The response is closed before onFail, so the failure report carries only the status
        // code, for example "http request failed 404".
        if (!response.isSuccessful()) {
            response.close();
            mCallback.onFail("http request failed " + response.code());
            return;
        }

        ResponseBody body = response.body();
        // A null body returns without notifying the callback.
        if (body == null) {
            return;
        }

        // This reads the whole body into memory and closes it.
        String res = body.string();
        try {
            Result result = Result.fromJsonString(res);
            if (result.getCode() == Result.RESPONSE_OK) {
                if (mCallback != null) {
                    // A null or empty result falls back to the server message, so onSuccess may
                    // receive text that is not a code.
                    if (result.getResult() != null && !result.getResult().equals("")) {
                        mCallback.onSuccess(result.getResult());
                    } else {
                        mCallback.onSuccess(result.getMessage());
                    }
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFail(result.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + res);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }
}
