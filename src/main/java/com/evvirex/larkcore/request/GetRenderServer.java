/*
 * Fetches the render server region list with a GET and hands the result to a single Callback.
 * dorequest builds the URL on Base's server URL and starts the request. The outcome then arrives
 * in onFailure or onResponse. Transport errors, non-2xx statuses, JSON errors and non-OK result
 * codes go to onFail, and a parsed RenderServerBean goes to onSuccess.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetRenderServer extends Base{
    public static final String TAG = GetRenderServer.class.getSimpleName();

    public static final String GET_RUN_MODE = "/renderServer/regionList";

    /**
     * A 2xx response that has no body calls neither method.
     */
    public interface Callback{
        public void onFail(String msg);
        public void onSuccess(RenderServerBean renderServerBean);
    }

    /**
     * May be null; each handler checks it first, so a null callback silently drops the result.
     */
    public Callback mCallback;

    public GetRenderServer(Callback cb) {
        mCallback = cb;
    }

    public void dorequest() {
        HttpUrl.Builder url = Base.getServerUrl().getBuilder();

        if(url == null)
            return;

        // The path is appended to whatever path the base URL already holds; no query parameters
        // are sent.
        url.addPathSegments(GET_RUN_MODE);
        get(url.build(), GET_RUN_MODE, null, false);
        Log.d(TAG, "renderServer " + url);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if(mCallback != null)
            mCallback.onFail(e.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Any status outside 2xx stops here with the code in the text, e.g. a 404 gives
        // "/renderServer/regionList http request failed 404".
        if(!response.isSuccessful()){
            if(mCallback != null)
                mCallback.onFail( GET_RUN_MODE + " http request failed " + response.code());
            return;
        }

        ResponseBody body = response.body();
        if(body == null)
            return;
        // string() reads the whole body and closes it, so it can be read only once; the copy is
        // reused for the error log below.
        String bodyString = body.string();

        try {
            RenderServerBean renderServerBean = ToJavaBean.toJavaBean(bodyString, RenderServerBean.class);
            // A 2xx status is not enough: the envelope's code must equal Result.RESPONSE_OK,
            // otherwise its message becomes the failure text.
            if(renderServerBean.getCode() == Result.RESPONSE_OK){
                if (mCallback != null)
                    mCallback.onSuccess(renderServerBean);
            } else {
                if (mCallback != null)
                    mCallback.onFail(renderServerBean.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "parse response body failed." + bodyString);
            if (mCallback != null)
                mCallback.onFail(e.getLocalizedMessage());
        }
    }
}
