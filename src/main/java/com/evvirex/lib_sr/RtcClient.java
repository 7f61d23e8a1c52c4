package com.evvirex.lib_sr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.evvirex.larkcore.LarkCoreClient;
import com.evvirex.larkcore.ProtoWrap;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.GetTask;
import com.evvirex.larkcore.request.ScheduleTaskManager;
import com.evvirex.lib_sr.input.AppNotification;
import com.evvirex.lib_sr.input.ClientInput;
import com.evvirex.larkcore.localization.Loader;
import com.evvirex.lib_sr.render.RtcEglRenderer;
import com.evvirex.lib_sr.render.RtcRender;
import com.evvirex.lib_sr.render.WMRender;
import com.evvirex.lib_sr.unit.EglUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSink;

/**
 * Owns one session's core client, peer connection, media-share clients and keep-alive machinery;
 * each instance has its own executor, receiver and timer.
 */
public class RtcClient {
    private static final String TAG = "RtcClient";
    /**
     * Fixed size passed as videoWidth and videoHeight in the peer connection parameters; the size
     * actually decoded is reported separately through onFrameResolutionChanged.
     */
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    /**
     * Interval for WebRTC stats events, enabled on ICE connect; because each report computes
     * deltas against the previous one, the per-interval figures in SampleRTCStats are per-second
     * values at this period.
     */
    private static final int STATUS_PERIOD_MS = 1000;


    /**
     * Player modes stored in the core config. Any mode other than PLAYER_MODE_NORMAL lets
     * dispatchController send, and only PLAYER_MODE_INTERACTIVE combined with USER_TYPE_OBSERVER
     * makes isObserver true.
     */
    public static final int PLAYER_MODE_NORMAL = 0;
    public static final int PLAYER_MODE_INTERACTIVE = 1;
    public static final int PLAYER_MODE_INTERACTIVE_MUTIPLAYER = 2;



    //User type in interactive mode
    public static final int USER_TYPE_OBSERVER = 0;
    public static final int USER_TYPE_PLAYER = 1;

    /**
     * Number of media-share peer connections built per session; each gets its list position as
     * connectionIndex, so with 1 the only valid index is 0.
     */
    public static final int MAX_MEDIA_SHARE_PEERCONNECTIONS = 1;

    /**
     * Values compared against touchOperateMode; isTouchScreenMode needs an exact, case-sensitive
     * match with the touchscreen constant, and anything else counts as mouse mode.
     */
    public static final String TOUCH_OPERATE_MODE_MOUSE = "mouse";
    public static final String TOUCH_OPERATE_MODE_TOUCHSCREEN = "touchScreen";


    //cursor types
    public static final int CURSOR_TYPE_ARROW = 0;
    public static final int CURSOR_TYPE_IBEAM = 1;
    public static final int CURSOR_TYPE_WAIT = 2;
    public static final int CURSOR_TYPE_CROSS = 3;
    public static final int CURSOR_TYPE_SIZENWSE = 4;
    public static final int CURSOR_TYPE_SIZENESW = 5;
    public static final int CURSOR_TYPE_SIZEWE = 6;
    public static final int CURSOR_TYPE_SIZENS = 7;
    public static final int CURSOR_TYPE_SIZEALL = 8;
    public static final int CURSOR_TYPE_NO = 9;
    public static final int CURSOR_TYPE_HAND = 10;
    public static final int CURSOR_TYPE_CUSTOM = 11;



    /**
     * Unanchored regex for a dotted-quad IPv4 address with each octet limited to 0–255: the
     * alternatives cover 250–255, 200–249, three-digit values starting with 0 or 1, then one or
     * two digits. Used with replaceAll, so every address inside an ICE candidate line is
     * rewritten, not only the first.
     */
    private static final String IPFILTER =
            "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\." +
                    "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\." +
                    "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\." +
                    "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";

    /**
     * Values matched in RTCStats member maps; a video entry is measured only when its mediaType
     * equals video and it carries bytesReceived, and RTT is read only from a candidate pair in the
     * succeeded state.
     */
    private static final String VALUE_MEDAI_TYPE_VIDEO = "video";
    private static final String VALUE_TYPE_CANDIDATE = "candidate-pair";
    private static final String VALUE_STATUS_SUCCESS = "succeeded";

    /**
     * Member keys following the W3C WebRTC statistics names; the counters they name are cumulative
     * since the connection began, which is why the stats handler keeps the previous values.
     */
    private static final String MEDIA_TYPE = "mediaType";
    private static final String BYTE_RECEIVED = "bytesReceived";
    private static final String PACKETS_LOST = "packetsLost";
    private static final String PACKETS_RECEIVED = "packetsReceived";
    private static final String STATE = "state";
    private static final String CURRENT_ROUND_TRIP_TIME = "currentRoundTripTime";
    private static final String FRAME_DECODED = "framesDecoded";


    /**
     * Session events delivered to the app. onDisconnect can come from an ICE disconnect, a closed
     * peer connection or a core close, and onError from both the core client and the peer
     * connection, so a session end may be reported more than once.
     */
    public interface RtcClientEvent {
        void onConnect();

        void onDisconnect();

        void onLoginSuccess(int uid);
        void onPlayerList(List<AppNotification.PlayerDesc> lst);

        void onPeerStatusReport(SampleRTCStats stats);

        /**
         * Raised from RenderEvents.onFirstFrameRendered, that is once the renderer has drawn its
         * first frame, not when ICE connects.
         */
        void onMediaReady();

        void onInfo(String info);

        void onError(String error);

        void onMouseState(AppNotification.AppMouseMode mode);

        void onAppResize(AppNotification.AppResize resize);

        void onAppRequestInput(boolean enable);

        void onAppRequestGamepadOutput();

        void onDataChannelOpen();

        void onDataChannelClose();

        void onDataChannelMessage(String msg);

        void onDataChannelMessage(byte[] data);

        /**
         * Forwarded from RenderEvents whenever the renderer sees a new decoded frame size or
         * rotation.
         */
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

        /**
         * Fired by checkoutNoOperationTimeout just before it queues close().
         */
        void onNoOpreationTimeout();
    }

    /**
     * Parcelable form of the session settings. The constructor taking it converts it once through
     * toCoreConfig, so later changes to this object do not reach a running client.
     */
    public static class Config implements Parcelable {
        public String taskId = "";
        public String appServer = "";
        public int appPort = 0;
        public String preferPubOutIp = "";//需要首选根据ip段查找到的ip,否则默认获取首选ice
        /**
         * Used as both the maximum and the start video bitrate of the peer connection, in kbps.
         */
        public int bitrateKbps = 5000;
        /**
         * Frame rate requested in the peer connection parameters.
         */
        public int fps = 30;
        public int noOperationTimeout = 0;//0：不以无操作进行超时断开，其他：如3600，3600 * 1000 毫秒无操作后断开
        public int wsProxy = 0;
        public boolean useSecurityProtocol = false;
        public String webServerIp = "";
        public int webServerPort = 0;

        /**
         * Only the value 1 turns WMRender on at construction; every other value turns it off.
         */
        public int wm = 0;

        /**
         * One of the PLAYER_MODE_* values; together with userType it decides observer status and
         * whether controller dispatch is allowed.
         */
        public int playerMode = PLAYER_MODE_NORMAL;
        public int userType = USER_TYPE_PLAYER;
        public String nickname = "";
        public String roomCode = "";
        public String bgColor = "";
        public boolean useGamepad = false;
        public String appilId = "";
        public String regionId = "";
        public int initWinSize = 0;
        public String touchOperateMode = TOUCH_OPERATE_MODE_MOUSE;

        /**
         * Static, so it is neither parcelled nor cloned with the instance fields.
         */
        public static String name = "rtcparams";

        /**
         * Copies all 22 instance fields one by one into the core library's config type; a field
         * added to this class needs a line here, in writeToParcel, in createFromParcel and in
         * clone, or it keeps its default on the other side.
         */
        public EnterAppliInfo.Config toCoreConfig() {
            EnterAppliInfo.Config config = new EnterAppliInfo.Config();
            config.appilId = this.appilId;
            config.regionId = this.regionId;
            config.initWinSize = this.initWinSize;
            config.appPort = this.appPort;
            config.appServer = this.appServer;
            config.bgColor = this.bgColor;
            config.bitrateKbps = this.bitrateKbps;
            config.fps = this.fps;
            config.nickname = this.nickname;
            config.noOperationTimeout = this.noOperationTimeout;
            config.playerMode = this.playerMode;
            config.preferPubOutIp = this.preferPubOutIp;
            config.roomCode = this.roomCode;
            config.taskId = this.taskId;
            config.touchOperateMode = this.touchOperateMode;
            config.useGamepad = this.useGamepad;
            config.userType = this.userType;
            config.useSecurityProtocol = this.useSecurityProtocol;
            config.webServerIp = this.webServerIp;
            config.webServerPort = this.webServerPort;
            config.wm = this.wm;
            config.wsProxy = this.wsProxy;
            return config;
        }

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
                    ", webServerIp='" + webServerIp + '\'' +
                    ", webServerPort=" + webServerPort +
                    ", wm=" + wm +
                    ", playerMode=" + playerMode +
                    ", userType=" + userType +
                    ", nickname='" + nickname + '\'' +
                    ", roomCode='" + roomCode + '\'' +
                    ", bgColor='" + bgColor + '\'' +
                    ", useGamepad='" + useGamepad + '\'' +
                    ", appilId='" + appilId + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", initWinSize='" + initWinSize + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes fields in a fixed order that createFromParcel must read back exactly; fps is
         * written before bitrateKbps, unlike the declaration order. Booleans travel as ints, 1 for
         * true and 0 for false, and reading treats any non-zero int as true.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(taskId);
            parcel.writeString(appServer);
            parcel.writeInt(appPort);
            parcel.writeInt(fps);
            parcel.writeInt(bitrateKbps);
            parcel.writeString(preferPubOutIp);
            parcel.writeInt(noOperationTimeout);
            parcel.writeInt(wsProxy);
            parcel.writeInt(useSecurityProtocol?1:0);
            parcel.writeString(webServerIp);
            parcel.writeInt(webServerPort);
            parcel.writeInt(wm);
            parcel.writeInt(playerMode);
            parcel.writeInt(userType);
            parcel.writeString(nickname);
            parcel.writeString(roomCode);
            parcel.writeString(bgColor);
            parcel.writeInt(useGamepad?1:0);
            parcel.writeString(appilId);
            parcel.writeString(regionId);
            parcel.writeInt(initWinSize);
            parcel.writeString(touchOperateMode);


        }

        /**
         * Rebuilds a Config by reading the same sequence writeToParcel wrote; any mismatch in
         * order or type shifts every later field, for example reading bitrateKbps first would swap
         * it with fps.
         */
        public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel parcel) {
                Config config = new Config();
                config.taskId = parcel.readString();
                config.appServer = parcel.readString();
                config.appPort = parcel.readInt();
                config.fps = parcel.readInt();
                config.bitrateKbps = parcel.readInt();
                config.preferPubOutIp = parcel.readString();
                config.noOperationTimeout = parcel.readInt();
                config.wsProxy = parcel.readInt();
                config.useSecurityProtocol = parcel.readInt() != 0;
                config.webServerIp = parcel.readString();
                config.webServerPort = parcel.readInt();
                config.wm = parcel.readInt();
                config.playerMode = parcel.readInt();
                config.userType = parcel.readInt();
                config.nickname = parcel.readString();
                config.roomCode = parcel.readString();
                config.bgColor = parcel.readString();
                config.useGamepad = (parcel.readInt()!= 0);
                config.appilId = parcel.readString();
                config.regionId = parcel.readString();
                config.initWinSize = parcel.readInt();
                config.touchOperateMode = parcel.readString();
                return config;
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        /**
         * Field-by-field copy into a new Config; String fields are shared, and since Strings are
         * immutable neither copy can change the other's values.
         */
        @Override
        public Config clone() {
            Config config = new Config();
            config.taskId = this.taskId;
            config.appServer = this.appServer;
            config.appPort = this.appPort;
            config.preferPubOutIp = this.preferPubOutIp;
            config.bitrateKbps = this.bitrateKbps;
            config.fps = this.fps;
            config.noOperationTimeout = this.noOperationTimeout;
            config.wsProxy = this.wsProxy;
            config.useSecurityProtocol = this.useSecurityProtocol;
            config.webServerIp = this.webServerIp;
            config.webServerPort = this.webServerPort;
            config.wm = this.wm;
            config.playerMode = this.playerMode;
            config.userType = this.userType;
            config.nickname = this.nickname;
            config.roomCode = this.roomCode;
            config.bgColor = this.bgColor;
            config.useGamepad = this.useGamepad;
            config.appilId = this.appilId;
            config.regionId = this.regionId;
            config.initWinSize = this.initWinSize;

            config.touchOperateMode = this.touchOperateMode;

            return config;
        }
    }

    /**
     * Signaling and session channel to the app server; created once per RtcClient, and connect,
     * close and release reach it through the executor.
     */
    private final LarkCoreClient mCommonClient;
    /**
     * Single worker thread that serializes connect, close, release, media toggles and every
     * data-channel send, so messages leave in the order they were queued.
     */
    private final ExecutorService mExecutor;
    private final AiVoiceRecoder.Callback mAiVoiceRecodeCallback;

    /**
     * May be null; every use in this class checks it before invoking.
     */
    private final RtcClientEvent mCallback;
    /**
     * Core-format settings the session actually reads: either the converted Parcelable Config or
     * the core config passed in directly.
     */
    private EnterAppliInfo.Config mConfig;
    private boolean isLockMouse = false;

    private RtcClient.TaskInfoEvent mTaskInfoEvent = null;

    private RtcClient.AiVoiceEvent mAiVoiceCallback = null;
    private RtcClient.CloudCursorEvent mCloudCursorCallback = null;
    private RtcClient.RtmpEvent mRtmpCallback = null;

    /**
     * Pause flag and the time it was set; while paused, the idle timeout counts from
     * mPauseTimestamp instead of from the last input.
     */
    private boolean mPause = false;
    private long mPauseTimestamp = 0;

    /**
     * Wall-clock millis of the last input or of the ICE connection; reset to 0 whenever the
     * session ends.
     */
    private long mOperationTimestamp = 0;
    /**
     * Idle limit in seconds; 0 turns the check in checkoutNoOperationTimeout off.
     */
    private int mNoOperationTimeout = 0;

    // for keep alive
    private final RTCReceiver mReceiver;
    /**
     * Guards startKeepAlive and stopKeepAlive so the receiver is registered and the alarm set once
     * per start, and unregistered only after registering, since Context.unregisterReceiver throws
     * for a receiver that is not registered.
     */
    private boolean mKeepAliveStarted = false;

    private final ProxyVideoSink mLocalProxyVideoSink = new ProxyVideoSink();

    /**
     * Created on the UI thread by createPeerConnection; null until the core first allows
     * streaming, so every user checks it.
     */
    private PeerConnectionClient mPeerConnectionClient = null;

    private PeerConnectionMediaShareClient.PeerConnectionEvents mMediaShareCallback;
    /**
     * Looked up by position in the core callbacks for media-share SDP and ICE, and handed to
     * callers through GetMediaSharePeerConnection and GetMediaSharePeerConnections.
     */
    private List<PeerConnectionMediaShareClient> mPeerConnectionMediaShareClients =
            new ArrayList<PeerConnectionMediaShareClient>();

    private final Activity mActivity;
    private VideoSink mRender = null;

    /**
     * True only between ICE connect and the next disconnect, error or close; gates keep-alive
     * sending and the idle check, and decides whether peer-connection disconnects and errors are
     * reported.
     */
    private boolean isConnected = false;

    /**
     * Totals from the previous stats report, used to turn WebRTC's cumulative counters into
     * per-interval deltas; they start at 0, so the first report's deltas equal the totals so far.
     */
    private long lastBytesReceived = 0;
    private long lastFrameDecoded = 0;
    private long lastPackageReceived = 0;
    private int lastPackageLost = 0;
    /**
     * User id from login; 0 means not logged in, and updateUser then ignores player lists.
     */
    private int mUid = 0;
    /**
     * This user's entry from the latest player list; hasControlRight reads its controller flag for
     * observers.
     */
    private AppNotification.PlayerDesc mPlayerDesc = null;

    /**
     * Runs the keep-alive lambda periodically, with a period of five units of
     * ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS.
     */
    private final ScheduleTaskManager mKeepAliveTimer = new ScheduleTaskManager(ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS * 5);

    /**
     * Set from DATACHANNEL_STATE notifications sent by the app, not from the WebRTC data channel
     * state; sendToAppDataChannel refuses unforced sends while it is false.
     */
    private boolean mIsDataChannelOpen = false;

    private static final List<PeerConnection.IceServer> ICE_SERVERS =
            new ArrayList<>(Arrays.asList(
                    PeerConnection.IceServer.builder("stun:stun.example:3478").createIceServer()));

    /**
     * ICE servers for the main and media-share connections, filled from the configuration
     * delivered with onAllowStreaming; stays empty when that configuration has none.
     */
    private List<PeerConnection.IceServer> iceServers =
            new ArrayList<>();
    /**
     * Latest server-side statistics notification, merged into each client stats report; null until
     * the first kServerStatics message is parsed.
     */
    private AppNotification.ServerStatics currentServerStatics = null;

    /**
     * Microphone recorder for AI voice input; its callbacks stream start and slice messages over
     * the data channel.
     */
    private AiVoiceRecoder mAiVoiceRecoder;




    /**
     * Builds a new PeerConnectionClient and its factory with fixed 1280x720 H264 High
     * hardware-codec video, Opus audio and the configured fps and bitrate, then recreates the
     * media-share clients. It runs only from startPeerConnection on the UI thread, after that
     * method has checked that mActivity is non-null.
     */
    private void createPeerConnection() {
        // With an activity but no render sink there is nowhere to draw video, so nothing is built
        // and mPeerConnectionClient is left as it was, null on first use, which makes
        // startPeerConnection skip the offer.
        if (null == mRender && null != mActivity) {
            Log.w(TAG, "start peerconnection with out a render");
            return;
        }

        PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
        final EglBase rootEglBase = EglUtils.getRootEglBase();
        // data channel settings follow the WebRTC defaults
        DataChannel.Init init = new DataChannel.Init();
        PeerConnectionClient.DataChannelParameters dataChannelParameters = new PeerConnectionClient.DataChannelParameters(
                init.ordered, init.maxRetransmitTimeMs, init.maxRetransmits, init.protocol, init.negotiated, init.id);
        // Both the maximum and the start video bitrate take mConfig.bitrateKbps, 5000 kbps with
        // Config defaults, and the frame rate takes mConfig.fps.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(true,
                /*loopback=*/false, /*tracing=*/false,
                /*videoWidth=*/WIDTH,
                /*videoHeight=*/HEIGHT,
                /*videoFps=*/mConfig.fps,
                /*videoMaxBitrate=*/mConfig.bitrateKbps,
                /*videoStartBitrate=*/mConfig.bitrateKbps,
                /*videoCodec=*/"H264 High",
                /*videoHwCodecEnabled=*/true,
                /*videoFlexfecEnabled=*/false,
                /*audioStartBitrate=*/128,
                /*audioCodec=*/"opus",
                /*noAudioProcessing=*/true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                dataChannelParameters);

        // The callback object routes local SDP and ICE to the core client and brings stats reports
        // and data-channel messages back into this class.
        mPeerConnectionClient =
                new PeerConnectionClient(mActivity.getApplicationContext(), rootEglBase, peerConnectionParameters, new PeerConnnectionCallback());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        mPeerConnectionClient.createPeerConnectionFactory(options);
        // A client's position in the list is the connectionIndex used by media-share signaling.
        // Each connection starts a new list, with the ICE servers known by then.
        mPeerConnectionMediaShareClients.clear();
        // With MAX_MEDIA_SHARE_PEERCONNECTIONS at 1 this adds a single client at index 0, given
        // the iceServers list as it stands at this moment.
        for (int i = 0; i < RtcClient.MAX_MEDIA_SHARE_PEERCONNECTIONS; i++) {
            Context applicationContext = mActivity.getApplicationContext();
            mPeerConnectionMediaShareClients.add(new PeerConnectionMediaShareClient(
                    i, applicationContext, rootEglBase, mMediaShareCallback));
            mPeerConnectionMediaShareClients.get(i).setIceServers(iceServers);
        }


    }


    /**
     * Builds a client from the Parcelable Config: sets up the media-share callback, converts the
     * config, creates the core client and executor, and initializes the renderer on the UI thread.
     * No network activity starts until connect() is called.
     */
    public RtcClient(Config config, VideoSink render, RtcClient.RtcClientEvent callback, final Activity activity) {
        // Media-share connections only need their local SDP and ICE candidates forwarded to the
        // core client with the media-share flag and their connectionIndex; their state, stats and
        // error events are accepted and ignored.
        this.mMediaShareCallback = new PeerConnectionMediaShareClient.PeerConnectionEvents() {
            @Override
            public void onLocalDescription(SessionDescription sdp, int connectionIndex) {
                if (mCommonClient == null) {
                    Log.w(TAG, "receive sdp but common client empty");
                    return;
                }
                Log.d(TAG, "media send sdp type " + sdp.type.canonicalForm());
                Log.d(TAG, "media send sdp des " + sdp.description);

                try {
                    // Exceptions from sending are logged and swallowed, so a failure does not
                    // propagate out of the WebRTC callback.
                    mCommonClient.sendSdp(true, sdp.type.canonicalForm(), sdp.description, connectionIndex);
                } catch (Exception e) {
                    Log.d(TAG, "media share send sdp exception " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onIceCandidate(IceCandidate candidate, int connectionIndex) {
                if (mCommonClient == null) {
                    Log.w(TAG, "receive sdp but common client empty");
                    return;
                }
                Log.d(TAG, "onIceCandidate " + candidate.toString());
                mCommonClient.sendIceCandidate(true, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp, "", connectionIndex);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates, int connectionIndex) {

            }

            @Override
            public void onIceConnected(int connectionIndex) {

            }

            @Override
            public void onIceDisconnected(int connectionIndex) {

            }

            @Override
            public void onConnected(int connectionIndex) {

            }

            @Override
            public void onDisconnected(int connectionIndex) {

            }

            @Override
            public void onPeerConnectionClosed(int connectionIndex) {

            }

            @Override
            public void onPeerConnectionStatsReady(StatsReport[] reports, int connectionIndex) {

            }

            @Override
            public void onPeerConnectionError(String description, int connectionIndex) {

            }
        };

        Log.d(TAG, "init rtc client " + config.taskId + ";appServer " + config.appServer + ";port " + config.appPort + ";player mode " + config.playerMode + ";user type " + config.userType);

        // Converted once here; later edits to the caller's Config do not affect this client.
        mConfig = config.toCoreConfig();
        mCallback = callback;
        mActivity = activity;
        mRender = render;


        mCommonClient = new LarkCoreClient(new CoreCallback());
        mExecutor = Executors.newSingleThreadExecutor();
        // Read from the Parcelable config directly, in seconds; the converted config holds the
        // same value.
        mNoOperationTimeout = config.noOperationTimeout;
        // Receiver registered by startKeepAlive for the repeating keep-alive alarm broadcast.
        mReceiver = new RTCReceiver(this);
        // Each recorder start and audio slice becomes a data-channel message queued on the
        // executor, so slices keep the order in which they were recorded.
        this.mAiVoiceRecodeCallback = new AiVoiceRecoder.Callback() {
            @Override
            public void onStart(int voiceId) {
                sendToDataChannel(new ClientInput.AiVoiceStreamStart(voiceId).toByteArray());
            }

            @Override
            public void onData(int voiceId, int slice, byte[] data) {
                sendToDataChannel(new ClientInput.AiVoiceStreamSlice(voiceId,slice,data).toByteArray());
            }
        };
        mAiVoiceRecoder = new AiVoiceRecoder(mAiVoiceRecodeCallback);
        // Set through a static call on WMRender rather than on this client's render sink.
        WMRender.SetRenderWM(config.wm == 1);
        // Refreshes the localized message table used for info strings such as the login-success
        // text.
        Loader.update(activity);
        // Must run after mRender and mCallback are assigned, because the posted UI task reads
        // both.
        initRender();
    }

    /**
     * Same setup as the other constructor, but the core config is kept as given rather than
     * converted, so the caller's object is shared and changes made to it before the connect task
     * runs are seen by connect().
     */
    public RtcClient(EnterAppliInfo.Config config, VideoSink render, RtcClient.RtcClientEvent callback, final Activity activity) {
        this.mMediaShareCallback = new PeerConnectionMediaShareClient.PeerConnectionEvents() {
            @Override
            public void onLocalDescription(SessionDescription sdp, int connectionIndex) {
                if (mCommonClient == null) {
                    Log.w(TAG, "receive sdp but common client empty");
                    return;
                }
                Log.d(TAG, "media send sdp type " + sdp.type.canonicalForm());
                Log.d(TAG, "media send sdp des " + sdp.description);

                try {
                    mCommonClient.sendSdp(true, sdp.type.canonicalForm(), sdp.description, connectionIndex);
                } catch (Exception e) {
                    Log.d(TAG, "media share send sdp exception " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onIceCandidate(IceCandidate candidate, int connectionIndex) {
                if (mCommonClient == null) {
                    Log.w(TAG, "receive sdp but common client empty");
                    return;
                }
                Log.d(TAG, "onIceCandidate " + candidate.toString());
                mCommonClient.sendIceCandidate(true, candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp, "", connectionIndex);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates, int connectionIndex) {

            }

            @Override
            public void onIceConnected(int connectionIndex) {

            }

            @Override
            public void onIceDisconnected(int connectionIndex) {

            }

            @Override
            public void onConnected(int connectionIndex) {

            }

            @Override
            public void onDisconnected(int connectionIndex) {

            }

            @Override
            public void onPeerConnectionClosed(int connectionIndex) {

            }

            @Override
            public void onPeerConnectionStatsReady(StatsReport[] reports, int connectionIndex) {

            }

            @Override
            public void onPeerConnectionError(String description, int connectionIndex) {

            }
        };

        Log.d(TAG, "init rtc client " + config.taskId + ";appServer " + config.appServer + ";port " + config.appPort + ";player mode " + config.playerMode + ";user type " + config.userType);

        mConfig = config;
        mCallback = callback;
        mActivity = activity;
        mRender = render;


        mCommonClient = new LarkCoreClient(new CoreCallback());
        mExecutor = Executors.newSingleThreadExecutor();
        mNoOperationTimeout = config.noOperationTimeout;
        mReceiver = new RTCReceiver(this);
        this.mAiVoiceRecodeCallback = new AiVoiceRecoder.Callback() {
            @Override
            public void onStart(int voiceId) {
                sendToDataChannel(new ClientInput.AiVoiceStreamStart(voiceId).toByteArray());
            }

            @Override
            public void onData(int voiceId, int slice, byte[] data) {
                sendToDataChannel(new ClientInput.AiVoiceStreamSlice(voiceId,slice,data).toByteArray());
            }
        };
        mAiVoiceRecoder = new AiVoiceRecoder(mAiVoiceRecodeCallback);
        WMRender.SetRenderWM(config.wm  == 1);
        Loader.update(activity);
        initRender();
    }

    /**
     * Handles events of the main peer connection: forwards local SDP and ICE to the core client,
     * tracks connection state, turns stats reports into client statistics, and decodes
     * data-channel notifications.
     */
    public class PeerConnnectionCallback implements PeerConnectionClient.PeerConnectionEvents {
        private PeerConnnectionCallback() {
        }

        /**
         * Main-connection candidates use the core client's three-argument form, without the
         * media-share flag or index.
         */
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (mCommonClient == null) {
                Log.w(TAG, "receive sdp but common client empty");
                return;
            }
            mCommonClient.sendIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {

        }

        /**
         * Enables one stats event per STATUS_PERIOD_MS, marks the session connected, starts
         * keep-alive and begins the idle clock at connection time, so the timeout counts from here
         * even if no input is ever sent.
         */
        @Override
        public void onIceConnected() {
            Log.d(TAG, "onIceConnected");
            if (null != mPeerConnectionClient) {
                mPeerConnectionClient.enableStatsEvents(true, STATUS_PERIOD_MS);
            }

            if (null != mCallback) {
                mCallback.onConnect();
            }

            isConnected = true;
            startKeepAlive();
            mOperationTimestamp = System.currentTimeMillis();
        }

        /**
         * Reports onDisconnect only if the session was connected, so a disconnect before
         * connecting or a repeated one is not reported; then stops stats and keep-alive and clears
         * the idle clock.
         */
        @Override
        public void onIceDisconnected() {
            Log.d(TAG, "onIceDisconnected");
            if (null != mPeerConnectionClient) {
                mPeerConnectionClient.enableStatsEvents(false, STATUS_PERIOD_MS);
            }
            if (null != mCallback && isConnected) {
                mCallback.onDisconnect();
            }
            isConnected = false;
            stopKeepAlive();
            mOperationTimestamp = 0;
        }

        @Override
        public void onLocalDescription(SessionDescription sdp) {
            if (mCommonClient == null) {
                Log.w(TAG, "receive sdp but common client empty");
                return;
            }
            Log.d(TAG, "send sdp type " + sdp.type.canonicalForm());
            Log.d(TAG, "send sdp des " + sdp.description);
            mCommonClient.sendSdp(sdp.type.canonicalForm(), sdp.description);
        }

        /**
         * Reports onDisconnect only while connected and leaves isConnected, keep-alive and the
         * idle clock for the other end-of-session paths to clear.
         */
        @Override
        public void onPeerConnectionClosed() {
            Log.d(TAG, "onPeerConnectionClosed");
            if (null != mCallback && isConnected) {
                mCallback.onDisconnect();
            }
        }

        /**
         * Errors reach the app only when the session was connected, but the connected state,
         * keep-alive and idle clock are cleared in every case.
         */
        @Override
        public void onPeerConnectionError(String desc) {
            Log.d(TAG, "onPeerConnectionError " + desc);
            if (null != mCallback && isConnected) {
                mCallback.onError(desc);
            }

            isConnected = false;
            stopKeepAlive();
            mOperationTimestamp = 0;
        }

        /**
         * Builds SampleRTCStats from one report: bitrate, decoded frames and loss come from the
         * video entry that has bytesReceived, RTT from the succeeded candidate pair. The client
         * figures are sent to the server as ClientStatics, the last server statistics are merged
         * in, and the result goes to onPeerStatusReport.
         */
        @Override
        public void onPeerConnectionStatsReady(RTCStatsReport stats) {
            SampleRTCStats sampleRTCStats = new SampleRTCStats();
            for (RTCStats rtcStats : stats.getStatsMap().values()) {
                Map<String, Object> statsValue = rtcStats.getMembers();
                // Only entries whose mediaType is video are measured; audio and other entries
                // leave the video fields at their default of 0.
                if (VALUE_MEDAI_TYPE_VIDEO.equals(statsValue.get(MEDIA_TYPE))) {
                    if (statsValue.get(BYTE_RECEIVED) != null) {
                        long nowBytesReceived = ((BigInteger) statsValue.get(BYTE_RECEIVED)).longValue();
                        // Megabits received since the previous report; at a 1000 ms period a delta
                        // of 262144 bytes gives 262144 × 8 / 1024 / 1024 = 2.0.
                        double bytesPerSec = (double) (nowBytesReceived - lastBytesReceived) * 8 / 1024 / 1024;
                        lastBytesReceived = nowBytesReceived;

                        // Frames decoded since the previous report, so totals of 600 then 630 give
                        // 30.
                        long nFrameDecoded = (long) statsValue.get(FRAME_DECODED);
                        long nPreFrames = nFrameDecoded - lastFrameDecoded;
                        lastFrameDecoded = nFrameDecoded;

                        double totalDecodeTime = (double) statsValue.get("totalDecodeTime");
                        double decodeDelay = 0;
                        // A running average over all frames since the start, not per interval, and
                        // only logged; the zero checks keep it at 0 before any frame is decoded.
                        // For example 3.0 total over 600 frames gives 0.005.
                        if (totalDecodeTime != 0 && nFrameDecoded != 0) {
                            decodeDelay = totalDecodeTime / nFrameDecoded;
                        }

                        Log.d("PeerStats", "decodeDelay " + decodeDelay + " totalDecodeTime " + totalDecodeTime + " " + nFrameDecoded);

                        long packetsReceived = (long) statsValue.get(PACKETS_RECEIVED);
                        int packetsLost = (int) statsValue.get(PACKETS_LOST);
                        long nPreReceive = packetsReceived - lastPackageReceived;
                        int nPreLost = packetsLost - lastPackageLost;
                        // Loss ratio over the interval is lost / (received + lost): 990 newly
                        // received and 10 newly lost give 10 / 1000 = 0.01. With no new packets
                        // the sum is 0 and the ratio stays 0.
                        long packetSum = nPreReceive + nPreLost;
                        double probPreSec = 0;

                        if (packetSum != 0) {
                            probPreSec = ((double) nPreLost) / packetSum;
                        }

                        // Saved only when the video entry is present, so deltas always reach back
                        // to the last report that had one.
                        lastPackageReceived = packetsReceived;
                        lastPackageLost = packetsLost;

                        sampleRTCStats.bytesPerSec = bytesPerSec;
                        sampleRTCStats.frameDeocdedPreSec = nPreFrames;
                        sampleRTCStats.packageLostRatePerSec = probPreSec;
                    }
                }

                // RTT comes from a candidate pair in the succeeded state; if several succeeded
                // pairs appear, the last one visited wins, and with none the value stays 0.
                if (VALUE_TYPE_CANDIDATE.equals(rtcStats.getType()) && VALUE_STATUS_SUCCESS.equals(statsValue.get(STATE))) {
                    sampleRTCStats.rtt = (double) statsValue.get(CURRENT_ROUND_TRIP_TIME);
                }
            }

            // The last two ClientStatics arguments are always 0 here, and the measured values are
            // narrowed to float.
            ClientInput.ClientStatics cs = new ClientInput.ClientStatics(
                    (float) sampleRTCStats.bytesPerSec,
                    (float) sampleRTCStats.rtt,
                    (float) sampleRTCStats.packageLostRatePerSec, 0, 0);
            byte[] bytes = cs.toByteArray();
            Log.d(TAG, "client stats " + cs + " " + bytes.length);
            // Queued like any other data-channel message, so one report goes to the server per
            // stats interval.
            sendToDataChannel(bytes);

            // Server figures are whatever the last kServerStatics notification held; they are not
            // cleared between reports, so the same values repeat until a new notification arrives.
            if (currentServerStatics != null) {
                sampleRTCStats.serverCaptureDelay = currentServerStatics.getCaptureDelay();
                sampleRTCStats.serverCaptureFramerate = currentServerStatics.getCaptureFramerate();
                sampleRTCStats.serverEncoderDelay = currentServerStatics.getEncoderDelay();
                sampleRTCStats.serverEncoderFramerate = currentServerStatics.getEncoderFramerate();
                sampleRTCStats.serverRenderDelay = currentServerStatics.getRenderDelay();
                sampleRTCStats.serverRenderFramerate = currentServerStatics.getRenderFramerate();
            }

            if (mCallback != null) {
                mCallback.onPeerStatusReport(sampleRTCStats);
            }
        }

        /**
         * Decodes each incoming data-channel message by its notification type and routes it to the
         * matching listener; when an optional listener is not set, its messages are parsed and
         * then dropped.
         */
        @Override
        public void onDataChannelMessage(byte[] data) {
            Log.d(TAG, "onDataChannelMessage");
            try {
                AppNotification.NotificationType type = AppNotification.getNotificationTypeFromByteArrary(data);
                Log.d(TAG, "onDataChannelMessage " + type + " " + data.length);
                switch (type) {
                    case APP_RESIZE:
                        AppNotification.AppResize resize = AppNotification.parseAppResize(data);
                        Log.d(TAG, "AppNotification " + resize);
                        if (resize != null) {
                            if (mCallback != null) {
                                mCallback.onAppResize(resize);
                            }
                        }
                        break;
                    case MOUSE_MODE:

                        AppNotification.AppMouseMode mouseMode = AppNotification.parseAppMouseMode(data);
                        if (mouseMode == null) {
                            break;
                        }

                        if (mCallback != null) {
                            mCallback.onMouseState(mouseMode);
                        }
                        break;
                    case UPDATE_PLAYERS:
                        List<AppNotification.PlayerDesc> descs = AppNotification.parsePlayerList(data);
                        // Records this user's entry from the new list, so hasControlRight reflects
                        // the latest controller assignment.
                        updateUser(descs);
                        if (null != descs) {
                            if (mCallback != null) {
                                mCallback.onPlayerList(descs);
                            }
                        }
                        break;
                    case APP_REQUEST_INPUT:
                        Log.d(TAG, "app request input.");
                        AppNotification.AppRequestInput requestInput = AppNotification.parseAppRequestInput(data);
                        if (requestInput == null) {
                            break;
                        }

                        if (mCallback != null) {
                            mCallback.onAppRequestInput(requestInput.getInputMethodEnable());
                        }
                        break;
                    case GAMEPAD_OUTPUT:
                        Log.d(TAG, "app gamepad output.");
                        if (mCallback != null) {
                            mCallback.onAppRequestGamepadOutput();
                        }
                        break;
                    case DATACHANNEL_STATE:

                        Log.d(TAG, "app data channelstate");
                        AppNotification.AppDataChannelState state = AppNotification.parseAppDataChannelState(data);
                        if (state == null) {
                            break;
                        }

                        // mIsDataChannelOpen is only updated when mCallback is set, so without a
                        // callback the flag keeps its previous value.
                        if (mCallback != null) {
                            if (state.isOpen()) {
                                mIsDataChannelOpen = true;
                                mCallback.onDataChannelOpen();
                            } else {
                                mIsDataChannelOpen = false;
                                mCallback.onDataChannelClose();
                            }
                        }
                        break;
                    case APP_DATA_CHANNEL_MESSAGE:
                        Log.d(TAG, "app datachannel message");
                        AppNotification.AppDataChannelMessage dataChannelMessage = AppNotification.parseAppDataChannelMessage(data);
                        if (dataChannelMessage == null) {
                            break;
                        }

                        if (mCallback != null) {
                            // Binary payloads pass through as bytes; text payloads are decoded as
                            // UTF-8, matching how sendToAppDataChannel(String) encodes outgoing
                            // text.
                            if (dataChannelMessage.isBinaryMsg()) {
                                mCallback.onDataChannelMessage(dataChannelMessage.getData());
                            } else {
                                String msg = new String(dataChannelMessage.getData(), StandardCharsets.UTF_8);
                                mCallback.onDataChannelMessage(msg);
                            }
                        }
                        break;
                    // Only stored here; it is merged into the next stats report rather than
                    // forwarded at once.
                    case kServerStatics:
                        currentServerStatics = AppNotification.ServerStatics.parse(data);
                        Log.d(TAG, "onDataChannelMessage kServerStatics");


                        break;
                    // The cursor style's type code, hotspot, size and custom image string are
                    // passed unchanged to the cursor listener.
                    case kCursorStyle:
                        AppNotification. SyncCursorStyle cursorStyle = AppNotification.SyncCursorStyle.parse(data);
                        if (cursorStyle != null && null != mCloudCursorCallback) {
                            mCloudCursorCallback.onCursorStyle(cursorStyle.getType(),cursorStyle.getHot_x(),cursorStyle.getHot_y(),cursorStyle.getWidth(),cursorStyle.getHeight(),cursorStyle.getCustom_base64());
                        }
                        break;
                    case kNotifyFeatures:
                        AppNotification.NotifyFeatures feature = AppNotification.NotifyFeatures.parse(data);
                        if (feature != null) {
                            Log.d(TAG, "server features " + feature.toString());
                        }
                        break;
                    case kAiVoiceResult:
                        AppNotification.AiVoiceResult voiceTextResult = AppNotification.AiVoiceResult.parse(data);
                        if (voiceTextResult != null && mAiVoiceCallback != null) {
                            mAiVoiceCallback.onAiVoiceResult(voiceTextResult.getVoice_id(), voiceTextResult.getText());
                        }
                        break;
                    case kAiVoiceRealtimeParseresult:
                        AppNotification.AiVoiceRealTimeParseResult voiceRealTimeTextResult = AppNotification.AiVoiceRealTimeParseResult.parse(data);
                        if (voiceRealTimeTextResult != null && mAiVoiceCallback != null) {
                            mAiVoiceCallback.onAiVoiceRealTimeParseResult(voiceRealTimeTextResult.getVoice_id(), voiceRealTimeTextResult.getText());
                        }
                        break;
                    case kAiVoiceServiceStatus:
                        AppNotification.AiVoiceServiceStatus serviceStatus = AppNotification.AiVoiceServiceStatus.parse(data);
                        if (serviceStatus != null && mAiVoiceCallback != null) {
                            mAiVoiceCallback.onAiVoiceServerStatus(serviceStatus.isSuccess(), serviceStatus.getReason());
                        }
                        break;
                    case kAiVoiceErr:
                        AppNotification.AivoiceError aivoiceError = AppNotification.AivoiceError.parse(data);
                        if (aivoiceError != null && mAiVoiceCallback != null) {
                            mAiVoiceCallback.onAiVoiceError(aivoiceError.getVoice_id(), aivoiceError.getText());
                        }
                        break;
                    case kRtmpState:
                        AppNotification.Rtmp_State rtmpState = AppNotification.Rtmp_State.parse(data);
                        if (rtmpState != null && mRtmpCallback != null) {
                            mRtmpCallback.onRtmpState(rtmpState.getState(), rtmpState.getDesc());
                        }
                        break;
                    case kRtmpError:
                        AppNotification.Rtmp_Error rtmpError = AppNotification.Rtmp_Error.parse(data);
                        if (rtmpError != null && mRtmpCallback != null) {
                            mRtmpCallback.onRtmpError(rtmpError.getError(), rtmpError.getDesc());
                        }
                        break;
                    default:
                        Log.d(TAG, "unknown msg type.");
                }
            } catch (Exception e) {
                // Any parse failure or listener exception is logged and swallowed, so one
                // malformed message does not stop later ones from being handled.
                Log.w(TAG, "parse data channel failed." + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }


    }


    /**
     * Handles events from the core client: session open and close, login, task sync, permission to
     * stream, and remote SDP and ICE for both the main and the media-share connections.
     */
    public class CoreCallback implements LarkCoreClient.LarkCoreClientEvents {
        private CoreCallback() {
        }

        /**
         * Always reports onDisconnect, even if ICE never connected, then clears the connected
         * state, keep-alive and idle clock.
         */
        @Override
        public void onClose() {
            Log.d(TAG, "on close");
            if (null != mCallback) {
                mCallback.onDisconnect();
            }
            isConnected = false;
            stopKeepAlive();

            mOperationTimestamp = 0;
        }

        /**
         * Only the signaling connection is up at this point; media starts later with
         * onAllowStreaming.
         */
        @Override
        public void onConnected() {
            Log.d(TAG, "on conneced");
            if (null != mCallback) {
                mCallback.onInfo("连接服务器成功");
            }
        }

        @Override
        public void onError(String desc) {
            Log.d(TAG, "CoreCallback on error " + desc);
            if (null != mCallback) {
                mCallback.onError(desc);
            }
            isConnected = false;
            stopKeepAlive();
            mOperationTimestamp = 0;
        }

        /**
         * Adds a remote ICE candidate to the main connection or to the media-share connection at
         * connectionIndex. When preferPubOutIp is set, a rewritten copy is added first and the
         * original after it, so the connection holds both.
         */
        @Override
        public void onWebRtcIcecandidate(boolean isMediaShare, String sdpMid, int sdpMLineIndex, String sdp, int connectionIndex) {
            Log.d(TAG, "on ice candidate " + isMediaShare + " " + sdp);
            Log.d(TAG, "on ice candidate " + sdpMid + " " + sdpMLineIndex + " " + connectionIndex);
            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);

            // extra candidate with every IPv4 address replaced by the preferred public address
            IceCandidate preferredIpCandidate = null;
            if (!mConfig.preferPubOutIp.isEmpty()) {
                // replaceAll treats preferPubOutIp as a replacement string in which $ and
                // backslash are special; a plain dotted-quad address contains neither.
                String sdpWithPreferredIp = sdp.replaceAll(IPFILTER, mConfig.preferPubOutIp);
                preferredIpCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdpWithPreferredIp);
                Log.d(TAG, "on preferPubOutIp1:"+ sdpWithPreferredIp);
            }

            // Main-connection candidates that arrive before startPeerConnection has built the
            // client are dropped; onWebRtcOfferAnswer handles descriptions the same way.
            if (isMediaShare) {
                PeerConnectionMediaShareClient mediaShareClient = mPeerConnectionMediaShareClients.get(connectionIndex);
                if (mediaShareClient != null) {
                    if (preferredIpCandidate != null) {
                        mediaShareClient.addRemoteIceCandidate(preferredIpCandidate);
                    }
                    mediaShareClient.addRemoteIceCandidate(candidate);
                }
            } else if (mPeerConnectionClient != null) {
                if (preferredIpCandidate != null) {
                    mPeerConnectionClient.addRemoteIceCandidate(preferredIpCandidate);
                }
                mPeerConnectionClient.addRemoteIceCandidate(candidate);
            }
        }

        @Override
        public void onWebRtcOfferAnswer(boolean isMediaShare, String type, String sdp, int connectionIndex) {
            Log.d(TAG, "on remote sdp " + isMediaShare);
            // type is a canonical SDP type such as offer or answer, and fromCanonicalForm maps it
            // to the enum.
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
            if (isMediaShare) {
                PeerConnectionMediaShareClient mediaShareClient = mPeerConnectionMediaShareClients.get(connectionIndex);
                if (mediaShareClient != null) {
                    mediaShareClient.setRemoteDescription(sessionDescription);
                }
            } else if (mPeerConnectionClient != null) {
                mPeerConnectionClient.setRemoteDescription(sessionDescription);
            }
        }

        /**
         * Starts the peer connection with whatever ICE servers iceServers already holds, then
         * reports login success with a localized message.
         */
        @Override
        public void onAllowStreaming() {
            Log.d(TAG, "on allowstreaming");
            startPeerConnection();
            if (null != mCallback) {
                mCallback.onInfo(Loader.getMessage().getVrclientLoginsuccess());
            }
        }

        /**
         * Appends the delivered ICE servers before starting, so the peer connection created
         * afterwards on the UI thread uses them; existing media-share clients are updated too, and
         * createPeerConnection then replaces them with new ones given the same list.
         */
        @Override
        public void onAllowStreaming(ProtoWrap.RTCConfiguration configuration) {
            Log.d(TAG, "on allowstreaming " + configuration);
            if (configuration.hasConfig) {
                Log.d(TAG, "find ice config ");
                for (ProtoWrap.IceServer server : configuration.servers) {
                    PeerConnection.IceServer iceServer = PeerConnection.IceServer.builder(server.uri).setUsername(server.username).
                            setPassword(server.password).createIceServer();
                    iceServers.add(iceServer);
                }

                for (PeerConnectionMediaShareClient client : mPeerConnectionMediaShareClients) {
                    client.setIceServers(iceServers);
                }
            }

            startPeerConnection();

            if (null != mCallback) {
                mCallback.onInfo(Loader.getMessage().getVrclientLoginsuccess());
            }
        }

        @Override
        public void onAllowVrStreaming(int joystickCount) {

        }

        /**
         * Stores the uid that updateUser matches against player lists; a player list that arrives
         * before this is ignored for this user.
         */
        @Override
        public void onLoginSuccess(int uid) {
            Log.d(TAG, "on login success " + uid);
            mUid = uid;
            if (null != mCallback) {
                mCallback.onLoginSuccess(uid);
            }
        }

        /**
         * Tells the app the cloud application is being prepared and notifies the task listener if
         * one is set.
         */
        @Override
        public void onSyncTask() {
            Log.d(TAG, "on sync task");
            if (null != mCallback) {
                mCallback.onInfo("正在准备云端应用，请耐心等待一分钟");
            }

            if (mTaskInfoEvent != null) {
                mTaskInfoEvent.onSync();
            }
        }

        @Override
        public void onTaskSuccess(GetTask.TaskInfo taskInfo) {
            if (mTaskInfoEvent != null) {
                mTaskInfoEvent.onTaskSuccess(taskInfo);
            }
        }

        /**
         * Reported to the app as an error; the session state is not changed here.
         */
        @Override
        public void onAppClose() {
            Log.d(TAG, "on app close");

            if (null != mCallback) {
                mCallback.onError("云端应用关闭.请重新进入");
            }
        }

        @Override
        public void onChooseAppServerIpFinished(String ip) {

        }
    }

    /**
     * Initializes the render sink on the UI thread with the shared root EGL context. A
     * SurfaceViewRenderer only gets RenderEvents; an RtcRender also gets a frame-loss callback
     * whose timeout ends the session. Does nothing without an activity.
     */
    private void initRender() {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                final EglBase rootEglBase = EglUtils.getRootEglBase();
                if (mRender instanceof SurfaceViewRenderer) {
                    ((SurfaceViewRenderer) mRender).init(rootEglBase.getEglBaseContext(), new RenderEvents());
                }
                if (mRender instanceof RtcRender) {
                    ((RtcRender) mRender).init(rootEglBase.getEglBaseContext(), new RenderEvents());
                    // GetEglRender may return null, and then no frame-loss monitoring is set up.
                    RtcEglRenderer render = ((RtcRender) mRender).GetEglRender();
                    if (render != null) {
                        render.SetRenderCallback(new RtcEglRenderer.RenderCallback() {
                            @Override
                            public void OnLostFrame() {
                                if (null != mCallback) {
                                    mCallback.onInfo("Waiting for new frame.");

                                }
                            }

                            @Override
                            public void OnLostFrameTimeout() {
                                if (null != mCallback) {
                                    // Closes the session before reporting the error, and only when
                                    // a callback is set; without one the timeout is only observed
                                    // by the renderer.
                                    close();
                                    mCallback.onError("LostFrameTimeout");
                                }
                            }

                            @Override
                            public void OnLostFrameRecover() {
                                if (null != mCallback) {
                                    mCallback.onInfo("Frame recoved");

                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Renderer events: the first drawn frame raises onMediaReady, and size or rotation changes are
     * forwarded.
     */
    public class RenderEvents implements RendererCommon.RendererEvents {
        @Override
        public void onFirstFrameRendered() {
            Log.d(TAG, "onFirstFrameRendered");
            if (null != mCallback) {
                mCallback.onMediaReady();
            }
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            Log.d(TAG, "onFrameResolutionChanged " + videoWidth + " " + videoHeight + " " + rotation);
            if (mCallback != null) {
                mCallback.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
            }
        }
    }

    /**
     * Every outgoing data-channel message goes through here. The send is queued on the single
     * executor thread, so callers never block and messages keep their order; the peer connection
     * is read when the task runs, and the message is dropped without notice if there is none yet
     * or bytes is null.
     */
    private void sendToDataChannel(byte[] bytes) {
        mExecutor.submit(() -> {
            if (null != mPeerConnectionClient && bytes != null) {
                mPeerConnectionClient.sendDataChannel(bytes);
            }
        });
    }

    /**
     * Starts both keep-alive mechanisms once: a repeating wakeup alarm every 30 s whose broadcast
     * reaches mReceiver, and the periodic task that checks the idle timeout and sends the core
     * keep-alive. The synchronized flag check makes later calls return early until stopKeepAlive
     * runs.
     */
    private synchronized void startKeepAlive() {
        Log.d(TAG, "startKeepAlive. set alarm manager");
        if (mKeepAliveStarted) {
            Log.d(TAG, "keep alive already started");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.base.keepalive");
        // Registered before the alarm is set, because the first trigger time is now.
        mActivity.registerReceiver(mReceiver, filter);

        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("action.base.keepalive");
        // Request code 0 with the same action lets stopKeepAlive build an equivalent PendingIntent
        // to cancel this alarm.
        PendingIntent sender = PendingIntent.getBroadcast(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long triggerAtMs = SystemClock.elapsedRealtime();
        long intervalMs = 30000;
        // ELAPSED_REALTIME_WAKEUP counts time since boot including sleep and wakes the device; on
        // recent Android versions setRepeating is inexact, so the 30 s interval is approximate.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMs,
                intervalMs, sender);
        mKeepAliveStarted = true;

        // The idle check runs first; on timeout checkoutNoOperationTimeout has already notified
        // and queued close(), and no keep-alive is sent on that run.
        mKeepAliveTimer.addTask(() -> {
            if (mCommonClient != null) {
                if (isConnected == true) {
                    if (checkoutNoOperationTimeout()) {
                        Log.d(TAG, "close when NoOperationTimeout:" + getNoOperationTimeout() + "pause:" + getPause());
                        return;
                    }
                    Log.d(TAG, "sendKeepAlive.");
                    mCommonClient.sendKeepAlive();
                }
            }
        });
        mKeepAliveTimer.startTask();
    }

    /**
     * Posts creation to the UI thread: build the peer connection and media-share clients, attach
     * the render sink and ICE servers, then create the offer whose local description
     * onLocalDescription forwards to the core client. Nothing happens without an activity.
     */
    private void startPeerConnection() {
        if (mActivity != null) {
            mActivity.runOnUiThread(() -> {
                createPeerConnection();
                Log.d(TAG, "start peerconnection empty: " + (mPeerConnectionClient == null));
                if (mPeerConnectionClient != null) {
                    mPeerConnectionClient.createPeerConnection(mRender, iceServers);
                    mPeerConnectionClient.createOffer();
                }
            });
        }
    }

    /**
     * Reverses startKeepAlive: cancels the alarm through an equivalent PendingIntent, unregisters
     * the receiver and releases the periodic task. Returns early when not started, so every
     * end-of-session path can call it.
     */
    private synchronized void stopKeepAlive() {
        if (!mKeepAliveStarted) {
            Log.d(TAG, "keep alive not started");
            return;
        }

        Log.d(TAG, "stopKeepAlive. set alarm manager");

        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setAction("action.base.keepalive");
        PendingIntent sender =
                PendingIntent.getBroadcast(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(sender);

        mActivity.unregisterReceiver(mReceiver);
        mKeepAliveStarted = false;

        // The next startKeepAlive adds the task again and restarts it.
        mKeepAliveTimer.release();
    }

    /**
     * Stops keep-alive on the calling thread and queues the core client's release behind any
     * pending executor work; the peer connection and the executor are left as they are.
     */
    public void release() {
        isConnected = false;
        stopKeepAlive();
        mOperationTimestamp = 0;
        mExecutor.submit(mCommonClient::release);
    }

    /**
     * Queues the core connection with mConfig as it stands when the task runs; the rest of the
     * session flow is driven by CoreCallback.
     */
    public void connect() {
        Log.d(TAG, "connect " + mConfig.taskId + ";appServer " + mConfig.appServer + ";port " + mConfig.appPort);

        mExecutor.submit(() -> mCommonClient.connect(mConfig));
    }

    /**
     * Queued behind any pending sends, so messages queued earlier still go out first. Closes the
     * core and peer connections, stops stats and keep-alive, and clears login and player state so
     * a later session starts without a uid.
     */
    public void close() {
        mExecutor.submit(() -> {
            mCommonClient.close();
            if (mPeerConnectionClient != null) {
                mPeerConnectionClient.enableStatsEvents(false, STATUS_PERIOD_MS);
                mPeerConnectionClient.close();
            }
            isConnected = false;
            stopKeepAlive();
            mOperationTimestamp = 0;
            mUid = 0;
            mPlayerDesc = null;
        });
    }

    /**
     * Wraps raw bytes as a binary app message and queues it. Returns false only when the app has
     * not announced an open channel and forceSend is false; true means queued, not delivered.
     */
    public boolean sendToAppDataChannel(byte[] data, boolean forceSend) {
        if (!forceSend && !mIsDataChannelOpen) {
            Log.w(TAG, "data channel not open");
            return false;
        }

        if (forceSend) {
            if (!mIsDataChannelOpen) {
                Log.w(TAG, "data channel not open but force send to app server");
            }
        }

        AppNotification.AppDataChannelMessage
                channelMessage = new AppNotification.AppDataChannelMessage(true, data);
        byte[] bytes = channelMessage.toByteArray();

        sendToDataChannel(bytes);
        return true;
    }

    /**
     * Same as the byte overload, but the text is encoded as UTF-8 and flagged as non-binary, so
     * the receiving side gets it as text.
     */
    public boolean sendToAppDataChannel(String data, boolean forceSend) {
        if (!forceSend && !mIsDataChannelOpen) {
            Log.w(TAG, "data channel not open");
            return false;
        }

        if (forceSend) {
            if (!mIsDataChannelOpen) {
                Log.w(TAG, "data channel not open but force send to app server");
            }
        }

        AppNotification.AppDataChannelMessage
                channelMessage = new AppNotification.AppDataChannelMessage(false, data.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = channelMessage.toByteArray();

        sendToDataChannel(bytes);
        return true;
    }

    /**
     * Convenience overloads that never force, so they return false while the app has not reported
     * an open channel.
     */
    public boolean sendToAppDataChannel(String data) {
        return sendToAppDataChannel(data, false);

    }

    public boolean sendToAppDataChannel(byte[] data) {
        return sendToAppDataChannel(data, false);
    }

    /**
     * Each input sender follows the same rule: refuse without control right, serialize, queue, and
     * refresh mOperationTimestamp so the input postpones the idle timeout.
     */
    public boolean sendKeyDown(ClientInput.KeyDown event) {
        if (!hasControlRight()) {
            return false;
        }

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendKeyUp(ClientInput.KeyUp event) {
        if (!hasControlRight()) {
            return false;
        }

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * Builds the event and goes through the event overload, so the control check and timestamp are
     * applied in one place.
     */
    public boolean sendKeyDown(int scancode, boolean isLeft) {
        ClientInput.KeyDown event = new ClientInput.KeyDown(scancode, isLeft);
        return sendKeyDown(event);
    }

    public boolean sendKeyUp(int scancode) {
        ClientInput.KeyUp event = new ClientInput.KeyUp(scancode);
        return sendKeyUp(event);
    }

    public boolean sendMouseDown(ClientInput.MouseDown event) {
        if (!hasControlRight()) {
            return false;
        }

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendMouseUp(ClientInput.MouseUp event) {
        if (!hasControlRight()) {
            return false;
        }

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendMouseDown(int x, int y, ClientInput.MouseKey mouseKey) {
        ClientInput.MouseDown down = new ClientInput.MouseDown(x, y, mouseKey);
        return sendMouseDown(down);
    }

    public boolean sendMouseUp(int x, int y, ClientInput.MouseKey mouseKey) {
        ClientInput.MouseUp up = new ClientInput.MouseUp(x, y, mouseKey);
        return sendMouseUp(up);
    }

    public boolean sendMouseMove(ClientInput.MouseMove event) {
        if (!hasControlRight()) {
            return false;
        }

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendMouseMove(int x, int y, int dx, int dy) {
        ClientInput.MouseMove move = new ClientInput.MouseMove(x, y, dx, dy);
        return sendMouseMove(move);
    }

    public boolean sendMouseWheel(ClientInput.MouseWheel event) {
        if (!hasControlRight()) {
            return false;
        }

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendMouseWheel(int x, int y, int delta) {
        ClientInput.MouseWheel wheel = new ClientInput.MouseWheel(x, y, delta);
        return sendMouseWheel(wheel);
    }

    public boolean sendGamepadButtonDown(ClientInput.GamepadInputButtonDown event) {
        if (!hasControlRight()) {
            return false;
        }

        Log.d(TAG, "send gampad button down " + event);
        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendGamepadButtonUp(ClientInput.GamepadInputButtonUp event) {
        if (!hasControlRight()) {
            return false;
        }
        Log.d(TAG, "send gampad button up " + event);
        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendGamepadButtonDown(int id, int buttonData, boolean isAnalog) {
        ClientInput.GamepadInputButtonDown event = new ClientInput.GamepadInputButtonDown(id, buttonData, isAnalog);
        return sendGamepadButtonDown(event);
    }

    public boolean sendGamepadButtonUp(int id, int buttonData) {
        ClientInput.GamepadInputButtonUp event = new ClientInput.GamepadInputButtonUp(id, buttonData);
        return sendGamepadButtonUp(event);
    }

    public boolean sendGamepadJoyStickStates(ClientInput.GamepadInputJoyStickStates event) {
        if (!hasControlRight()) {
            return false;
        }
        Log.d(TAG, "send gampad joystick " + event);

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendGamepadTrigger(ClientInput.GamepadInputTriger event) {
        if (!hasControlRight()) {
            return false;
        }
        Log.d(TAG, "send gampad trigger " + event);
        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendGamepadTrigger(int id, boolean isLeft, int value) {
        ClientInput.GamepadInputTriger event = new ClientInput.GamepadInputTriger(id, isLeft, value);
        return sendGamepadTrigger(event);
    }

    /**
     * Asks the server to hand control to the user with the given uid. Refused only in normal mode;
     * the caller's own control right is not checked and the idle timestamp is not refreshed.
     */
    public boolean dispatchController(int uid) {
        if (mConfig.playerMode == PLAYER_MODE_NORMAL) {
            return false;
        }

        ClientInput.DispatchController msg = new ClientInput.DispatchController(uid);
        sendToDataChannel(msg.toByteArray());
        return true;
    }

    /**
     * Touch senders refresh the idle timestamp before serializing; both steps run on the caller's
     * thread, so the order has no effect on what is sent.
     */
    public boolean sendTouchDown(ClientInput.TouchDown event) {
        if (!hasControlRight()) {
            return false;
        }

        mOperationTimestamp = System.currentTimeMillis();

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        return true;
    }

    public boolean sendTouchMove(ClientInput.TouchMove event) {
        if (!hasControlRight()) {
            return false;
        }

        mOperationTimestamp = System.currentTimeMillis();

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        return true;
    }

    public boolean sendTouchUp(ClientInput.TouchUp event) {
        if (!hasControlRight()) {
            return false;
        }

        mOperationTimestamp = System.currentTimeMillis();

        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
        return true;
    }

    public boolean sendTouchDown(int x, int y, long time, int id) {
        ClientInput.TouchDown down = new ClientInput.TouchDown(x, y, time, id);
        return sendTouchDown(down);
    }

    public boolean sendTouchMove(int x, int y, long time, int id) {
        ClientInput.TouchMove move = new ClientInput.TouchMove(x, y, time, id);
        return sendTouchMove(move);
    }

    public boolean sendTouchUp(int x, int y, long time, int id) {
        ClientInput.TouchUp up = new ClientInput.TouchUp(x, y, time, id);
        return sendTouchUp(up);
    }

    /**
     * Enter and leave messages are gated and timestamped like the other inputs.
     */
    public boolean sendClientEnter(boolean isLeft) {
        if (!hasControlRight()) {
            return false;
        }

        ClientInput.ClientEnter event = new ClientInput.ClientEnter(isLeft);
        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);

        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    public boolean sendClientLeave() {
        if (!hasControlRight()) {
            return false;
        }

        ClientInput.ClientLeave event = new ClientInput.ClientLeave();
        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);

        mOperationTimestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * Sends a core keep-alive directly on the caller's thread, and only while connected; the
     * periodic task does the same after its idle check.
     */
    public void sendKeepAlive() {
        if (isConnected && mCommonClient != null) {
            mCommonClient.sendKeepAlive();
        }
    }

    /**
     * Media toggles are queued on the executor and do nothing if no peer connection exists when
     * they run; they are not stored for a later connection.
     */
    public void setAudioEnable(boolean enable) {
        mExecutor.submit(() -> {
            if (mPeerConnectionClient != null) {

                mPeerConnectionClient.setAudioEnabled(enable);
            }
        });
    }

    public void setAudioPlayout(boolean play) {
        mExecutor.submit(() -> {
            if (mPeerConnectionClient != null) {

                mPeerConnectionClient.setAudioPlayout(play);
            }
        });
    }

    public void setVolume(double volume) {
        mExecutor.submit(() -> {
            if (mPeerConnectionClient != null) {

                mPeerConnectionClient.setVolume(volume);
            }
        });
    }

    public void setVideoEnable(boolean enable) {
        mExecutor.submit(() -> {
            if (mPeerConnectionClient != null) {

                mPeerConnectionClient.setVideoEnabled(enable);
            }
        });
    }

    public void setMediaEnabled(boolean enable) {
        mExecutor.submit(() -> {
            if (mPeerConnectionClient != null) {
                mPeerConnectionClient.setMediaEnabled(enable);
            }
        });
    }

    /**
     * Asks the server over the data channel to change the video bitrate; mConfig keeps its
     * original value, so the next peer connection starts with that again.
     */
    public void setVideoBitrateKbps(int bitrateKbps) {
        sendToDataChannel(new ClientInput.VideoReconfigure(bitrateKbps).toByteArray());
    }

    /**
     * Non-observers always have control. An interactive observer has control only after a player
     * list names it as controller; before login or the first matching list mPlayerDesc is null and
     * the answer is false.
     */
    public boolean hasControlRight() {
        if (isObserver()) {
            if (mPlayerDesc == null) {
                return false;
            }

            return mPlayerDesc.isController();
        }

        return true;
    }

    /**
     * Only PLAYER_MODE_INTERACTIVE counts; an observer in PLAYER_MODE_INTERACTIVE_MUTIPLAYER is
     * not treated as an observer here.
     */
    public boolean isObserver() {
        return mConfig.playerMode == PLAYER_MODE_INTERACTIVE && mConfig.userType == USER_TYPE_OBSERVER;
    }

    public boolean getIsLockMouse() {
        return isLockMouse;
    }

    /**
     * Keeps the previous entry when the list holds no entry for this uid; the first entry with a
     * matching id wins.
     */
    private void updateUser(List<AppNotification.PlayerDesc> lst) {
        if (mUid == 0) {
            Log.w(TAG, "update user failed. current user empty");
            return;
        }

        for (AppNotification.PlayerDesc desc : lst) {
            if (desc.getId() == mUid) {
                mPlayerDesc = desc;
                break;
            }
        }
    }

    /**
     * index must be a position in the list built by createPeerConnection; the list is empty until
     * the first peer connection exists.
     */
    public PeerConnectionMediaShareClient GetMediaSharePeerConnection(int index) {
        return mPeerConnectionMediaShareClients.get(index);
    }

    /**
     * Exact match against the touchscreen constant; any other value, including a different letter
     * case, means mouse mode.
     */
    public boolean isTouchScreenMode() {
        return mConfig.touchOperateMode.equals(TOUCH_OPERATE_MODE_TOUCHSCREEN);
    }

    public AppNotification.PlayerDesc getCurrentPlayerDesc() {
        return mPlayerDesc;
    }

    public boolean isDataChannelOpen() {
        return mIsDataChannelOpen;
    }

    /**
     * Unlike the input senders, text input neither checks control right nor refreshes the idle
     * timestamp.
     */
    public void sendInputText(String msg) {
        ClientInput.TextInput event = new ClientInput.TextInput(msg);
        byte[] bytes = event.toByteArray();

        sendToDataChannel(bytes);
    }

    /**
     * Returns the live internal list, which createPeerConnection clears and refills for each new
     * connection.
     */
    public List<PeerConnectionMediaShareClient> GetMediaSharePeerConnections() {
        return this.mPeerConnectionMediaShareClients;
    }

    /**
     * Entering pause stamps the time so the idle timeout counts from the pause; leaving it clears
     * the stamp, and the check goes back to mOperationTimestamp.
     */
    public void setPause(boolean enable) {
        if (enable == true) {
            mPauseTimestamp = System.currentTimeMillis();
        } else {
            mPauseTimestamp = 0;
        }
        mPause = enable;
    }

    public boolean getPause() {
        return this.mPause;
    }

    public int getNoOperationTimeout() {
        return this.mNoOperationTimeout;
    }

    /**
     * Returns whether the session has been idle longer than mNoOperationTimeout seconds, and on
     * timeout notifies the app and queues close(). Observers, disconnected sessions and a limit of
     * 0 never time out.
     */
    public boolean checkoutNoOperationTimeout() {
        Log.d(TAG, "checkoutNoOperationTimeout" + this.mNoOperationTimeout + "isConnected" + this.isConnected + " " + this.isObserver());
        if (isObserver()) {
            return false;
        }
        if (isConnected) {
            if (mNoOperationTimeout == 0) {
                return false;
            }

            boolean isTimeout = false;

            // Integer division floors elapsed millis to whole seconds and the comparison is
            // strict: with a limit of 3600, 3600999 ms idle gives 3600 and is not yet a timeout,
            // while 3601000 ms gives 3601 and is.
            if (mPause == true) {
                isTimeout = (System.currentTimeMillis() - mPauseTimestamp) / 1000 > mNoOperationTimeout;
            } else {
                isTimeout = (System.currentTimeMillis() - mOperationTimestamp) / 1000 > mNoOperationTimeout;
            }
            //无操作导致断开 回调
            if (isTimeout && null != mCallback) {
                // Notification and close happen together and only with a callback set; the method
                // returns the timeout result either way.
                mCallback.onNoOpreationTimeout();
                close();
            }
            return isTimeout;
        }
        return false;
    }

    /**
     * Listener setters only store the reference; they can be called at any time, and messages that
     * arrive while a listener is null are parsed and dropped.
     */
    public void SetTaskInfoEvent(RtcClient.TaskInfoEvent callback) {
        mTaskInfoEvent = callback;
    }

    public void SetAiVoiceCallback(RtcClient.AiVoiceEvent callback) {
        mAiVoiceCallback = callback;
    }

    public void SetCloudCursorCallback(RtcClient.CloudCursorEvent callback) {
        mCloudCursorCallback = callback;
    }

    public void SetRtmpCallback(RtcClient.RtmpEvent callback) {
        mRtmpCallback = callback;
    }

    /**
     * Each text request takes a fresh voice id from the recorder, so later results carrying that
     * id can be matched to it.
     */
    public void aiDmTextInput( String text) {
        int voice_id = mAiVoiceRecoder.updateVoiceId();
        sendToDataChannel(new ClientInput.AiVoiceText(voice_id,text).toByteArray());
    }

    /**
     * If a recording is running, it is paused and its stream ended with a stop message for its
     * current voice id before a new recording starts, so at most one stream is open at a time.
     */
    public void startAiDmVoiceInput() {
        if (mAiVoiceRecoder.getStatus() == AiVoiceRecoder.Status.STATUS_START) {
            mAiVoiceRecoder.pauseRecord();
            sendToDataChannel(new ClientInput.AiVoiceStreamStop(mAiVoiceRecoder.getVoiceId()).toByteArray());
        }
        mAiVoiceRecoder.startRecord();
    }

    /**
     * Does nothing unless recording; otherwise pauses the recorder and sends the stop message for
     * the current voice id.
     */
    public void stopAiDmVoiceInput() {
        if (mAiVoiceRecoder.getStatus() != AiVoiceRecoder.Status.STATUS_START) {
            return;
        }
        mAiVoiceRecoder.pauseRecord();
        sendToDataChannel(new ClientInput.AiVoiceStreamStop(mAiVoiceRecoder.getVoiceId()).toByteArray());
    }

    /**
     * Null parameters are rejected with a log; otherwise the request is queued unchanged, with no
     * control-right check.
     */
    public void StartCloudLiveStreaming(ClientInput.RtmpStart args) {
        if (args == null) {
            Log.w(TAG,"start cloud live streaming without params");
            return;
        }
        sendToDataChannel(args.toByteArray());
    }

    /**
     * Uses 1280x720, 30 fps, 2048 kbps and an empty key.
     */
    public void StartCloudLiveStreaming(String path) {
        StartCloudLiveStreaming(path,"",1280,720,30,2048);
    }

    /**
     * Zero for width, height, fps or bitrate selects the default, and a null key becomes empty; an
     * empty or null path is rejected. For example (path, null, 0, 1080, 0, 4000) sends 1280x1080
     * at 30 fps and 4000 kbps.
     */
    public void StartCloudLiveStreaming(String path,String key,int width, int height, int fps, int bitrate_kbps) {
        if (path == null || path.isEmpty()) {
            Log.w(TAG,"start cloud live streaming path empty");
            return;
        }

        key = key == null?"":key;


        width = width == 0? 1280 :width;
        height = height == 0? 720 : height;
        bitrate_kbps = bitrate_kbps == 0? 2 * 1024 :bitrate_kbps;
        fps = fps == 0? 30 : fps;


        // The trailing true, 3 and true are fixed for every request made through this overload.
        ClientInput.RtmpStart args = new ClientInput.RtmpStart(width,height,fps,bitrate_kbps,path,key,true,3,true);
        StartCloudLiveStreaming(args);
    }

    /**
     * Sends the stop message with its flag set to false; no control-right check applies.
     */
    public void StopLiveStreaming() {
        ClientInput.RtmpStop args = new ClientInput.RtmpStop(false);
        sendToDataChannel(args.toByteArray());
    }

    /**
     * Per-interval client measurements plus the latest server-side figures, handed to
     * onPeerStatusReport; fields not found in a report stay 0.
     */
    public static class SampleRTCStats {
        //client stats
        public double rtt = 0;
        public double bytesPerSec = 0;
        public long frameDeocdedPreSec = 0;
        public double packageLostRatePerSec = 0;
        //server stats
        public float serverCaptureDelay = 0;
        public float serverCaptureFramerate = 0;
        public float serverRenderDelay = 0;
        public float serverRenderFramerate = 0;
        public float serverEncoderDelay = 0;
        public float serverEncoderFramerate = 0;

        @Override
        public String toString() {
            return "SampleRTCStats{" +
                    "rtt=" + rtt +
                    ", bytesPerSec=" + bytesPerSec +
                    ", frameDeocdedPreSec=" + frameDeocdedPreSec +
                    ", packageLostRatePerSec=" + packageLostRatePerSec +
                    ", serverCaptureDelay=" + serverCaptureDelay +
                    ", serverCaptureFramerate=" + serverCaptureFramerate +
                    ", serverRenderDelay=" + serverRenderDelay +
                    ", serverRenderFramerate=" + serverRenderFramerate +
                    ", serverEncoderDelay=" + serverEncoderDelay +
                    ", serverEncoderFramerate=" + serverEncoderFramerate +
                    '}';
        }
    }

    static {
        // Runs once when the class is initialized; System.loadLibrary throws UnsatisfiedLinkError
        // if the native library cannot be found, and the class is then unusable.
        System.loadLibrary("lib_sr");
    }

    /**
     * Task-sync events from the core client: onSync while the cloud app is being prepared,
     * onTaskSuccess with the task details.
     */
    public interface TaskInfoEvent {

        void onSync();

        void onTaskSuccess(GetTask.TaskInfo taskInfo);
    }

    /**
     * Results of AI voice and text requests, matched to requests by voice_id, plus the voice
     * service status.
     */
    public interface AiVoiceEvent {

        void onAiVoiceResult(int voice_id, String data);

        void onAiVoiceError(int voice_id, String data);

        void onAiVoiceServerStatus(boolean isSuccess, String data);

        void onAiVoiceRealTimeParseResult(int voice_id, String data);
    }

    /**
     * Cloud cursor updates decoded from kCursorStyle messages, with hotspot, size and a custom
     * image string.
     */
    public interface CloudCursorEvent {

        void onCursorStyle(int type,int hot_x,int hot_y,int width,int heigth,String custom);
    }

    /**
     * Cloud live-stream state and error notifications, each with a numeric code and a description.
     */
    public interface RtmpEvent {

        void onRtmpError(int type, String data);

        void onRtmpState(int type, String data);
    }
}
