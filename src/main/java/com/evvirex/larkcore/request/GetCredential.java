/*
 * Looks up a credential with an authorization value and hands it to the caller as a
 * CredentialBean. doget puts the authorization into the query string of the credential search path
 * and calls the inherited get. onResponse unwraps the JSON envelope and converts its result field
 * with ToJavaBean, while onFailure reports transport errors. Both log calls write only the path,
 * which keeps the query string out of the log.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetCredential extends Base {
    public static final String METHOD_GET_Credential = "/credential/search";
    public static final String TAG = GetCredential.class.getSimpleName();
    public Callback mCallback;

    /**
     * onSuccess gets the bean built from the envelope's result field. onFail gets the exception
     * text, the HTTP status or the server message.
     */
    public interface Callback {
        void onSuccess(CredentialBean data);

        void onFail(String errorMessage);
    }

    public GetCredential(Callback callback) {
        mCallback = callback;
    }
    public String base64str = "";

    public void doget(String authorization) {
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        if (null != urlBuilder) {
            urlBuilder.addPathSegments(METHOD_GET_Credential)
                    .addQueryParameter("authorization",authorization);
            get(urlBuilder.build(), METHOD_GET_Credential, null, false);
            // 请求地址含授权信息，只记录路径
            Log.d(TAG, "get captcha "+ METHOD_GET_Credential);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // encodedPath excludes the query string, so the authorization value sent by doget stays
        // out of this log line too.
        Log.d(TAG, "on call:" + call.request().url().encodedPath() + " ;failure:" + e.getLocalizedMessage());
        if (null != mCallback) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            if (null != mCallback) {
                mCallback.onFail("/credential/search http request failed " + response.code());
            }
        } else {
            ResponseBody body = response.body();
            if (null == body) {
                return;
            }
            // string reads and closes the body. A null body above returns with no callback, and
            // the raw text is kept so that a parse failure can log it.
            String jsonResult = body.string();
                try {
                    Result result = Result.fromJsonString(jsonResult);
                    // Only Result.RESPONSE_OK leads to conversion; any other code reports the
                    // envelope's message through onFail.
                    if (result.getCode() == Result.RESPONSE_OK) {
                        CredentialBean credentialBean = ToJavaBean.toJavaBean(result.getResult(), CredentialBean.class);
                        if (null != mCallback) {
                            mCallback.onSuccess(credentialBean);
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
            }
        }

}
