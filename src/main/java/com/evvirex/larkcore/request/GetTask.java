/*
 * Fetches one task by id with a GET and passes the envelope's result field to a Callback as a raw
 * JSON string, leaving decoding to the caller. TaskInfo is a helper that turns such a string into
 * typed fields. dorequest builds the URL on Base's server URL. onFailure or onResponse then choose
 * between onFail and onSuccess.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetTask extends Base {
    public static final String TAG = GetTask.class.getSimpleName();

    public static final String METHOD_GET_TASK = "/taskInfo/getTask";

    // 下面仅仅只能是辅助解析接口返回的数据。返回原始字符串也可以执行解析
    public static class TaskInfo {
        public String taskId = "";
        public String serverId = "";
        public String serverIp = "";
        public String clientIp = "";
        public String appliName = "";
        public String shareUrl = "";
        /**
         * The int fields use -1 for "not supplied"; after a successful parse, status is the only
         * one always filled from the JSON.
         */
        public int status = -1;
        public int audioInput = -1;
        public int audioInputAutoStart = -1;
        public int videoInput = -1;
        public int videoInputAutoStart = -1;
        public int liveStreaming = -1;

        /**
         * Holds the exact string given to ParseFromJson, so keys not mapped to fields can still be
         * read from it later.
         */
        public String rawJsonString = "";

        /**
         * Returns null for null or empty input and for any parse error. "status" is the only
         * required key: if it is missing or not a number, the whole parse returns null. Absent
         * strings default to "" and absent ints to -1.
         */
        public static TaskInfo ParseFromJson(String json) {
            if (json == null || json.isEmpty()) {
                return null;
            }
            TaskInfo info;
            try {
                JSONObject payload = new JSONObject(json);
                info = new TaskInfo();
                info.rawJsonString = json;
                info.taskId = payload.optString("taskId", "");
                info.serverId = payload.optString("serverId", "");
                info.serverIp = payload.optString("serverIp", "");
                info.clientIp = payload.optString("clientIp", "");
                info.appliName = payload.optString("appliName", "");
                info.shareUrl = payload.optString("shareUrl", "");
                // getInt throws where the optInt calls fall back to defaults, so a bad status
                // sends control to the catch even after the string fields were already set.
                info.status =  payload.getInt("status");
                info.audioInput =  payload.optInt("audioInput", -1);
                info.audioInputAutoStart =  payload.optInt("audioInputAutoStart", -1);
                info.videoInput =  payload.optInt("videoInput", -1);
                info.videoInputAutoStart =  payload.optInt("videoInputAutoStart", -1);
                info.liveStreaming =  payload.optInt("liveStreaming", -1);
            } catch (Exception e) {
                Log.d(TAG, "TaskInfo Parse failed " + json);
                // Resetting to null discards the partly filled object, so callers never see one
                // with some fields parsed and others not.
                info = null;
            }
            return info;
        }
    }

    public interface Callback{
        public void onFail(String msg);
        // 返回原始的json字符串
        public void onSuccess(String rawJsonPayload);
    }

    /**
     * May be null; checked before each call.
     */
    public Callback mCallback;

    public GetTask(Callback cb) {
        mCallback = cb;
    }

    public void dorequest(String taskId) {
        HttpUrl.Builder url = Base.getServerUrl().getBuilder();

        if(url == null)
            return;

        // The taskId goes out as the taskId query parameter, which OkHttp percent-encodes.
        url.addPathSegments(METHOD_GET_TASK).addQueryParameter("taskId", taskId);
        get(url.build(), METHOD_GET_TASK, null, false);
        Log.d(TAG, "get task " + url);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if(mCallback != null)
            mCallback.onFail(e.getLocalizedMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if(!response.isSuccessful()){
            if(mCallback != null)
                mCallback.onFail( METHOD_GET_TASK + " http request failed " + response.code());
            return;
        }

        ResponseBody body = response.body();
        // With a 2xx status but no body, neither callback method runs.
        if(body == null)
            return;
        String bodyString = body.string();

        try {
            // Result.fromJsonString parses the envelope; a JSONException from anywhere in this
            // block is logged with the raw body and reported through onFail.
            Result result = Result.fromJsonString(bodyString);
            if(result.getCode() == Result.RESPONSE_OK){

                // Only the result field is forwarded, passed as is; the envelope's code and
                // message are dropped on success, and the string can then be given to
                // TaskInfo.ParseFromJson.
                String taskJson = result.getResult();
                if (mCallback != null)
                    mCallback.onSuccess(taskJson);
            } else {
                if (mCallback != null)
                    mCallback.onFail(result.getMessage());
            }
        } catch (JSONException e) {
            Log.d(TAG, "parse response body failed." + bodyString);
            if (mCallback != null)
                mCallback.onFail(e.getLocalizedMessage());
            // The stack trace is printed only after the callback has been told.
            e.printStackTrace();
        }
    }
}
