/*
 * Sends GET and POST requests over OkHttp to a base address held in one static ServerUrl shared by
 * all instances. Path-based overloads append the path as URL segments to the ServerUrl builder and
 * reuse the path as the request tag. The HttpUrl overloads build the request and either run it on
 * the calling thread or enqueue it. Without a callback the instance itself handles the result, so
 * subclasses override onResponse and onFailure.
 */
package com.evvirex.lib_sr.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Base implements Callback {

    private static String TAG = "RequestBase";
    /**
     * Shared by every instance and subclass; releaseUrl sets it to null and only getServerUrl
     * recreates it.
     */
    private static ServerUrl sServerUrl = new ServerUrl();
    private OkHttpClient mClient;

    /**
     * Each instance has its own client; the dispatcher caps asynchronous calls at 8 in flight, in
     * total and per host, while synchronous calls are not counted.
     */
    public Base() {
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        mClient.dispatcher().setMaxRequestsPerHost(8);
        mClient.dispatcher().setMaxRequests(8);
    }

    public static ServerUrl getServerUrl() {
        if (sServerUrl == null) {
            sServerUrl = new ServerUrl();
        }

        return sServerUrl;
    }

    public static void releaseUrl() {
        sServerUrl = null;
    }

    public static void setServerAddr(String httpAddr) {
        getServerUrl().updateServerAddr(httpAddr);
    }

    public static void setServerAddr(boolean hostname, String addr) {
        getServerUrl().updateServerAddr(hostname, addr);
    }

    public static void setUseSecurityProtocol(boolean useHttps) {
        getServerUrl().setUseSecurityProtocol(useHttps);
    }

    public void get(String path) {
        get(path, null, false);
    }

    public void get(String path, boolean sync) {
        get(path, null, sync);
    }

    public void get(String path, Callback cb, boolean sync) {
        // Reads the field directly rather than through getServerUrl, so after releaseUrl these
        // requests are dropped with no callback until something calls getServerUrl.
        if (sServerUrl == null) {
            return;
        }

        HttpUrl.Builder builder = sServerUrl.getBuilder();
        if (builder != null) {
            get(builder.addEncodedPathSegments(path).build(), path, cb, sync);
        }
    }

    public void get(HttpUrl url, String tag, Callback cb, boolean sync) {
        if (url == null) {
            Log.d(TAG, "server addr is empty");
            return;
        }

        Request request;
        try {
            // Connection: close asks the server not to keep the connection open; a build failure
            // is only logged and no callback runs.
            request = new Request.Builder()
                    .addHeader("Connection", "close")
                    .url(url)
                    .get()
                    .tag(tag)
                    .build();
        } catch (Exception exception) {
            Log.d(TAG, url.toString() + " request fialed:" + exception.getMessage());
            return;
        }

        Call call = mClient.newCall(request);
        // A null callback falls back to this instance, whose onResponse does nothing.
        if (cb == null) {
            cb = this;
        }
        if (sync) {
            try {
                // Runs on the caller's thread; an IOException thrown from onResponse is caught
                // here too, so one call can reach onResponse and then onFailure.
                cb.onResponse(call, call.execute());
            } catch (IOException e) {
                // request failed.
                e.printStackTrace();
                cb.onFailure(call, e);
            }

        } else {
            // Enqueued calls report their results on an OkHttp dispatcher thread.
            call.enqueue(cb);
        }

    }

    public void post(String path, FormBody formBody) {
        post(path, formBody, null, false);
    }

    public void post(String path, FormBody formBody, boolean sync) {
        post(path, formBody, null, sync);
    }

    public void post(String path, FormBody formBody, Callback cb, boolean sync) {
        if (sServerUrl == null) {
            return;
        }

        HttpUrl.Builder builder = sServerUrl.getBuilder();
        if (builder != null) {
            post(builder.addEncodedPathSegments(path).build(), formBody, path, cb, sync);
        }
    }

    /**
     * Same flow as the HttpUrl GET overload, with formBody as the request body.
     */
    public void post(HttpUrl url, FormBody formBody, String tag, Callback cb, boolean sync) {
        if (url == null) {
            Log.d(TAG, "server addr is empty");
            return;
        }

        Request request;
        try {
            request = new Request.Builder()
                    .addHeader("Connection", "close")
                    .url(url)
                    .post(formBody)
                    .tag(tag)
                    .build();
        } catch (Exception ex) {
            Log.d(TAG, url.toString() + " request fialed:" + ex.getMessage());
            return;
        }

        Call call = mClient.newCall(request);
        if (cb == null) {
            cb = this;
        }
        if (sync) {
            try {
                cb.onResponse(call, call.execute());
            } catch (IOException e) {
                // request failed.
                e.printStackTrace();
                cb.onFailure(call, e);
            }
        } else {
            call.enqueue(cb);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The cast holds because requests are tagged with their path string; a null tag is logged
        // as "null".
        String tag = (String) call.request().tag();
        Log.w(TAG, "call: " + tag + ";failure.");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

    }
}
