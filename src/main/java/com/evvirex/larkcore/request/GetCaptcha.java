/*
 * Requests a captcha and returns it, together with the captchaId response header, either as a
 * string from a JSON envelope or as raw bytes. getcaptcha stores the base64 flag in a field and
 * also sends it as a query parameter. onResponse later reads that same field to choose how to
 * decode the body, so the mode is whatever the most recent getcaptcha call set, not necessarily
 * the one that made this request.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

final public class GetCaptcha extends Base {
    public static final String METHOD_GET_TASK = "/captcha";
    public static final String TAG = GetCaptcha.class.getSimpleName();
    public Callback mCallback;

    /**
     * Only one onSuccess overload fires per reply, chosen by base64str. captchaId is null when the
     * server omits that header.
     */
    public interface Callback {
        void onSuccess(String data,String captchaId);

        void onSuccess(byte[] data,String captchaId);

        void onFail(String errorMessage);
    }

    public GetCaptcha(Callback callback) {
        mCallback = callback;
    }
    // "1" 时以 JSON 返回验证码，否则返回图片字节
    public String base64str = "";

    /**
     * Any value other than exactly "1", such as "true" or an empty string, selects the byte path
     * in onResponse.
     */
    public void getcaptcha(String base64str) {
        this.base64str = base64str;
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        if (null != urlBuilder) {
            urlBuilder.addPathSegments(METHOD_GET_TASK).addQueryParameter("base64",base64str);

            get(urlBuilder.build(), METHOD_GET_TASK, null, false);
            Log.d(TAG, "get captcha "+ urlBuilder);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (null != mCallback) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            if (null != mCallback) {
                mCallback.onFail("/captcha http request failed " + response.code());
            }
        } else {
            String captchaId = response.header("captchaId");
            if(this.base64str.equals("1")) {
                ResponseBody body = response.body();
                if (null == body) {
                    return;
                }
                String jsonResult = body.string();
                try {
                    Result result = Result.fromJsonString(jsonResult);
                    if (result.getCode() == Result.RESPONSE_OK) {
                        // On success the captcha text comes from the envelope's message field, not
                        // its result field.
                        String  data = result.getMessage();
                        if (null != mCallback) {
                            mCallback.onSuccess(data,captchaId);
                        }
                    } else {
                        if (null != mCallback) {
                            mCallback.onFail(result.getMessage());
                        }
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "parse response body failed." + jsonResult);
                    if (null != mCallback) {
                        mCallback.onFail(e.getLocalizedMessage());
                    }
                    e.printStackTrace();
                }
            }else {
                // Reads the whole body as bytes without checking any result code, so any
                // successful HTTP body counts as success on this path.
                mCallback.onSuccess(response.body().bytes(),captchaId);
            }
        }
    }
}
