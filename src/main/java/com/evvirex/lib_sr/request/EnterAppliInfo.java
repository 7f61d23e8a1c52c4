/*
 * Requests the server's launch details for one application and turns the reply into an
 * RtcClient.Config handed to a Callback. Callers set optional values (nickname, room code, task
 * id, player mode, user type, frame and code rate) through setters, then call enterApp or
 * getEnterAppliInfo. That builds a GET URL carrying those values as query parameters and passes it
 * to get. onResponse checks the HTTP status, then the Result code, then reads the data object; a
 * failure at any stage goes to onFail and a full parse goes to onSuccess. The stored callback and
 * settings are shared by every request made through one instance.
 */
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

public final class EnterAppliInfo extends Base {
    public static int DEFAULT_CODERATE = 4000;
    public static int DEFAULT_FRAMERATE = 60;
    private static String METHOD_GET_ENTER_APPLIINFO = "getEnterAppliInfo";
    private static String TAG = "RequestEnterAppliInfo";
    private Callback mCallback;
    /**
     * Copied into config.bitrateKbps; only a positive value passed to setCodeRate replaces it.
     */
    private int mCodeRate = DEFAULT_CODERATE;
    /**
     * Copied into config.fps; starts at 30 and only a positive value passed to setFrameRate
     * replaces it.
     */
    private int mFrameRate = 30;
    /**
     * Sent as the clientMac query parameter on every request; empty unless a constructor taking
     * macAddress set it.
     */
    private String mMacAddress = "";
    private int mPlayerMode = 0;
    private int mUserType = 1;
    private String mRoomCode = "";
    private String mTaskId = "";
    private String mNickName = "";

    public interface Callback {
        void onFail(String reason);

        void onSuccess(RtcClient.Config config);
    }

    private EnterAppliInfo() {
    }

    public EnterAppliInfo(Callback callback, String macAddress) {
        this.mCallback = callback;
        this.mMacAddress = macAddress;
    }

    public EnterAppliInfo(Callback callback) {
        this.mCallback = callback;
    }

    public EnterAppliInfo(String macAddress) {
        this.mMacAddress = macAddress;
    }

    public void setNickName(String nickName) {
        this.mNickName = nickName;
    }

    public void setRoomCode(String roomCode) {
        this.mRoomCode = roomCode;
    }

    public void setPlayerMode(int playerMode) {
        this.mPlayerMode = playerMode;
    }

    public void setUserType(int userType) {
        this.mUserType = userType;
    }

    public void setTaskId(String taskId) {
        this.mTaskId = taskId;
    }

    /**
     * Non-positive values are logged and ignored, so setFrameRate(0) keeps the previous rate.
     */
    public void setFrameRate(int frameRate) {
        if (frameRate > 0) {
            this.mFrameRate = frameRate;
        } else {
            Log.w(TAG, "frame rate must positve");
        }
    }

    /**
     * Same rule as setFrameRate: with no earlier change, setCodeRate(-1) leaves 4000 in place.
     */
    public void setCodeRate(int codeRate) {
        if (codeRate > 0) {
            this.mCodeRate = codeRate;
        } else {
            Log.w(TAG, "coderate must positive");
        }
    }

    public void enterApp(AppListItem appListItem) {
        enterApp(appListItem, null);
    }

    /**
     * The rates are stored on the instance before the request, so they also apply to later
     * requests made through it; invalid ones are ignored as in the setters.
     */
    public void enterApp(AppListItem appListItem, int codeRate, int frameRate) {
        setCodeRate(codeRate);
        setFrameRate(frameRate);
        enterApp(appListItem);
    }

    /**
     * Passing null keeps whatever callback is already stored.
     */
    public void enterApp(AppListItem appListItem, Callback callback) {
        getEnterAppliInfo(appListItem.getAppliId(), callback);
    }

    public void getEnterAppliInfo(String appliId, Callback callback) {
        // A non-null callback replaces the stored one, so it also receives the outcome of later
        // requests.
        if (callback != null) {
            this.mCallback = callback;
        }
        // Stops before any network work when SDK authorization has not succeeded, reporting the
        // same text to onFail.
        if (!CloudlarkManager.isSdkAuthSuccess()) {
            Log.e(TAG, "LarkSDK授权失败");
            if (this.mCallback != null) {
                this.mCallback.onFail("LarkSDK授权失败");
            }
            return;
        }
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        // Returns without calling onFail when no builder is available.
        if (builder == null) {
            return;
        }
        // appliId, clientMac, playerMode and userType go on every request; the three values below
        // are added only when non-null and non-empty.
        builder.addPathSegment(METHOD_GET_ENTER_APPLIINFO).addQueryParameter("appliId", appliId).addQueryParameter("clientMac", this.mMacAddress).addQueryParameter("playerMode", String.valueOf(this.mPlayerMode)).addQueryParameter("userType", String.valueOf(this.mUserType));
        if (this.mNickName != null && !this.mNickName.isEmpty()) {
            builder.addQueryParameter("nickname", this.mNickName);
        }
        if (this.mRoomCode != null && !this.mRoomCode.isEmpty()) {
            builder.addQueryParameter("roomCode", this.mRoomCode);
        }
        if (this.mTaskId != null && !this.mTaskId.isEmpty()) {
            builder.addQueryParameter("taskId", this.mTaskId);
        }
        // Called on the builder before build(), so the logged URL and the requested URL come from
        // the same builder state.
        Util.useAppKey(builder);
        Log.d(TAG, "enter appli url" + builder.build());
        get(builder.build(), METHOD_GET_ENTER_APPLIINFO, null, false);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (this.mCallback != null) {
            this.mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx reply is closed and reported with its status, for example "getEnterAppliInfo
        // http request failed 503".
        if (!response.isSuccessful()) {
            response.close();
            if (this.mCallback != null) {
                this.mCallback.onFail(METHOD_GET_ENTER_APPLIINFO + " http request failed " + response.code());
            }
            return;
        }
        ResponseBody body = response.body();
        // A missing body returns without calling either callback method.
        if (body == null) {
            return;
        }
        String responseBody = body.string();
        try {
            // Reply text that is not valid Result JSON throws here and reaches the outer catch;
            // errors while reading the data object reach the inner catch.
            Result result = Result.fromJsonString(responseBody);
            if (result.getCode() != Result.RESPONSE_OK) {
                if (this.mCallback != null) {
                    this.mCallback.onFail(result.getMessage());
                }
                return;
            }
            try {
                // appServer, appPort, appliId, regionId, taskId and initWinSize are required,
                // since getString and getInt throw JSONException when a key is missing; the opt
                // reads fall back to defaults instead.
                JSONObject data = new JSONObject(result.getResult());
                String appServer = data.getString("appServer");
                String appPort = data.getString("appPort");
                String appliId = data.getString("appliId");
                String regionId = data.getString("regionId");
                String taskId = data.getString("taskId");
                int initWinSize = data.getInt("initWinSize");
                String preferPubOutIp = data.optString("preferPubOutIp");
                int noOperationTimeout = data.optInt("noOperationTimeout");
                int wsProxy = data.optInt("wsProxy");
                // A non-numeric appPort throws NumberFormatException, which the inner catch reports
                // to onFail like a missing key.
                int port = Integer.parseInt(appPort);
                int wm = data.optInt("wm", 0);
                int playerMode = data.optInt("playerMode", 0);
                int userType = data.optInt("userType", 0);
                String roomCode = data.optString("roomCode", "");
                String bgColor = data.optString("bgColor", "000");
                // Gamepad use is on only when useGamepad is exactly 1; a missing key or any other
                // number turns it off.
                boolean useGamepad = true;
                if (data.optInt("useGamepad", 0) != 1) {
                    useGamepad = false;
                }
                String touchOperateMode = data.optString("touchOperateMode", "mouse");
                RtcClient.Config config = new RtcClient.Config();
                config.appServer = appServer;
                config.appPort = port;
                config.taskId = taskId;
                config.preferPubOutIp = preferPubOutIp;
                // Frame rate, bit rate and nickname come from this instance's settings, not from
                // the reply.
                config.fps = this.mFrameRate;
                config.bitrateKbps = this.mCodeRate;
                config.noOperationTimeout = noOperationTimeout;
                config.wsProxy = wsProxy;
                config.wm = wm;
                config.playerMode = playerMode;
                config.userType = userType;
                config.nickname = this.mNickName;
                // The literal text "null" is treated as no room code.
                if ("null".equals(roomCode)) {
                    roomCode = "";
                }
                config.roomCode = roomCode;
                // Adds a leading '#', so the default "000" becomes "#000"; an empty value stays
                // empty.
                if (!bgColor.isEmpty()) {
                    bgColor = "#" + bgColor;
                }
                config.bgColor = bgColor;
                // Web server host, port and protocol come from the configured server URL rather
                // than the reply.
                HttpUrl url = getServerUrl().getUrl();
                config.webServerIp = url.host();
                config.webServerPort = url.port();
                config.useSecurityProtocol = getServerUrl().useSecurityProtocol();
                config.useGamepad = useGamepad;
                config.appilId = appliId;
                config.regionId = regionId;
                config.initWinSize = initWinSize;
                config.touchOperateMode = touchOperateMode;
                if (this.mCallback != null) {
                    this.mCallback.onSuccess(config);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                if (this.mCallback != null) {
                    this.mCallback.onFail(e.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + responseBody);
            if (this.mCallback != null) {
                this.mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }
}
