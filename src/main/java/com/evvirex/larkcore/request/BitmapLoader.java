/*
 * Fetches an image from the server path given at construction, decodes it into a Bitmap and
 * reports the result through its own Callback. getBitmap() queues an asynchronous GET with this
 * object as the OkHttp callback, so onResponse and onFailure run on an OkHttp thread and forward
 * the result from there.
 */
package com.evvirex.larkcore.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BitmapLoader extends Base {
    public static String TAG = "StartLogo";

    public interface Callback {
        void onSuccess(Bitmap bitmap);

        void onFail(String reason);
    }

    public static String IMAGE_START_LOGO = "/images/start_logo.png";
    public static String IMAGE_FOOTER_LOGO = "/images/footer.png";


    public String mAssetUrl = "";
    public Callback mCallback = null;

    public BitmapLoader(String assetUrl) {
        super();
        mAssetUrl = assetUrl;
    }

    /**
     * Also runs the base constructor implicitly, so both constructors build a client.
     */
    public BitmapLoader(String assetUrl, Callback callback) {
        mAssetUrl = assetUrl;
        mCallback = callback;
    }

    public void getBitmap(Callback callback) {
        // Replaces any earlier callback, so a request still pending from an earlier call reports
        // to the new one.
        mCallback = callback;
        // getServerUrl() recreates a released address, unlike the path-based get().
        HttpUrl.Builder urlBuilder = Base.getServerUrl().getBuilder();
        if (urlBuilder != null) {
            urlBuilder.addEncodedPathSegments(mAssetUrl);
            HttpUrl url = urlBuilder.build();
            get(url, mAssetUrl, null, false);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        String msg = "call start appinfo failed." + e.getLocalizedMessage();
        Log.d(TAG, msg);

        if (mCallback != null) {
            mCallback.onFail(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Without a callback the response is closed unread.
        if (mCallback == null) {
            Log.d(TAG, "start logo with out callback.");
            response.close();
            return;
        }

        if (!response.isSuccessful()) {
            String msg = "http request failed " + response.code();
            response.close();
            mCallback.onFail(msg);
            return;
        }

        ResponseBody body = response.body();
        if (body != null) {
            // decodeStream returns null for data it can't decode, which is turned into onFail.
            Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
            body.close();
            if (bitmap != null) {
                mCallback.onSuccess(bitmap);
            } else {
                mCallback.onFail("decode stream failed.");
            }
        }
    }
}
