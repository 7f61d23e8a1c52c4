/*
 * Runs one cloud session from setup to streaming. connect() first clears any previous session and
 * then picks the app server address, probing the local one when a public fallback exists. It then
 * polls the task status on a timer until the task is ready, and only then opens the main socket
 * channel. When the channel opens, the observer sends a version check and moves through a login
 * (task request) and a stream start (SR, VR or VR monitor), with each reply deciding the next
 * request or an error callback. mConfig and mChannel are the shared state: request methods need
 * both, signaling sends need only mChannel, and close() clears them. WebRTC offers, answers and
 * ICE candidates go both ways over the same channel, and a boolean marks client-media traffic
 * apart from the main stream.
 */
package com.evvirex.larkcore;

import android.util.Log;

import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.GetClientInfo;
import com.evvirex.larkcore.request.GetTask;
import com.evvirex.larkcore.request.ScheduleTaskManager;
import com.evvirex.larkcore.unit.EquipmentUtil;

public class LarkCoreClient {
    public static final String TAG = LarkCoreClient.class.getSimpleName();

    /**
     * Callbacks fire from the socket and HTTP callback threads, and a null callback object is
     * allowed because every call site checks for it.
     */
    public interface LarkCoreClientEvents {
        void onConnected();

        void onClose();

        void onError(String error);

        void onChooseAppServerIpFinished(String appServer);

        void onLoginSuccess(int uid);

        void onSyncTask();

        void onTaskSuccess(GetTask.TaskInfo taskInfo);

        void onAllowStreaming(ProtoWrap.RTCConfiguration rtcConfiguration);

        void onAllowStreaming();

        void onAllowVrStreaming(int port);

        /**
         * is_client_media is true for the client-media path, where index comes from the message;
         * main-stream candidates always carry index 0.
         */
        void onWebRtcIcecandidate(boolean is_client_media, String sdpMid, int sdpMLineIndex, String sdp, int index);
        void onWebRtcOfferAnswer(boolean is_client_media, String type, String sdp, int index);
        void onAppClose();
    }

    /**
     * Rebuilt on each connect() with a callback bound to that call's config, so replies for an
     * older session can be recognized.
     */
    public GetTask mGetTask;
    /**
     * Repeats the task-status request once per period until a ready, unparsable or failed reply
     * stops it.
     */
    public final ScheduleTaskManager mGetTaskTimer = new ScheduleTaskManager(ScheduleTaskManager.SCHEDULE_TIME_SECOND_MS);

    /**
     * Besides holding settings, its identity marks the current session: close() nulls it and
     * connect() replaces it, and the GetTask callback compares against it.
     */
    public EnterAppliInfo.Config mConfig;
    /**
     * Set only once the task is ready, and set back to null by the observer on error or close, so
     * sends after a disconnect are silently skipped.
     */
    public SocketChannelBase mChannel;
    /**
     * Short-lived channel used only to test whether the app server address is reachable.
     */
    public WebSocketChannel mTestConnectionChannel;
    public final LarkCoreClientEvents mCallback;

    static {
        // Runs once when the class is loaded; if the library cannot be found, loading the class
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("lib_larkcore");
    }

    public LarkCoreClient(LarkCoreClientEvents callback) {
        mCallback = callback;
    }

    /**
     * One observer is shared by the main channel, whether it is plain or proxy, and drives the
     * whole handshake from its onOpen and onMessage calls.
     */
    public final SocketChannelObserver mSocketChannelObserver = new SocketChannelObserver() {
        @Override
        public void onOpen() {
            Log.d(TAG, "OnOpen");
            // The version check is sent before onConnected is reported; it finds mChannel already
            // set because connect() assigns the field before connecting.
            versionCheck();
            if (mCallback != null) {
                mCallback.onConnected();
            }
        }
        @Override
        public void onError(String error) {
            Log.d(TAG, "OnError");
            if (mCallback != null) {
                mCallback.onError(error);
            }
            // Only the reference is dropped, and the channel is not closed here, so the later
            // request methods return early instead of sending.
            mChannel = null;
        }
        @Override
        public void onClose() {
            Log.d(TAG, "OnClose");
            if (mCallback != null) {
                mCallback.onClose();
            }
            mChannel = null;
        }
        @Override
        public void onMessage(String message) {
        }
        @Override
        public void onMessage(byte []message) {
            // The message type is read from the raw bytes first, and then each case parses the
            // full message for that type.
            final ProtoWrap.ToClientMessageType type = ProtoWrap.getNotificationTypeFromByteArrary(message);
            Log.d(TAG, "onMessage " + type);
            switch (type) {
                case kVersionCheckResponse: {
                    ProtoWrap.VersionCheckResponse response = ProtoWrap.VersionCheckResponse.parse(message);
                    // A parse failure (null) and a refused check both end the handshake with an
                    // error, and neither the task nor the monitor request is sent.
                    if (response == null || !response.response) {
                        if (mCallback != null) {
                            mCallback.onError("Verson Check Error " + (response != null ? response.response : "parse failed"));
                        }
                        break;
                    }
                    // A VR monitor app skips the task login and asks straight away for a monitor
                    // stream; every other app type logs in with task().
                    if (CloudlarkManager.get().getAppType().equals(CloudlarkManager.APP_TYPE_VR_MONITOR)) {
                        Log.d(TAG, "startVrMonitorRequest");
                        startVrMonitorRequest();
                    } else {
                        task();
                    }
                }
                break;
                case kProcessNotifi:
                    if (mCallback != null) {
                        mCallback.onAppClose();
                    }
                    break;

                case kTaskResponse: {
                    ProtoWrap.TaskResponse response = ProtoWrap.TaskResponse.parse(message);
                    // Any reply type other than TASK_SUCCESS stops the chain here, so no stream is
                    // requested.
                    if (response == null || response.type != ProtoWrap.TaskResponseResponseType.TASK_SUCCESS) {
                        if (mCallback != null) {
                            mCallback.onError("Start Task Error " + (response != null ? response.type : "parse failed"));
                        }
                        break;
                    }
                    if (mCallback != null) {
                        mCallback.onLoginSuccess(response.uid);
                    }
                    // After login, the SR app type asks for a plain stream and every other type
                    // asks for a VR stream.
                    if (CloudlarkManager.get().getAppType().equals(CloudlarkManager.APP_TYPE_SR)) {
                        startSRStream();
                    } else {
                        startVRStream();
                    }
                    break;
                }
                case kStartStreamResponse: {
                    ProtoWrap.StartStreamResponse response = ProtoWrap.StartStreamResponse.parse(message);
                    if (response == null || response.type != ProtoWrap.StartStreamResponseType.START_SUCCESS) {
                        if (mCallback != null) {
                            mCallback.onError("Start sr stream Error " + (response != null ? response.type : "parse failed"));
                        }
                        break;
                    }
                    if (mCallback != null) {
                        // The server's RTC configuration is passed on so the caller can set up its
                        // WebRTC peer.
                        mCallback.onAllowStreaming(response.rtcConfiguration);
                    }
                }
                    break;
                case kStartVrstreamResponse:{
                    ProtoWrap.StartVrStreamResponse response = ProtoWrap.StartVrStreamResponse.parse(message);
                    if (response == null || response.type != ProtoWrap.StartVrStreamResponseType.START_SUCCESS) {
                        if (mCallback != null) {
                            mCallback.onError("Start vr stream Error " + (response != null ? response.type : "parse failed"));
                        }
                        break;
                    }
                    if (mCallback != null) {
                        // For VR the server answers with a port rather than an RTC configuration.
                        mCallback.onAllowVrStreaming(response.port);
                    }
                }
                    break;
                case kVrMonitorResponse:
                {
                    ProtoWrap.VrMonitorResponse response = ProtoWrap.VrMonitorResponse.parse(message);
                    if (response == null || response.type != ProtoWrap.VrMonitorResponseType.MONITOR_SUCCESS) {
                        if (mCallback != null) {
                            mCallback.onError("Start monitor stream Error " + (response != null ? response.type : "parse failed"));
                        }
                        break;
                    }
                    if (mCallback != null) {
                        // Monitor success uses the overload without arguments, because no
                        // configuration comes with this reply.
                        mCallback.onAllowStreaming( );
                    }
                }
                break;
                case kWebrtcError: {
                    if (mCallback != null) {
                        mCallback.onError("server webrtc error");
                    }}
                    break;
                case kWebrtcIcecandidate: {
                    ProtoWrap.WebrtcIceCandidate candidate = ProtoWrap.WebrtcIceCandidate.parse(message);
                    if (candidate != null && mCallback != null) {
                        // Main-stream candidates are reported with is_client_media false and index
                        // 0; a candidate that cannot be parsed is dropped without an error.
                        mCallback.onWebRtcIcecandidate(false, candidate.sdpmid, candidate.sdpMlineindex, candidate.candidate, 0);
                    }
                }
                break;
                case kWebrtcOfferAnswer: {
                    ProtoWrap.WebrtcOfferAnswer answer = ProtoWrap.WebrtcOfferAnswer.parse(message);
                    if (answer != null) {
                        if (mCallback != null) {
                            // Unlike the client-media case below, a main-stream offer or answer
                            // that fails to parse is reported through onError.
                            mCallback.onWebRtcOfferAnswer(false, answer.type, answer.sdp,  0);
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onError("webrtc offer answer parse failed");
                        }
                    }
                }
                break;
                case kClientMediaIcecandidate:{
                    ProtoWrap.WebrtcIceCandidate candidate = ProtoWrap.WebrtcIceCandidate.parse(message);
                    Log.d(TAG, "on message kClientMediaIcecandidate " + candidate);
                    if (candidate != null && mCallback != null) {
                        // Client-media candidates keep the index carried in the message.
                        mCallback.onWebRtcIcecandidate(true, candidate.sdpmid, candidate.sdpMlineindex, candidate.candidate, candidate.index);
                    }
                }
                break;
                case kClientMediaOfferanswer:
                    // A client-media offer or answer that fails to parse is only logged, and no
                    // error is reported.
                    ProtoWrap.WebrtcOfferAnswer answer = ProtoWrap.WebrtcOfferAnswer.parse(message);
                    Log.d(TAG, "on message kClientMediaOfferanswer " + answer);
                    if (answer != null ) {
                        if (mCallback != null) {
                            Log.d(TAG, "on message kClientMediaOfferanswer " + answer.type + " " + answer.sdp + " " + answer.index);
                            mCallback.onWebRtcOfferAnswer(true, answer.type, answer.sdp,  answer.index);
                        }
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Closes the probe channel and then the main channel. Clearing mConfig makes any GetTask reply
     * still in flight fail the identity check, and makes timer ticks skip their request.
     */
    public void close() {
        if (mTestConnectionChannel != null) {
            mTestConnectionChannel.close();
            mTestConnectionChannel = null;
        }

        if (mChannel != null) {
            mChannel.close();
            mChannel = null;
        }
        mConfig = null;
    }

    public void connect(final EnterAppliInfo.Config config) {

        Log.d(TAG, "connect " + config);
        // Resetting first drops the previous session's channels and config, so its late replies no
        // longer match.
        close();
        GetClientInfo getClientInfoHttp = new GetClientInfo(new GetClientInfo.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(String error) {
            }
        });
        // The result callbacks are empty, so this report does not affect the rest of the connect
        // flow.
        getClientInfoHttp.dorequest(config.taskId, config.appilId, config.regionId, CloudlarkManager.get().getAppType(), "Android", "Android", EquipmentUtil.getSystemModel());

        // Probe the local app server address; fall back to the public out IP if it cannot be reached.
        if (config.preferPubOutIp != null && !config.preferPubOutIp.isEmpty()) {
            // checkFinish makes sure the address is chosen once, by whichever of open, error or
            // close arrives first. For example, an open gives appServer, while an error or close
            // first gives preferPubOutIp.
            mTestConnectionChannel = new WebSocketChannel(new SocketChannelObserver() {
                public boolean checkFinish = false;
                @Override
                public void onOpen() {
                    // The probe is only a reachability test, so it is closed as soon as it opens.
                    mTestConnectionChannel.close();
                    if (!checkFinish && mCallback != null) {
                        Log.d(TAG, "test local ip success, choose use local ip");
                        checkFinish = true;
                        mCallback.onChooseAppServerIpFinished(config.appServer);
                    }
                }
                @Override
                public void onError(String error) {
                    if (!checkFinish && mCallback != null) {
                        Log.d(TAG, "test local ip failed, choose use outip " + error);
                        checkFinish = true;
                        mCallback.onChooseAppServerIpFinished(config.preferPubOutIp);
                    }
                }
                @Override
                public void onClose() {
                    if (!checkFinish && mCallback != null) {
                        Log.d(TAG, "test local ip failed, choose use outip");
                        checkFinish = true;
                        mCallback.onChooseAppServerIpFinished(config.preferPubOutIp);
                    }
                }
                @Override
                public void onMessage(String message) {
                }
                @Override
                public void onMessage(byte[] message) {
                }
            });
            // The probe uses the same host and port that the main channel will use later.
            mTestConnectionChannel.connect(config.appServer, "", config.appPort);
        } else {
            // With no fallback address there is nothing to choose between, so appServer is
            // reported at once.
            if (mCallback != null) {
                mCallback.onChooseAppServerIpFinished(config.appServer);
            }
        }

        // Set after close() has cleared it; the callback below keeps the local config so it can
        // compare identity.
        mConfig = config;

        mGetTask = new GetTask(new GetTask.Callback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "GetTask onSuccess " + response);
                // A reply that comes after close(), or after a newer connect(), is dropped.
                if (mConfig != config) {
                    return;
                }
                GetTask.TaskInfo taskInfo = GetTask.TaskInfo.ParseFromJson(response);
                // A reply that cannot be parsed ends polling for good and is reported, because
                // retrying would likely fail the same way.
                if (taskInfo == null) {
                    mGetTaskTimer.clearTask();
                    mGetTaskTimer.stopTask();
                    if (mCallback != null) {
                        mCallback.onError("parse task info failed " + response);
                    }
                    return;
                }

                // Status 0 means the task is still syncing, so the timer is left running and the
                // next tick asks again. Any other status is treated as ready.
                if (taskInfo.status == 0) {
                    Log.d(TAG, "Task still sync " + mConfig.taskId);
                    if (mCallback != null) {
                        mCallback.onSyncTask();
                    }
                    return;
                }

                // Polling stops before the channel opens, so later ticks do not ask again.
                mGetTaskTimer.clearTask();
                mGetTaskTimer.stopTask();
                if (mCallback != null) {
                    mCallback.onTaskSuccess(taskInfo);
                }
                // wsProxy 0 selects a plain WebSocket channel, and any other value selects the
                // proxy channel; both share the same observer.
                if (config.wsProxy == 0) {
                    mChannel = new WebSocketChannel(mSocketChannelObserver);
                } else {
                    mChannel = new WebSocketProxyChannel(mSocketChannelObserver);
                }

                // The field is assigned before connect() so that onOpen's version check can send
                // on it.
                mChannel.connect(config.appServer, "", config.appPort);
            }
            @Override
            public void onFail(String error) {
                Log.d(TAG, "GetTask onFail " + error);
                // Any HTTP failure stops polling and is reported as it is.
                mGetTaskTimer.clearTask();
                mGetTaskTimer.stopTask();
                if (mCallback != null) {
                    mCallback.onError(error);
                }
            }
        });

        // The task reads mGetTask and mConfig each time it runs, so after close() clears mConfig
        // the ticks send nothing.
        mGetTaskTimer.addTask(() -> {
            if (mGetTask != null && mConfig != null) {
                mGetTask.dorequest(mConfig.taskId);
            }
        });
        mGetTaskTimer.startTask();
        // The first status request goes out immediately instead of waiting one timer period.
        mGetTask.dorequest(this.mConfig.taskId);
    }

    public void release() {
        close();
    }
    /**
     * Client-media ("share") signaling is sent with an empty url and index 0.
     */
    public void sendClientShareIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        sendIceCandidate (true, sdpMid, sdpMLineIndex, sdp, "", 0);
    }

    public void sendClientShareSdp(String type, String sdp) {
        sendSdp(true, type, sdp, 0);
    }

    public void sendIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        sendIceCandidate (false, sdpMid, sdpMLineIndex, sdp, "", 0);
    }

    /**
     * With no main channel the candidate is silently dropped, because signaling is only possible
     * over an open session.
     */
    public void sendIceCandidate(boolean is_client_media, String sdpMid, int sdpMLineIndex, String sdp, String url, int index) {
        if (mChannel == null) {
            return;
        }
        ProtoWrap.WebrtcIceCandidate candidate = new ProtoWrap.WebrtcIceCandidate(is_client_media, sdpMid, sdpMLineIndex, sdp, url, index);
        byte[] data = candidate.toByteArray();
        mChannel.send(data);
    }

    public void sendSdp(String type, String sdp) {
        sendSdp(false, type, sdp, 0);
    }

    public void sendSdp(boolean is_client_media, String type, String sdp, int index) {
        if (mChannel == null) {
            return;
        }
        ProtoWrap.WebrtcOfferAnswer answer = new ProtoWrap.WebrtcOfferAnswer(is_client_media, type, sdp, index);
        byte[] data = answer.toByteArray();
        Log.d(TAG, "send sdp " + type + " share " + is_client_media + " " + index + " " + data.length);
        Log.d(TAG, "send sdp sdp " + sdp);
        // An empty serialization is not sent.
        if (data.length > 0) {
            mChannel.send(data);
        }
    }

    /**
     * Keep-alives depend only on the channel and not on mConfig.
     */
    public void sendKeepAlive() {
        if (mChannel != null) {
            mChannel.sendKeepAlive();
        }
    }

    public void versionCheck() {
        if (mConfig == null || mChannel == null) {
            return;
        }
        // The protocol version numbers are sent exactly as written here, and the server's boolean
        // reply decides whether the handshake goes on.
        ProtoWrap.VersionCheck versionCheck = new ProtoWrap.VersionCheck(3, 2, 7, 0);
        byte[] data = versionCheck.toByteArray();
        mChannel.send(data);
    }

    public void task() {
        if (mConfig == null || mChannel == null) {
            return;
        }
        // USER_TYPE_PLAYER maps to PLAYER and every other userType maps to OB (observer-style
        // request); the nickname travels with the request.
        ProtoWrap.TaskRequestType taskType = mConfig.userType == EnterAppliInfo.USER_TYPE_PLAYER ? ProtoWrap.TaskRequestType.PLAYER : ProtoWrap.TaskRequestType.OB;
        ProtoWrap.TaskRequest taskRequest = new ProtoWrap.TaskRequest(mConfig.taskId, taskType, mConfig.nickname);
        Log.d(TAG, "send task " + taskRequest);
        byte[] data = taskRequest.toByteArray();
        mChannel.send(data);
    }

    public void startSRStream() {
        if (mConfig == null || mChannel == null) {
            return;
        }
        // Only fps and bitrate come from the config; the two leading values are fixed.
        ProtoWrap.StartStreamRequest request = new ProtoWrap.StartStreamRequest(20000, 10000, mConfig.fps, mConfig.bitrateKbps);
        byte[] data = request.toByteArray();
        mChannel.send(data);
    }
    public void startVRStream() {
        if (mConfig == null || mChannel == null) {
            return;
        }
        ProtoWrap.StartVrStreamRequest request = new ProtoWrap.StartVrStreamRequest();
        // The IPD and room size are fixed here and are not taken from mConfig.
        final float ipd = 0.064f;
        final float roomsize = 1.7f;
        // Both eyes get the same symmetric 45-degree field of view on every side.
        ProtoWrap.EyeFov leftFov = new ProtoWrap.EyeFov(45.0f, 45.0f, 45.0f, 45.0f);
        ProtoWrap.EyeFov rightFov = new ProtoWrap.EyeFov(45.0f, 45.0f, 45.0f, 45.0f);
        request.setBitrate_kbps(mConfig.bitrateKbps)
                .setFps(mConfig.fps)
                .setHas_touchcontroller(false)
                .setIpd(ipd)
                .setRoom_set(roomsize)
                .setUse_h265(false)
                .setHas_touchcontroller(true)
                .setUse_kcp(false)
                .setFovLeft(leftFov)
                .setFovRight(rightFov);
        byte[] data = request.toByteArray();
        mChannel.send(data);
    }

    public void startVrMonitorRequest() {
        if (mConfig == null || mChannel == null) {
            return;
        }
        // The monitor request carries the task id, fixed values of 1280 and 720, and the
        // configured fps and bitrate.
        ProtoWrap.VrMonitorRequest request = new ProtoWrap.VrMonitorRequest(mConfig.taskId, 1280, 720, mConfig.fps, mConfig.bitrateKbps);
        byte[] data = request.toByteArray();
        mChannel.send(data);
    }

    private native void nativeCheckException();
}
