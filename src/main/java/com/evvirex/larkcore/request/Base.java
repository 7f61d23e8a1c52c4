/*
 * Sends GET and POST requests to the server address held in a static ServerUrl that every instance
 * shares; each instance owns its own OkHttp client. Callers pass a path that is appended to that
 * address, and requests are tagged with it. Responses go to the given callback or, when none is
 * given, to this object's own handlers, which subclasses override. With the sync flag the call
 * runs on the calling thread and its result goes to the same callback methods; otherwise the call
 * is queued on OkHttp's dispatcher.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Http request base class.
 */
public class Base implements Callback {
    public static String TAG = "RequestBase";
    public OkHttpClient mClient;

    public Base() {
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();

        // Caps queued calls at 8 in total and 8 per host; synchronous calls run directly and are
        // not counted by the dispatcher.
        mClient.dispatcher().setMaxRequestsPerHost(8);
        mClient.dispatcher().setMaxRequests(8);
    }

    public static ServerUrl sServerUrl = new ServerUrl();

    /**
     * Recreates a default address after releaseUrl(); the static setters go through here, so they
     * also work after a release.
     */
    public static ServerUrl getServerUrl() {
        if (sServerUrl == null) {
            sServerUrl = new ServerUrl();
        }

        return sServerUrl;
    }

    /**
     * After this, the path-based get() and post() do nothing until getServerUrl() is called again,
     * because they check the field directly.
     */
    public static void releaseUrl() {
        sServerUrl = null;
    }

    public static void setServerAddr(boolean useHttps, String addr) {
        getServerUrl().updateServerAddr(useHttps, addr);
    }

    public static void setServerAddr(String addr) {
        getServerUrl().updateServerAddr(addr);
    }

    public static void setUseSecurityProtocol(boolean use) {
        getServerUrl().setUseSecurityProtocol(use);
    }


    //---- Request Action ---------------------------------------------------------
    public void get(final String assetUrl) {
        get(assetUrl, null, false);
    }

    public void get(final String assetUrl, boolean sync) {
        get(assetUrl, null, sync);
    }

    public void get(final String assetUrl, Callback callback, boolean sync) {
        if (sServerUrl == null) {
            return;
        }
        HttpUrl.Builder urlBuilder = sServerUrl.getBuilder();
        // When the builder is null, the request is dropped without any callback.
        if (urlBuilder != null) {
            // The path is added as already-encoded segments, so "/" in it separates segments and
            // callers must escape other reserved characters themselves.
            HttpUrl url = urlBuilder.addEncodedPathSegments(assetUrl).build();
            this.get(url, assetUrl, callback, sync);
        }
    }

    public void post(final String assetUrl, FormBody body) {
        post(assetUrl, body, null, false);
    }

    public void post(final String assetUrl, FormBody body, Callback callback, boolean sync) {
        if (sServerUrl == null) {
            return;
        }
        HttpUrl.Builder urlBuilder = sServerUrl.getBuilder();
        if (urlBuilder != null) {
            HttpUrl url = urlBuilder.addEncodedPathSegments(assetUrl).build();
            this.post(url, body, assetUrl, callback, sync);
        }
    }

    public void post(final String assetUrl, FormBody body, boolean sync) {
        post(assetUrl, body, null, sync);
    }

    public void get(HttpUrl url, String tag, Callback callback, boolean sync) {
        if (url == null) {
            Log.d(TAG, "server addr is empty");
            return;
        }

        Request request;
        try {
            // The tag holds the path so onFailure can log which request failed.
            request = new Request.Builder().addHeader("Connection", "close")
                    .url(url)
                    .get()
                    .tag(tag)
                    .build();
        } catch (Exception e) {
            Log.d(TAG, url.toString() + " request fialed:" + e.getMessage());
            return;
        }

        final Call call = mClient.newCall(request);

        // A null callback falls back to this object's onFailure and onResponse.
        if (callback == null) {
            callback = this;
        }

        if (sync) {
            try {
                // The try also covers the callback, so an IOException thrown by onResponse reaches
                // onFailure for the same call.
                callback.onResponse(call, call.execute());
            } catch (IOException e) {
                e.printStackTrace();
                callback.onFailure(call, e);
            }
        } else {
            // Async callbacks run on OkHttp's dispatcher threads.
            call.enqueue(callback);
        }
    }

    public void post(HttpUrl url, FormBody body, String tag, Callback callback, boolean sync) {
        if (url == null) {
            Log.d(TAG, "server addr is empty");
            return;
        }

        Request request;
        try {
            Request.Builder builder = new Request.Builder().addHeader("Connection", "close")
                    .url(url)
                    .post(body);
            request = builder.tag(tag).build();
        } catch (Exception e) {
            Log.d(TAG, url.toString() + " request fialed:" + e.getMessage());
            return;
        }

        final Call call = mClient.newCall(request);
        if (callback == null) {
            callback = this;
        }

        if (sync) {
            try {
                callback.onResponse(call, call.execute());
            } catch (IOException e) {
                e.printStackTrace();
                callback.onFailure(call, e);
            }
        } else {
            call.enqueue(callback);
        }
    }

    /**
     * Queues a prebuilt request with this object as the callback; no tag or Connection header is
     * added.
     */
    public void post(Request request) {
        Call call = mClient.newCall(request);
        call.enqueue(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String assetUrl = (String) call.request().tag();
        Log.w(TAG, "call: " + assetUrl + ";failure.");
    }

    /**
     * The default handler ignores the response and only closes it.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        response.close();
    }
}
