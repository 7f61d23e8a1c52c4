package com.evvirex.lib_sr.request;

import android.util.Log;

import com.evvirex.larkcore.request.Result;
import com.evvirex.lib_sr.CloudlarkManager;
import com.evvirex.lib_sr.RtcClient;
import com.evvirex.lib_sr.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the getEnterAppliInfo request from the stored settings and turns a successful reply into
 * an RtcClient.Config for the callback.
 */
public final class EnterAppliInfo extends Base {
    public static int DEFAULT_CODERATE = 4000;
    public static int DEFAULT_FRAMERATE = 60;
    private static String METHOD_GET_ENTER_APPLIINFO = "getEnterAppliInfo";
    private static String TAG = "RequestEnterAppliInfo";
    private Callback mCallback;
    private int mCodeRate = DEFAULT_CODERATE;
    /**
     * Becomes config.fps. It stays 30 unless setFrameRate receives a positive value;
     * DEFAULT_FRAMERATE does not set it.
     */
    private int mFrameRate = 30;
    private String mMacAddress = "";
    private int mPlayerMode = 0;
    private int mUserType = 1;
    private String mRoomCode = "";
    private String mTaskId = "";
    private String mNickName = "";

    public interface Callback {
        void onFail(String str);

        void onSuccess(RtcClient.Config config);
    }

    private EnterAppliInfo() {
    }

    public EnterAppliInfo(Callback callback, String str) {
        this.mCallback = callback;
        this.mMacAddress = str;
    }

    public EnterAppliInfo(Callback callback) {
        this.mCallback = callback;
    }

    public EnterAppliInfo(String str) {
        this.mMacAddress = str;
    }

    public void setNickName(String str) {
        this.mNickName = str;
    }

    public void setRoomCode(String str) {
        this.mRoomCode = str;
    }

    public void setPlayerMode(int i) {
        this.mPlayerMode = i;
    }

    public void setUserType(int i) {
        this.mUserType = i;
    }

    public void setTaskId(String str) {
        this.mTaskId = str;
    }

    /**
     * Zero or negative values are logged and ignored, so the earlier rate stays in force.
     */
    public void setFrameRate(int i) {
        if (i > 0) {
            this.mFrameRate = i;
        } else {
            Log.w(TAG, "frame rate must positve");
        }
    }

    public void setCodeRate(int i) {
        if (i > 0) {
            this.mCodeRate = i;
        } else {
            Log.w(TAG, "coderate must positive");
        }
    }

    public void enterApp(AppListItem appListItem) {
        enterApp(appListItem, null);
    }

    /**
     * The rates are applied before the request is built. A non-positive argument keeps the earlier
     * value, and replies go to the stored callback.
     */
    public void enterApp(AppListItem appListItem, int i, int i2) {
        setCodeRate(i);
        setFrameRate(i2);
        enterApp(appListItem);
    }

    public void enterApp(AppListItem appListItem, Callback callback) {
        getEnterAppliInfo(appListItem.getAppliId(), callback);
    }

    /**
     * A non-null callback replaces the stored one. Null keeps the earlier callback, which then
     * gets the result.
     */
    public void getEnterAppliInfo(String str, Callback callback) {
        if (callback != null) {
            this.mCallback = callback;
        }
        // Checked before any URL is built, so a failed authorization reports through onFail
        // without a network call.
        if (!CloudlarkManager.isSdkAuthSuccess()) {
            Log.e(TAG, "LarkSDK授权失败");
            Callback callback2 = this.mCallback;
            if (callback2 != null) {
                callback2.onFail("LarkSDK授权失败");
                return;
            }
            return;
        }
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // Returning here fires no callback, so the caller hears nothing.
        if (builder == null) {
            return;
        }
        builder.addPathSegment(METHOD_GET_ENTER_APPLIINFO).addQueryParameter("appliId", str).addQueryParameter("clientMac", this.mMacAddress).addQueryParameter("playerMode", String.valueOf(this.mPlayerMode)).addQueryParameter("userType", String.valueOf(this.mUserType));
        // Optional parameters are added only when non-empty. Null and "" both leave the key out of
        // the query.
        String str2 = this.mNickName;
        if (str2 != null && !str2.isEmpty()) {
            builder.addQueryParameter("nickname", this.mNickName);
        }
        String str3 = this.mRoomCode;
        if (str3 != null && !str3.isEmpty()) {
            builder.addQueryParameter("roomCode", this.mRoomCode);
        }
        String str4 = this.mTaskId;
        if (str4 != null && !str4.isEmpty()) {
            builder.addQueryParameter("taskId", this.mTaskId);
        }
        // The app key is added after all other parameters, so it ends up in the built URL too.
        Util.useAppKey(builder);
        Log.d(TAG, "enter appli url" + builder.build());
        get(builder.build(), METHOD_GET_ENTER_APPLIINFO, null, false);
    }

    @Override
    public void onFailure(Call call, IOException iOException) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + iOException.getLocalizedMessage());
        Callback callback = this.mCallback;
        if (callback != null) {
            callback.onFail(iOException.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            Callback callback = this.mCallback;
            if (callback != null) {
                callback.onFail(METHOD_GET_ENTER_APPLIINFO + " http request failed " + response.code());
                return;
            }
            return;
        }
        ResponseBody body = response.body();
        // A successful response with no body returns without calling either callback method.
        if (body == null) {
            return;
        }
        String string = body.string();
        try {
            Result fromJsonString = Result.fromJsonString(string);
            if (fromJsonString.getCode() != Result.RESPONSE_OK) {
                Callback callback2 = this.mCallback;
                if (callback2 != null) {
                    callback2.onFail(fromJsonString.getMessage());
                    return;
                }
                return;
            }
            try {
                JSONObject jSONObject = new JSONObject(fromJsonString.getResult());
                // The getString and getInt keys are required; a missing one throws into the inner
                // catch and reaches onFail. The opt keys fall back to defaults.
                String string2 = jSONObject.getString("appServer");
                String string3 = jSONObject.getString("appPort");
                String string4 = jSONObject.getString("appliId");
                String string5 = jSONObject.getString("regionId");
                String string6 = jSONObject.getString("taskId");
                int i = jSONObject.getInt("initWinSize");
                String optString = jSONObject.optString("preferPubOutIp");
                int optInt = jSONObject.optInt("noOperationTimeout");
                int optInt2 = jSONObject.optInt("wsProxy");
                // A non-numeric appPort throws NumberFormatException, which the inner catch reports
                // to onFail like a missing key.
                int parseInt = Integer.parseInt(string3);
                int optInt3 = jSONObject.optInt("wm", 0);
                int optInt4 = jSONObject.optInt("playerMode", 0);
                int optInt5 = jSONObject.optInt("userType", 0);
                String optString2 = jSONObject.optString("roomCode", "");
                String optString3 = jSONObject.optString("bgColor", "000");
                boolean z = true;
                // useGamepad is true only when the value is exactly 1. Any other number, or a
                // missing key, gives false.
                if (jSONObject.optInt("useGamepad", 0) != 1) {
                    z = false;
                }
                String optString4 = jSONObject.optString("touchOperateMode", "mouse");
                RtcClient.Config config = new RtcClient.Config();
                config.appServer = string2;
                config.appPort = parseInt;
                config.taskId = string6;
                config.preferPubOutIp = optString;
                // fps and bitrate come from this request's settings, not from the server reply.
                config.fps = this.mFrameRate;
                config.bitrateKbps = this.mCodeRate;
                config.noOperationTimeout = optInt;
                config.wsProxy = optInt2;
                config.wm = optInt3;
                config.playerMode = optInt4;
                config.userType = optInt5;
                config.nickname = this.mNickName;
                // The literal text "null" is treated the same as no room code.
                if ("null".equals(optString2)) {
                    optString2 = "";
                }
                config.roomCode = optString2;
                // Adds a "#" prefix, so the default "000" becomes "#000". An empty value stays
                // empty with no "#".
                if (!optString3.isEmpty()) {
                    optString3 = "#" + optString3;
                }
                config.bgColor = optString3;
                // The web server host and port come from the configured server URL, not from the
                // reply.
                HttpUrl url = getServerUrl().getUrl();
                config.webServerIp = url.host();
                config.webServerPort = url.port();
                config.useSecurityProtocol = getServerUrl().useSecurityProtocol();
                config.useGamepad = z;
                config.appilId = string4;
                config.regionId = string5;
                config.initWinSize = i;
                config.touchOperateMode = optString4;
                Callback callback3 = this.mCallback;
                if (callback3 != null) {
                    callback3.onSuccess(config);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                Callback callback4 = this.mCallback;
                if (callback4 != null) {
                    callback4.onFail(e.getMessage());
                }
            }
        } catch (JSONException e2) {
            Log.w(TAG, "parse response body failed." + string);
            Callback callback5 = this.mCallback;
            if (callback5 != null) {
                callback5.onFail(e2.getLocalizedMessage());
            }
            e2.printStackTrace();
        }
    }
}
