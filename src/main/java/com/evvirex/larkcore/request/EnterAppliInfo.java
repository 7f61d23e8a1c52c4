/*
 * Asks the server for the start information of one application and turns the reply into a Config
 * that describes where and how to open a streaming session. Request options live in fields set
 * through constructors and setters: MAC address, player mode, user type, region, target server,
 * nickname, room code, task and group. getEnterAppliInfo reads these fields when it builds the GET
 * query, so they must be set before the call. The reply handler reads the render server endpoint
 * and session settings from the JSON result, adds the client-chosen frame rate and bitrate and the
 * host and port of the configured server URL, and passes the Config to the current Callback.
 * Config is Parcelable so it can be handed between Android components.
 */
package com.evvirex.larkcore.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnterAppliInfo extends Base {


    public static int DEFAULT_FRAMERATE = 60;
    /**
     * Starting value of mCodeRate, which becomes Config.bitrateKbps unless a positive rate is set.
     */
    public static int DEFAULT_CODERATE =  4000;


    /**
     * Player mode values, sent as the playerMode query parameter and read back from the reply with
     * PLAYER_MODE_NORMAL as the fallback.
     */
    public static final int PLAYER_MODE_NORMAL = 0;
    public static final int PLAYER_MODE_INTERACTIVE = 1;
    public static final int PLAYER_MODE_INTERACTIVE_MUTIPLAYER = 2;

    /**
     * User type values; the reply falls back to USER_TYPE_PLAYER when userType is absent.
     */
    public static final int USER_TYPE_OBSERVER = 0;
    public static final int USER_TYPE_PLAYER = 1;

    /**
     * Touch handling modes carried in Config.touchOperateMode; the reply falls back to mouse when
     * the key is missing.
     */
    public static final String TOUCH_OPERATE_MODE_MOUSE = "mouse";
    public static final String TOUCH_OPERATE_MODE_TOUCHSCREEN = "touchScreen";

    public final static String TAG = "EnterAppliInfo";

    public final static String METHOD_GET_ENTER_APPLIINFO = "/appli/getStartInfo";

    /**
     * The server reply does not carry the bitrate or frame rate; these fields are copied straight
     * into each Config built from a reply.
     */
    public int mCodeRate = EnterAppliInfo.DEFAULT_CODERATE;
    public int mFrameRate = 30;
    /**
     * Always added to the query as clientMac, even when empty, unlike the optional fields below,
     * which are left out when null or empty.
     */
    public String mMacAddress = "";
    public int mPlayerMode = PLAYER_MODE_NORMAL;//PLAYER MODE | 0:普通 1:互动 2:互动-多人,默认0
    public int mUserType = USER_TYPE_PLAYER;//0:观察者 1:操作者 默认1
    public String mRoomCode = "";//房间号
    public String mTaskId = "";//任务ID
    public String mNickName = "";//昵称

    public String mRegionId = "";//目标配置大区ID
    public String mTargetServerIp = "";//目标配置大区下的渲染服务器
    public String mGroupId = "";//用户组ID


    /**
     * Shared by every request made on this instance. The reply handler reports to whatever
     * callback is stored here when the reply arrives, so a second request that swaps in another
     * callback also redirects the first reply.
     */
    public Callback mCallback;

    public interface Callback {
        void onFail(String errorMessage);

        void onSuccess(Config config);
    }


    public EnterAppliInfo() {

    }

    public EnterAppliInfo(Callback callback, String macAddress) {
        mCallback = callback;
        mMacAddress = macAddress;
    }

    public EnterAppliInfo(Callback callback) {
        mCallback = callback;
    }

    public EnterAppliInfo(String macAddress) {
        mMacAddress = macAddress;
    }

    public void enterApp(AppListItem item,Callback callback){
        getEnterAppliInfo(item.getAppliId(), callback);
    }

    /**
     * Passing null keeps the callback already stored, so the instance must have been given one
     * earlier for the outcome to be seen.
     */
    public void enterApp(AppListItem item){
        getEnterAppliInfo(item.getAppliId(), null);
    }

    public void enterApp(String appilId,Callback callback){
        getEnterAppliInfo(appilId, callback);
    }

    /**
     * The rates are applied before the request is sent. A non-positive value is ignored by its
     * setter and the previous rate stays.
     */
    public void enterApp(AppListItem item, int coderate, int framerate){
        setCodeRate(coderate);
        setFrameRate(framerate);
        enterApp(item);
    }

    //NOTE：串行使用，不支持多线程
    public void getEnterAppliInfo(String appliId,Callback callback) {

        // A null callback does not clear the stored one; it only skips the replacement.
        if (callback != null) {
            mCallback = callback;
        }

        // Fails fast, without any network call, when the manager reports that SDK authorization
        // did not succeed.
        if(!CloudlarkManager.isSdkAuthSuccess()){
            Log.e(TAG,"LarkSDK授权失败");
            if (mCallback != null) {
                mCallback.onFail("LarkSDK授权失败");
            }
            return;
        }


        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        // If no builder is returned, the method ends silently, with no callback.
        if (urlBuilder != null) {
            urlBuilder.addPathSegments(METHOD_GET_ENTER_APPLIINFO)
                    .addQueryParameter("appliId", appliId)
                    .addQueryParameter("clientMac", mMacAddress)
                    .addQueryParameter("playerMode",String.valueOf(mPlayerMode))
                    .addQueryParameter("userType",String.valueOf(mUserType));

            // Each optional field is added only when non-null and non-empty, so an empty string
            // leaves the parameter out of the query altogether.
            if (mRegionId != null && !mRegionId.isEmpty())
                urlBuilder.addQueryParameter("regionId",mRegionId);

            if (mTargetServerIp != null && !mTargetServerIp.isEmpty())
                urlBuilder.addQueryParameter("targetServerIp",mTargetServerIp);

            if(mNickName != null && !mNickName.isEmpty())
                urlBuilder.addQueryParameter("nickname",mNickName);

            if(mRoomCode != null && !mRoomCode.isEmpty())
                urlBuilder.addQueryParameter("roomCode",mRoomCode);

            if(mTaskId != null && !mTaskId.isEmpty())
                urlBuilder.addQueryParameter("taskId",mTaskId);

            if(mGroupId != null && !mGroupId.isEmpty())
                urlBuilder.addQueryParameter("groupId", mGroupId);

            //规定sdk版本信息规则，用-隔开，第一个是平台，第二个是版本号
            String sdkInfo = "Android-3.2.1.0";
            urlBuilder.addQueryParameter("sdkVersion", sdkInfo);

            urlBuilder.addQueryParameter("sdkType", "1");

            // Util.useAppKey receives the builder after all other parameters are added, and the
            // same builder then produces both the logged URL and the requested URL.
            Util.useAppKey(urlBuilder);
            Log.d(TAG, "enter appli url" + urlBuilder.build());
            get(urlBuilder.build(), METHOD_GET_ENTER_APPLIINFO, null,false);
        }
    }

    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (mCallback != null) {
            mCallback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            // Closing releases the body; response.code() below still returns the status.
            response.close();
            if (mCallback != null) {
                mCallback.onFail("/appli/getStartInfo http request failed " + response.code());
            }

            return;
        }

        ResponseBody body = response.body();
        // No body means no callback at all.
        if(body == null){
            return;
        }

        String responseBody = body.string();

        try {
            Result result = Result.fromJsonString(responseBody);
            if (result.getCode() == Result.RESPONSE_OK) {
                String data = result.getResult();
                // The inner try separates errors in the inner result JSON, reported with
                // getMessage, from errors in the outer envelope, which are caught further down.
                try {
                    JSONObject dObj = new JSONObject(data);

                    // getString throws when renderServerIp, appliId or taskId is missing, which
                    // sends the whole reply to onFail. The other keys use opt methods and fall
                    // back to 0, an empty string or the given default.
                    String ip = dObj.getString("renderServerIp");
                    int port = dObj.optInt("renderServerPort");
                    String appilId = dObj.getString("appliId");
                    String regionId = dObj.optString("regionId");
                    String taskId = dObj.getString("taskId");
                    int initWinSize = dObj.optInt("initWinSize");
                    String preferPublicIp = dObj.optString("preferPublicIp");
                    int noOperationTimeout = dObj.optInt("noOperationTimeout");
                    int wsProxy = dObj.optInt("wsProxy");
                    int playerMode = dObj.optInt("playerMode",PLAYER_MODE_NORMAL);//默认0
                    int userType = dObj.optInt("userType",USER_TYPE_PLAYER);
                    String roomCode = dObj.optString("roomCode","");//默认空
                    String bgColor = dObj.optString("bgColor","000");
                    int useGamepad = dObj.optInt("useGamepad",0);//默认0
                    String touchOperateMode = dObj.optString("touchOperateMode",TOUCH_OPERATE_MODE_MOUSE);//默认mouse


                    Config config = new Config();
                    config.appServer = ip;
                    config.appPort = port;
                    config.taskId = taskId;
                    config.preferPubOutIp = preferPublicIp;
                    // fps and bitrate come from this instance, not from the reply, so they reflect
                    // the setters called before the request.
                    config.fps = mFrameRate;
                    config.bitrateKbps = mCodeRate;
                    config.noOperationTimeout = noOperationTimeout;
                    config.wsProxy = wsProxy;
                    config.playerMode = playerMode;
                    config.userType = userType;
                    // The nickname is the one sent in the request; the reply is not read for it.
                    config.nickname = mNickName;
                    // A literal text null from the server is treated as no room code.
                    if("null".equals(roomCode)) roomCode = "";
                    config.roomCode = roomCode;
                    // A non-empty value gets a leading #, so the fallback 000 becomes #000. An
                    // empty string from the server stays empty rather than becoming a lone #.
                    if(bgColor.isEmpty()){
                        bgColor = "";
                    }else {
                        bgColor = "#"+bgColor;
                    }
                    config.bgColor = bgColor;
                    // The web server host, port and protocol flag come from the configured server
                    // URL held by Base, not from anything in the reply.
                    HttpUrl url = getServerUrl().getUrl();
                    config.webServerIp = url.host();
                    config.webServerPort = url.port();
                    config.useSecurityProtocol = getServerUrl().useSecurityProtocol();
                    // Only the exact value 1 enables the gamepad; 0, 2 or a missing key all give
                    // false.
                    boolean bUseGamepad = true;
                    if(useGamepad != 1) bUseGamepad = false;
                    config.useGamepad = bUseGamepad;
                    config.appilId = appilId;
                    config.regionId = regionId;
                    config.touchOperateMode = touchOperateMode;
                    config.initWinSize = initWinSize;

                    if (mCallback != null) {
                        mCallback.onSuccess(config);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mCallback != null) {
                        mCallback.onFail(e.getMessage());
                    }
                }
            } else {
                if (mCallback != null) {
                    mCallback.onFail(result.getMessage());
                }
            }


        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + responseBody);
            if (mCallback != null) {
                mCallback.onFail(e.getLocalizedMessage());
            }

            e.printStackTrace();
        }
    }

    /**
     * Non-positive values are rejected with a warning and leave the previous rate in place;
     * setFrameRate follows the same rule.
     */
    public void setCodeRate(int codeRate){
        if(codeRate > 0){
            mCodeRate = codeRate;
        }else {
            Log.w(TAG,"coderate must positive");
        }
    }

    public void setFrameRate(int frameRate){
        if(frameRate > 0){
            mFrameRate = frameRate;
        }else {
            Log.w(TAG,"frame rate must positve");
        }
    }

    /**
     * Stored as given, with no range check; the value is sent as playerMode on the next request.
     */
    public void setPlayerMode(int playerMode){
        mPlayerMode = playerMode;
    }

    public void setUserType(int userType){
        mUserType = userType;
    }

    public void setRoomCode(String roomCode){
        mRoomCode = roomCode;
    }

    public void setTaskId(String taskId){
        mTaskId = taskId;
    }

    public void setNickName(String nickName){
        mNickName = nickName;
    }


    public void setRegionId(String regionId) {
        this.mRegionId = regionId;
    }

    public String getRegionId() {
        return mRegionId;
    }

    public void setTargetServerIp(String targetServerIp) {
        this.mTargetServerIp = targetServerIp;
    }

    public String getTargetServerIp() {
        return mTargetServerIp;
    }

    /**
     * Connection and session parameters for one streaming session. A new field has to be added to
     * toString, to both parcel methods at the same position, and to clone. Otherwise it is lost
     * when the object is parcelled or copied.
     */
    public static class Config implements Parcelable {

        public static String name = "rtcparams";

        public String taskId = "";
        public String appServer = "";
        public int appPort = 0;
        public String preferPubOutIp = "";
        /**
         * These defaults hold only for a Config built by hand; one built from a reply takes fps
         * and bitrate from the requesting instance.
         */
        public int bitrateKbps = 5000;
        public int fps = 30;
        public int noOperationTimeout = 0;
        public int wsProxy = 0;
        public boolean useSecurityProtocol = false;
        public String webServerIp = "";
        public int webServerPort = 0;
        public int wm = 0;
        public int playerMode = PLAYER_MODE_NORMAL;//PLAYER MODE | 0:普通 1:互动 2:互动-多人｜
        public int userType = USER_TYPE_PLAYER;//0:观察者 1:操作者
        public String nickname = "";
        public String roomCode = "";
        public String bgColor = "";
        public boolean useGamepad = false;
        public String appilId = "";
        public String touchOperateMode = TOUCH_OPERATE_MODE_MOUSE;
        public String regionId = "";
        public int initWinSize = 0;

        @Override
        public String toString() {
            return "Config{" +
                    "taskId='" + taskId + '\'' +
                    ", appServer='" + appServer + '\'' +
                    ", appPort=" + appPort +
                    ", preferPubOutIp='" + preferPubOutIp + '\'' +
                    ", bitrateKbps=" + bitrateKbps +
                    ", fps=" + fps +
                    ", noOperationTimeout=" + noOperationTimeout +
                    ", wsProxy=" + wsProxy +
                    ", useSecurityProtocol=" + useSecurityProtocol +
                    ", webServerIp='" + webServerIp + '\'' +
                    ", webServerPort=" + webServerPort +
                    ", wm=" + wm +
                    ", playerMode=" + playerMode +
                    ", userType=" + userType +
                    ", nickname='" + nickname + '\'' +
                    ", roomCode='" + roomCode + '\'' +
                    ", bgColor='" + bgColor + '\'' +
                    ", useGamepad=" + useGamepad +
                    ", appilId='" + appilId + '\'' +
                    ", touchOperateMode='" + touchOperateMode + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", initWinSize=" + initWinSize +
                    '}';
        }

        public Config() {
        }

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel in) {
                // Reads fields in exactly the order writeToParcel writes them, which is not the
                // declaration order: fps comes before bitrateKbps, and initWinSize before
                // touchOperateMode.
                Config p = new Config();
                p.taskId = in.readString();
                p.appServer = in.readString();
                p.appPort = in.readInt();
                p.fps = in.readInt();
                p.bitrateKbps = in.readInt();
                p.preferPubOutIp = in.readString();
                p.noOperationTimeout = in.readInt();
                p.wsProxy = in.readInt();
                // Booleans travel as ints, and any non-zero value is read as true.
                p.useSecurityProtocol = (in.readInt() != 0);
                p.webServerIp = in.readString();
                p.webServerPort = in.readInt();
                p.wm = in.readInt();
                p.playerMode = in.readInt();
                p.userType = in.readInt();
                p.nickname = in.readString();
                p.roomCode = in.readString();
                p.bgColor = in.readString();
                p.useGamepad = (in.readInt() != 0);
                p.appilId = in.readString();
                p.regionId = in.readString();
                p.initWinSize = in.readInt();
                p.touchOperateMode = in.readString();
                return p;
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.taskId);
            dest.writeString(this.appServer);
            dest.writeInt(this.appPort);
            dest.writeInt(this.fps);
            dest.writeInt(this.bitrateKbps);
            dest.writeString(this.preferPubOutIp);
            dest.writeInt(this.noOperationTimeout);
            dest.writeInt(this.wsProxy);
            dest.writeInt(this.useSecurityProtocol ? 1 : 0);
            dest.writeString(this.webServerIp);
            dest.writeInt(this.webServerPort);
            dest.writeInt(this.wm);
            dest.writeInt(this.playerMode);
            dest.writeInt(this.userType);
            dest.writeString(this.nickname);
            dest.writeString(this.roomCode);
            dest.writeString(this.bgColor);
            dest.writeInt(useGamepad ? 1:0);
            dest.writeString(appilId);
            dest.writeString(this.regionId);
            dest.writeInt(this.initWinSize);
            dest.writeString(this.touchOperateMode);
        }

        /**
         * Builds a new Config field by field rather than calling super.clone, so it needs no
         * Cloneable and throws no CloneNotSupportedException. String fields refer to the same
         * immutable String objects.
         */
        @Override
        public Config clone(){
            Config p = new Config();
            p.taskId = this.taskId;
            p.appServer = this.appServer;
            p.appPort = this.appPort;
            p.preferPubOutIp = this.preferPubOutIp;
            p.bitrateKbps = this.bitrateKbps;
            p.fps = this.fps;
            p.noOperationTimeout = this.noOperationTimeout;
            p.wsProxy = this.wsProxy;
            p.useSecurityProtocol = this.useSecurityProtocol;
            p.webServerIp = this.webServerIp;
            p.webServerPort = this.webServerPort;
            p.wm = this.wm;
            p.playerMode = this.playerMode;
            p.userType = this.userType;
            p.nickname = this.nickname;
            p.roomCode = this.roomCode;
            p.bgColor = this.bgColor;
            p.useGamepad = this.useGamepad;
            p.appilId = appilId;
            p.touchOperateMode = touchOperateMode;
            p.regionId = regionId;
            p.initWinSize = initWinSize;

            return p;
        }
    }
}
