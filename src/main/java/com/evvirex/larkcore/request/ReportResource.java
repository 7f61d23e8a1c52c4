/*
 * Uploads device resource figures as a form-encoded POST keyed by client MAC and brand. The
 * figures are memory, disk and SD totals and usage, plus three battery values. dorequest builds
 * the form and gives the request to Base's post. onFailure and onResponse then call onFail for
 * transport errors, non-2xx statuses, non-OK envelope codes and JSON errors. On an OK code they
 * call onSuccess with the envelope's raw result string.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class ReportResource extends Base {
    public static final String TAG = ReportResource.class.getSimpleName();

    public static final String CLIENT_REPORT_RESOURCE = "/client/reportResource";

    public interface Callback{
        public void onFail(String msg);
        /**
         * Receives the envelope's result field unparsed, so decoding is left to the caller.
         */
        public void onSuccess(String rawJsonPayload);
    }

    public Callback mCallback;

    public ReportResource(Callback cb) {
        mCallback = cb;
    }

    /**
     * Every value is a string sent exactly as given; no units or formats are applied here, so
     * callers decide them.
     */
    public void dorequest(String clientMac, String clientBrand, String memTotal, String memUsed,
                          String diskTotal, String diskUsed, String sdTotal, String sdUsed,
                          String batteryHead, String batteryHandLeft, String batteryHandRight) {
        FormBody.Builder requestBuilder = new FormBody.Builder();
        // Each argument becomes a form field of the same name, in parameter order.
        requestBuilder.add("clientMac", clientMac)
            .add("clientBrand", clientBrand)
            .add("memTotal", memTotal)
            .add("memUsed", memUsed)
            .add("diskTotal", diskTotal)
            .add("diskUsed", diskUsed)
            .add("sdTotal", sdTotal)
            .add("sdUsed", sdUsed)
            .add("batteryHead", batteryHead)
            .add("batteryHandLeft", batteryHandLeft)
            .add("batteryHandRight", batteryHandRight);

        RequestBody requestBody = requestBuilder.build();

        HttpUrl.Builder url = Base.getServerUrl().getBuilder();
        // The path is appended to Base's server URL; no query string, since everything is in the
        // body.
        url.addPathSegments(CLIENT_REPORT_RESOURCE);
        Request request = new Request.Builder().url(url.build()).post(requestBody).build();
        post(request);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if(mCallback != null)
            mCallback.onFail(e.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status is reported with its code, and the body is left unread.
        if(!response.isSuccessful()){
            if(mCallback != null)
                mCallback.onFail(CLIENT_REPORT_RESOURCE + " http request failed " + response.code());
            return;
        }

        ResponseBody body = response.body();
        // A 2xx response without a body returns here and neither callback method runs.
        if(body == null)
            return;
        String bodyString = body.string();

        try {
            Result res = Result.fromJsonString(bodyString);
            // Success needs the envelope code to equal Result.RESPONSE_OK as well as a 2xx status;
            // otherwise the envelope's message is the failure text.
            if(res.getCode() == Result.RESPONSE_OK){

                // Only the result field is passed on, as a raw string; the envelope's code and
                // message are dropped.
                String resultJson = res.getResult();
                if (mCallback != null)
                    mCallback.onSuccess(resultJson);
            } else {
                if (mCallback != null)
                    mCallback.onFail(res.getMessage());
            }
        } catch (JSONException e) {
            Log.d(TAG, "parse response body failed." + bodyString);
            if (mCallback != null)
                mCallback.onFail(e.getLocalizedMessage());
            // The raw body was logged above, and the trace follows the callback so the caller is
            // told first.
            e.printStackTrace();
        }
    }
}
