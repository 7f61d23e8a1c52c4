/*
 * Reports a client as online by POSTing its MAC address as the form field clientMac to the
 * client-online path of the server URL from Base, then relays the outcome to a single Callback.
 * dorequest builds the request and hands it to Base.post. The two overrides turn a transport
 * error, a non-2xx status, a non-OK Result code or an unparseable body into onFail, and an OK
 * Result into onSuccess carrying the raw result string.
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

public final class ClientOnline extends Base {

    public final static String TAG = "ClientOnline";

    public final static String Client_Online = "/client/online";

    /**
     * May be null; each use checks it first, so a null callback just drops the outcome.
     */
    public Callback mCallback;

    public interface Callback {
        void onFail(String errorMessage);

        void onSuccess(String result);
    }

    public ClientOnline(Callback callback) {
        mCallback = callback;
    }

    public void dorequest(String macAddress) {
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("clientMac",macAddress);

        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        urlBuilder.addPathSegments(Client_Online);

        Request request = new Request.Builder()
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
                mCallback.onFail("/client/online http request failed " + response.code());
            }

            return;
        }

        ResponseBody body = response.body();
        // An absent body ends the handler without calling either callback method.
        if(body == null){
            return;
        }

        String responseBody = body.string();

        try {
            // A JSONException here lands in the catch below and is reported through onFail with
            // its message.
            Result result = Result.fromJsonString(responseBody);
            if (result.getCode() == Result.RESPONSE_OK) {
                String data = result.getResult();
                if (mCallback != null) {
                    mCallback.onSuccess(data);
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
