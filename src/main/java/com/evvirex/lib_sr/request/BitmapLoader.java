/*
 * Downloads one image from a path under the shared server address and decodes it into a Bitmap,
 * reporting through its own Callback interface. getBitmap records the callback and enqueues a GET
 * that this object handles itself, so results arrive on an OkHttp thread.
 */
package com.evvirex.lib_sr.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BitmapLoader extends Base {
    /**
     * Paths relative to the server address; public and non-final, so other code can reassign them.
     */
    public static String IMAGE_START_LOGO = "/images/start_logo.png";
    public static String IMAGE_FOOTER_LOGO = "/images/footer.png";
    private static String TAG = "StartLogo";
    private String mAssetUrl = "";
    private Callback mCallback = null;
    public BitmapLoader(String assetUrl) {
        mAssetUrl = assetUrl;
    }
    public BitmapLoader(String assetUrl, Callback cb) {
        mAssetUrl = assetUrl;
        mCallback = cb;
    }

    /**
     * Replaces any callback given to the constructor; if the builder is null nothing is sent and
     * the callback never runs.
     */
    public void getBitmap(Callback cb) {
        mCallback = cb;
        // Unlike the path-based get, getServerUrl recreates a released ServerUrl.
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder != null) {
            builder.addEncodedPathSegments(mAssetUrl);
            get(builder.build(), mAssetUrl, null, false);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "call start appinfo failed." + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (mCallback == null) {
            Log.d(TAG, "start logo with out callback.");
            response.close();
            return;
        }
        // Any non-2xx status is reported with its code, for example "http request failed 404".
        if (!response.isSuccessful()) {
            response.close();
            mCallback.onFail("http request failed " + response.code());
            return;
        }
        // With a null body neither callback method runs; bytes that do not decode to an image lead
        // to onFail.
        ResponseBody body = response.body();
        if (body != null) {
            Bitmap bmp = BitmapFactory.decodeStream(body.byteStream());
            body.close();
            if (bmp != null) {
                mCallback.onSuccess(bmp);
            } else {
                mCallback.onFail("decode stream failed.");
            }
        }
    }
    public interface Callback {
        void onSuccess(Bitmap bmp);

        void onFail(String msg);
    }
}
