/*
 * Asks the server for a room code and hands it to a Callback. getRoomCode appends the path in
 * METHOD to the server URL and passes the result to get, and onResponse handles the reply. An HTTP
 * error, a non-OK Result code or unparsable JSON goes to onFail, and an OK result goes to
 * onSuccess.
 */
package com.evvirex.lib_sr.request;

import android.util.Log;

import java.io.IOException;

import com.evvirex.larkcore.request.Result;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public class RoomCode extends Base {
    private static String METHOD = "/getRoomCode";
    private static String TAG = "RoomCode";
    private Callback mCallback;

    public interface Callback {
        void onFail(String reason);

        void onSuccess(String roomCode);
    }

    public RoomCode(Callback callback) {
        this.mCallback = callback;
    }

    public RoomCode() {
    }

    /**
     * A non-null argument replaces the stored callback; with null, the callback from the
     * constructor stays in use, and with neither the reply is discarded.
     */
    public void getRoomCode(Callback callback) {
        if (callback != null) {
            this.mCallback = callback;
        }
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder == null) {
            return;
        }
        builder.addEncodedPathSegments(METHOD);
        get(builder.build(), METHOD, null, false);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (this.mCallback != null) {
            this.mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Without a callback the reply is closed unread.
        if (this.mCallback == null) {
            Log.d(TAG, "start logo with out callback.");
            response.close();
            return;
        }
        // A non-2xx reply is closed and reported with its status, for example "http request failed
        // 404"; a missing body returns with no callback.
        if (!response.isSuccessful()) {
            response.close();
            this.mCallback.onFail("http request failed " + response.code());
            return;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return;
        }
        String responseBody = body.string();
        try {
            Result result = Result.fromJsonString(responseBody);
            if (result.getCode() != Result.RESPONSE_OK) {
                if (this.mCallback != null) {
                    this.mCallback.onFail(result.getMessage());
                }
                return;
            }
            if (this.mCallback != null) {
                // The room code is the result text when it is non-empty; a null or empty result
                // falls back to the message text, which is still reported through onSuccess.
                if (result.getResult() != null && !result.getResult().equals("")) {
                    this.mCallback.onSuccess(result.getResult());
                } else {
                    this.mCallback.onSuccess(result.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + responseBody);
            if (this.mCallback != null) {
                this.mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }
}
