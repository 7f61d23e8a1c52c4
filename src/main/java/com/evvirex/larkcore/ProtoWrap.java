/*
 * Converts streaming-session messages between Java objects and byte arrays, and hands the encoding
 * and decoding to JNI native methods. Outgoing classes build bytes in toByteArray: each one
 * allocates a buffer, lets native code write into it and keeps only the length that native code
 * returns. Incoming bytes are first sorted by getNotificationTypeFromByteArrary and then passed to
 * the matching class's static parse. parse returns null when it catches an exception, and the two
 * parsers that receive an int code also return null for -1. Enums carry explicit integer codes
 * that cross the native boundary through getValue. Each fromInt helper maps an unknown code to its
 * enum's first constant.
 */
package com.evvirex.larkcore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class ProtoWrap {
    /**
     * Base size in bytes of every serialization buffer. Classes with string fields add their UTF-8
     * byte lengths to it, and every toByteArray trims the result to the length native code reports.
     */
    public static final int MAX_BUFFER_LEN = 256;
    public static final int MESSAGE_MAGIC = 538317090;

    /**
     * Type codes returned by the native classifier for incoming messages. The codes run from 2
     * through 17, and no constant has the value 1.
     */
    public enum ToClientMessageType {
        kVersionCheckResponse(2),
        kTaskResponse(3),
        kStartStreamResponse(4),
        kWebrtcOfferAnswer(5),
        kWebrtcIcecandidate(6),
        kWebrtcError(7),
        kProcessNotifi(8),
        kLogout(9),
        kStartVrstreamResponse(10),
        kVrMonitorResponse(11),
        kDatachannelState(12),
        kDatachannelData(13),
        kUpdatePlayers(14),
        kClientMediaOfferanswer(15),
        kClientMediaIcecandidate(16),
        kClientWebrtcError(17),
        /**
         * Declared last but valued 0, so its ordinal (16) differs from its code. Compare with the
         * constant or getValue, never with ordinal().
         */
        MSG_NOT_SET(0),

        ;
        public final int value;

        ToClientMessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Maps the native type code to an enum constant by comparing it with each constant's value.
     * Every code from 2 through 17 has a branch. A null buffer throws NullPointerException,
     * because buffer.length is read outside any try block.
     */
    public static ProtoWrap.ToClientMessageType getNotificationTypeFromByteArrary(byte[] buffer) {
        int typeCode = nativeToClientMessageType(buffer, buffer.length);
        if (typeCode == ToClientMessageType.kVersionCheckResponse.getValue()) {
            return ToClientMessageType.kVersionCheckResponse;
        }
        if (typeCode == ToClientMessageType.kTaskResponse.getValue()) {
            return ToClientMessageType.kTaskResponse;
        }

        if (typeCode == ToClientMessageType.kStartStreamResponse.getValue()) {
            return ToClientMessageType.kStartStreamResponse;
        }


        if (typeCode == ToClientMessageType.kWebrtcOfferAnswer.getValue()) {
            return ToClientMessageType.kWebrtcOfferAnswer;
        }

        if (typeCode == ToClientMessageType.kWebrtcIcecandidate.getValue()) {
            return ToClientMessageType.kWebrtcIcecandidate;
        }
        if (typeCode == ToClientMessageType.kWebrtcError.getValue()) {
            return ToClientMessageType.kWebrtcError;
        }
        if (typeCode == ToClientMessageType.kProcessNotifi.getValue()) {
            return ToClientMessageType.kProcessNotifi;
        }
        if (typeCode == ToClientMessageType.kLogout.getValue()) {
            return ToClientMessageType.kLogout;
        }


        if (typeCode == ToClientMessageType.kStartVrstreamResponse.getValue()) {
            return ToClientMessageType.kStartVrstreamResponse;
        }

        if (typeCode == ToClientMessageType.kVrMonitorResponse.getValue()) {
            return ToClientMessageType.kVrMonitorResponse;
        }
        if (typeCode == ToClientMessageType.kDatachannelState.getValue()) {
            return ToClientMessageType.kDatachannelState;
        }
        if (typeCode == ToClientMessageType.kDatachannelData.getValue()) {
            return ToClientMessageType.kDatachannelData;
        }
        if (typeCode == ToClientMessageType.kUpdatePlayers.getValue()) {
            return ToClientMessageType.kUpdatePlayers;
        }


        if (typeCode == ToClientMessageType.kClientMediaIcecandidate.getValue()) {
            return ToClientMessageType.kClientMediaIcecandidate;
        }
        if (typeCode == ToClientMessageType.kClientMediaOfferanswer.getValue()) {
            return ToClientMessageType.kClientMediaOfferanswer;
        }
        if (typeCode == ToClientMessageType.kClientWebrtcError.getValue()) {
            return ToClientMessageType.kClientWebrtcError;
        }


        // Any code without a branch ends here: 0, 1, 18 or -1 all give MSG_NOT_SET. A real 0 and
        // an unknown code therefore cannot be told apart.
        return ToClientMessageType.MSG_NOT_SET;
    }

    private static native int nativeToClientMessageType(byte[] buffer, int length);

    /**
     * Incoming result of a version check, holding a flag and two version numbers. nativeParse,
     * called through parse, returns it.
     */
    public static class VersionCheckResponse {
        /**
         * Wraps the four server ints and the four client ints into two new Version objects, each
         * in the order marjor, minor, revise, build.
         */
        public VersionCheckResponse(boolean response, int serverMajor, int serverMinor, int serverRevise, int serverBuild, int clientMajor, int clientMinor, int clientRevise, int clientBuild) {
            this.response = response;
            this.server_ver = new Version(serverMajor, serverMinor, serverRevise, serverBuild);
            this.client_ver = new Version(clientMajor, clientMinor, clientRevise, clientBuild);
        }


        /**
         * Stores the given Version references as they are, so later changes to those objects show
         * through this response.
         */
        public VersionCheckResponse(boolean response, Version serverVersion, Version clientVersion) {
            this.response = response;
            this.server_ver = serverVersion;
            this.client_ver = clientVersion;
        }

        public boolean response;
        public Version server_ver;
        public Version client_ver;

        /**
         * buffer.length is read inside the try block, so a null buffer raises a
         * NullPointerException that is caught, printed, and turned into null. An Error such as
         * UnsatisfiedLinkError is not an Exception and propagates to the caller.
         */
        public static VersionCheckResponse parse(byte[] buffer) {
            try {
                return nativeParse(buffer, buffer.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private static native VersionCheckResponse nativeParse(byte[] buffer, int length);


    }

    /**
     * Four plain int parts with no range checks, so any int, including negatives, is accepted.
     */
    public static class Version {
        public Version(int marjor, int minor, int revise, int build) {
            this.marjor = marjor;
            this.minor = minor;
            this.revise = revise;
            this.build = build;
        }

        public int marjor;
        public int minor;
        public int revise;
        public int build;
    }

    /**
     * Outgoing version message. It has the same four fields as Version but is a separate class
     * that serializes itself.
     */
    public static class VersionCheck {
        public VersionCheck(int marjor, int minor, int revise, int build) {
            this.marjor = marjor;
            this.minor = minor;
            this.revise = revise;
            this.build = build;
        }

        public int marjor;
        public int minor;
        public int revise;
        public int build;

        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int len = nativeAssignByteArray(buffer, marjor, minor, revise, build);
            // Arrays.copyOf trims to len when len is smaller than the buffer. It pads with zeros
            // if native code reports more than 256, and throws NegativeArraySizeException if len
            // is negative.
            return Arrays.copyOf(buffer, len);
        }

        private native int nativeAssignByteArray(byte[] buffer, int marjor, int minor, int revise, int build);
    }

    public static class TaskRequest {
        public TaskRequest(String taskid, TaskRequestType type, String nickname) {
            this.taskid = taskid;
            this.type = type;
            this.nickname = nickname;
        }

        /**
         * The only constructor assigns all three fields, so these initial values are always
         * replaced. A null argument is stored as null.
         */
        public String taskid = "";
        public TaskRequestType type = TaskRequestType.PLAYER;
        public String nickname = "";

        public byte[] toByteArray() {
            // The buffer grows with the strings, counted in UTF-8 bytes as the encoder writes
            // them. A taskid of 10 bytes and a nickname of 5 give 256 + 10 + 5 = 271
            // bytes. A null taskid or nickname throws NullPointerException here, before native
            // code runs.
            byte[] buffer = new byte[MAX_BUFFER_LEN + taskid.getBytes(StandardCharsets.UTF_8).length + nickname.getBytes(StandardCharsets.UTF_8).length];
            // The enum crosses to native code as its int code: PLAYER sends 0 and OB sends 1. A
            // null type throws NullPointerException here, after the buffer is allocated.
            int len = nativeAssignByteArray(buffer, taskid, type.getValue(), nickname);
            return Arrays.copyOf(buffer, len);
        }

        private native int nativeAssignByteArray(byte[] buffer, String taskid, int type, String nickname);

        @Override
        public String toString() {
            // Null fields print as the text null, because string concatenation does not throw on
            // them.
            return "TaskRequest{" +
                    "taskid='" + taskid + '\'' +
                    ", type=" + type +
                    ", nickname='" + nickname + '\'' +
                    '}';
        }
    }

    /**
     * Role sent with a TaskRequest, as the int from getValue.
     */
    public enum TaskRequestType {
        PLAYER(0),
        OB(1);

        public final int value;

        TaskRequestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Incoming answer to a task request: a result type and a uid.
     */
    public static class TaskResponse {
        public TaskResponse(int type, int uid) {
            // An unknown code becomes TASK_SUCCESS through fromInt. A code of 9, for example,
            // gives TASK_SUCCESS with the given uid.
            this.type = TaskResponseResponseType.fromInt(type);
            this.uid = uid;
        }

        public TaskResponse(TaskResponseResponseType type, int uid) {
            this.type = type;
            this.uid = uid;
        }

        public TaskResponseResponseType type;
        public int uid;


        /**
         * Same guard as the other parsers: a null buffer or any Exception from native code gives a
         * printed stack trace and null. A null returned by nativeParse is passed through as null.
         */
        public static TaskResponse parse(byte[] buffer) {
            try {
                return nativeParse(buffer, buffer.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private static native TaskResponse nativeParse(byte[] buffer, int length);

    }

    public enum TaskResponseResponseType {
        TASK_SUCCESS(0),
        TASK_NOTFOUND(1),
        TASK_SERVER_ERROR(2),
        TASK_APP_WRONGPARAM(3),
        TASK_NO_GPU_RESOURCE(4);

        ;

        public final int value;

        TaskResponseResponseType(int value) {
            this.value = value;
        }

        /**
         * Codes 0 to 4 map to their constants, and every other code (such as -1 or 5) falls to
         * TASK_SUCCESS. A caller therefore cannot tell an out-of-range code from a real success.
         */
        public static TaskResponseResponseType fromInt(int value) {
            switch (value) {
                case 0:
                    return TaskResponseResponseType.TASK_SUCCESS;
                case 1:
                    return TaskResponseResponseType.TASK_NOTFOUND;
                case 2:
                    return TaskResponseResponseType.TASK_SERVER_ERROR;
                case 3:
                    return TaskResponseResponseType.TASK_APP_WRONGPARAM;
                case 4:
                    return TaskResponseResponseType.TASK_NO_GPU_RESOURCE;
                default:
                    return TaskResponseResponseType.TASK_SUCCESS;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One ICE server entry. The fields start as empty strings, and StartStreamResponse.parse gives
     * a fresh instance to nativeParse to fill.
     */
    public static class IceServer {
        public String uri = "";
        public String username = "";
        public String password = "";

        @Override
        public String toString() {
            return "IceServer{" +
                    "uri='" + uri + '\'' +
                    ", username='" + username + '\'' +
                    ", password='" + password + '\'' +
                    '}';
        }
    }

    /**
     * Filled in place by StartStreamResponse's nativeParse. Each instance starts with its own
     * empty server list, so parsed configurations never share a list.
     */
    public static class RTCConfiguration {
        /**
         * A raw int with no enum in this class, so its codes are passed on without mapping.
         */
        public int type;
        public ArrayList<IceServer> servers = new ArrayList<>();
        public boolean hasConfig = false;// 是否启用,默认禁用

        @Override
        public String toString() {
            return "RTCConfiguration{" +
                    "servers=" + servers +
                    ", type=" + type +
                    ", hasConfig=" + hasConfig +
                    '}';
        }
    }

    public static class StartStreamResponse {
        public StartStreamResponse(StartStreamResponseType type, RTCConfiguration rtcConfiguration) {
            this.type = type;
            this.rtcConfiguration = rtcConfiguration;
        }

        public RTCConfiguration rtcConfiguration;


        /**
         * Set from the native return code through StartStreamResponseType.fromInt.
         */
        public StartStreamResponseType type;

        /**
         * nativeParse fills rtcConfiguration and iceServer in place and returns the response type code,
         * or -1. Both objects are new for each call, so data from an earlier parse cannot carry
         * into this one.
         */
        public static StartStreamResponse parse(byte[] buffer) {
            StartStreamResponse resp = null;
            try {
                RTCConfiguration rtcConfiguration = new RTCConfiguration();
                IceServer iceServer = new IceServer();
                int typeCode = nativeParse(buffer, buffer.length, rtcConfiguration, iceServer);
                if (typeCode != -1) {
                    // The filled rtcConfiguration is kept by reference, and iceServer is not stored in
                    // the response.
                    resp = new StartStreamResponse(StartStreamResponseType.fromInt(typeCode), rtcConfiguration);
                }
                return resp;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception, and resp is still null then, because its assignment
            // is the last step before the earlier return.
            return resp;
        }

        /**
         * Writes into the two objects it receives and returns the response type code, or -1.
         */
        private static native int nativeParse(byte[] buffer, int length, RTCConfiguration rtcConfiguration, IceServer iceServer);

    }

    public enum StartStreamResponseType {
        START_SUCCESS(0),
        START_STREAM_PROCESS_START_FAILED(1),
        START_STREAM_PROCESS_START_TIMEOUT(2),
        START_STREAM_NOT_STREAMING(3),
        START_STREAM_ENCODER_ERROR(4);
        public final int value;

        StartStreamResponseType(int value) {
            this.value = value;
        }

        /**
         * returnType starts as null, but every branch (the default included) assigns it, so the
         * result is never null. A code of 6 gives START_SUCCESS, the same as a real 0.
         */
        public static StartStreamResponseType fromInt(int value) {
            StartStreamResponseType returnType = null;
            switch (value) {

                case 0:
                    returnType = StartStreamResponseType.START_SUCCESS;
                    break;
                case 1:
                    returnType = StartStreamResponseType.START_STREAM_PROCESS_START_FAILED;
                    break;
                case 2:
                    returnType = StartStreamResponseType.START_STREAM_PROCESS_START_TIMEOUT;
                    break;
                case 3:
                    returnType = StartStreamResponseType.START_STREAM_NOT_STREAMING;
                    break;
                case 4:
                    returnType = StartStreamResponseType.START_STREAM_ENCODER_ERROR;
                    break;
                default:
                    returnType = StartStreamResponseType.START_SUCCESS;
            }
            return returnType;
        }

        public int getValue() {
            return value;
        }

    }

    public static class WebrtcError {

    }

    /**
     * Outgoing stream start request, made of four ints that are sent without checks.
     */
    public static class StartStreamRequest {
        public StartStreamRequest(int width, int height, int fps, int bitrate_kbps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate_kbps = bitrate_kbps;
        }

        public int width;
        public int height;
        public int fps;
        public int bitrate_kbps;

        public byte[] toByteArray() {
            // Fixed size with no string fields, so only MAX_BUFFER_LEN is used. A negative fps or
            // bitrate is passed to native code as it is.
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int len = nativeAssignByteArray(buffer, width, height, fps, bitrate_kbps);
            return Arrays.copyOf(buffer, len);
        }

        private native int nativeAssignByteArray(byte[] buffer, int width, int height, int fps, int bitrate_kbps);
    }

    /**
     * ICE candidate that is both parsed from incoming bytes and serialized for sending.
     */
    public static class WebrtcIceCandidate {
        public WebrtcIceCandidate(boolean clientShare, String sdpmid, int sdpMlineindex, String candidate, String username, int index) {
            this.clientShare = clientShare;
            this.sdpmid = sdpmid;
            this.sdpMlineindex = sdpMlineindex;
            this.candidate = candidate;
            this.username = username;
            this.index = index;
        }

        public boolean clientShare;
        public String sdpmid;
        public int sdpMlineindex;
        public String candidate;
        public String username;
        public int index;

        /**
         * Returns whatever nativeParse yields, or null when an Exception is caught. A null buffer
         * is caught the same way, because its length is read inside the try block.
         */
        public static WebrtcIceCandidate parse(byte[] buffer) {
            WebrtcIceCandidate result = null;
            try {
                result = nativeParse(buffer, buffer.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public byte[] toByteArray() {
            // Sized from the UTF-8 lengths of sdpmid and candidate. A 1-byte sdpmid and a 70-byte
            // candidate give 256 + 1 + 70 = 327. A null sdpmid or candidate throws
            // NullPointerException before native code runs.
            byte[] buffer = new byte[MAX_BUFFER_LEN + sdpmid.getBytes(StandardCharsets.UTF_8).length + candidate.getBytes(StandardCharsets.UTF_8).length];
            int len = nativeAssignByteArray(buffer, clientShare, sdpmid, sdpMlineindex, candidate, username, index);
            return Arrays.copyOf(buffer, len);
        }

        private native int nativeAssignByteArray(byte[] buffer, boolean clientShare, String sdpmid, int sdpMlineindex, String candidate, String username, int index);

        private static native WebrtcIceCandidate nativeParse(byte[] buffer, int length);

    }

    /**
     * SDP offer or answer that is both parsed and serialized, with index and clientShare sent
     * alongside it.
     */
    public static class WebrtcOfferAnswer {
        /**
         * copyValueOf builds new String objects with the same characters. A null type or sdp
         * throws NullPointerException here.
         */
        public WebrtcOfferAnswer(boolean clientShare, String type, String sdp, int index) {
            this.clientShare = clientShare;
            this.type = String.copyValueOf(type.toCharArray());
            this.sdp = String.copyValueOf(sdp.toCharArray());
            this.index = index;
        }

        public boolean clientShare;
        public String type;
        public String sdp;
        public int index = 0;

        public static WebrtcOfferAnswer parse(byte[] buffer) {
            WebrtcOfferAnswer result = null;
            try {
                result = nativeParse(buffer, buffer.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public byte[] toByteArray() {
            // A 5-byte type and a 2000-byte sdp give a 2261-byte buffer. Either string being null
            // throws NullPointerException before the native call.
            byte[] buffer = new byte[MAX_BUFFER_LEN + type.getBytes(StandardCharsets.UTF_8).length + sdp.getBytes(StandardCharsets.UTF_8).length];
            int len = nativeAssignByteArray(buffer, clientShare, type, sdp, index);
            // Unlike the other toByteArray methods, this copy does not pad. A negative len throws
            // NegativeArraySizeException here, and a len larger than the buffer makes arraycopy
            // throw IndexOutOfBoundsException.
            byte[] result = new byte[len];
            System.arraycopy(buffer, 0, result, 0, len);
            return result;
        }

        private native int nativeAssignByteArray(byte[] buffer, boolean clientShare, String type, String sdp, int index);

        private static native WebrtcOfferAnswer nativeParse(byte[] buffer, int length);


    }

    /**
     * Only constant is QUIT, with code 0.
     */
    public enum AppProcessNotificationType {
        QUIT(0);

        public final int value;

        AppProcessNotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Outgoing process control message with a single int field.
     */
    public static class AppProcessControl {
        /**
         * A raw int, not an enum. The default 0 equals AppProcessControlType.ProcessRestart's
         * value.
         */
        public int type = 0;

        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // Fixed 256-byte buffer, because the only payload is one int.
            int len = nativeAssignByteArray(buffer, type);
            return Arrays.copyOf(buffer, len);
        }

        private native int nativeAssignByteArray(byte[] buffer, int type);

    }

    /**
     * Plain holder with no serialization of its own. The constructor parameter restart is stored
     * in reStartStream.
     */
    public static class AppQuit {
        public AppQuit(boolean restart) {
            this.reStartStream = restart;
        }

        public boolean reStartStream;
    }

    /**
     * Only constant is ProcessRestart, with code 0.
     */
    public enum AppProcessControlType {
        ProcessRestart(0);

        public final int value;

        AppProcessControlType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Only constant is PLAYER_LOGOUT, with code 0.
     */
    public enum NotifyClientLogoutType {
        PLAYER_LOGOUT(0);

        public final int value;

        NotifyClientLogoutType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Outgoing VR monitor request: a task id string plus four stream ints.
     */
    public static class VrMonitorRequest {
        public VrMonitorRequest(String taskId, int width, int height, int fps, int bitrate_kbps) {
            this.taskId = taskId;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate_kbps = bitrate_kbps;
        }

        public String taskId;
        /**
         * The only constructor assigns all five fields, so these zero defaults are always
         * replaced.
         */
        public int width = 0;
        public int height = 0;
        public int fps = 0;
        public int bitrate_kbps = 0;

        public byte[] toByteArray() {
            // The buffer is the 256-byte base plus taskId's UTF-8 byte length, so a 36-byte taskId
            // gives 292 bytes. A null taskId throws NullPointerException here.
            byte[] buffer = new byte[MAX_BUFFER_LEN + taskId.getBytes(StandardCharsets.UTF_8).length];
            int len = nativeAssignByteArray(buffer, taskId, width, height, fps, bitrate_kbps);
            return Arrays.copyOf(buffer, len);
        }

        private native int nativeAssignByteArray(byte[] buffer, String taskId, int width, int height, int fps, int bitrate_kbps);

    }

    /**
     * Incoming VR monitor result. parse builds it from the int code that native code returns.
     */
    public static class VrMonitorResponse {
        public VrMonitorResponse(VrMonitorResponseType type) {
            this.type = type;
        }

        public VrMonitorResponseType type;

        public static VrMonitorResponse parse(byte[] buffer) {
            VrMonitorResponse resp = null;
            try {
                // -1 from native code means no response, so resp stays null. Any other code goes
                // through fromInt.
                int typeCode = nativeParse(buffer, buffer.length);
                if (typeCode != -1) {
                    resp = new VrMonitorResponse(VrMonitorResponseType.fromInt(typeCode));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resp;
        }

        private static native int nativeParse(byte[] buffer, int length);

    }

    public enum VrMonitorResponseType {
        MONITOR_SUCCESS(0),
        MONITOR_ERROR_TASKNOTFOUND(1),
        MONITOR_ERROR_TASKNOTSTREAMING(2);

        public final int value;

        VrMonitorResponseType(int value) {
            this.value = value;
        }

        /**
         * Codes 0 to 2 map directly, and anything else (such as 3 or -5) falls to MONITOR_SUCCESS.
         * returnType is assigned on every path, so null is never returned.
         */
        public static VrMonitorResponseType fromInt(int value) {
            VrMonitorResponseType returnType = null;
            switch (value) {

                case 0:
                    returnType = VrMonitorResponseType.MONITOR_SUCCESS;
                    break;
                case 1:
                    returnType = VrMonitorResponseType.MONITOR_ERROR_TASKNOTFOUND;
                    break;
                case 2:
                    returnType = VrMonitorResponseType.MONITOR_ERROR_TASKNOTSTREAMING;
                    break;
                default:
                    returnType = VrMonitorResponseType.MONITOR_SUCCESS;
            }
            return returnType;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Outgoing VR stream request, filled through chained setters instead of a constructor.
     */
    public static class StartVrStreamRequest {
        public int width = 0;
        public int height = 0;
        public int fps = 0;
        public int bitrate_kbps = 0;
        public EyeFov fovLeft;
        public EyeFov fovRight;
        public float ipd;
        public float room_set;
        public boolean has_touchcontroller;
        public boolean use_kcp;
        public boolean use_h265;

        /**
         * Each setter returns this, so calls chain: new
         * StartVrStreamRequest().setWidth(1920).setFps(72).toByteArray().
         */
        public StartVrStreamRequest setWidth(int width) {
            this.width = width;
            return this;
        }

        public StartVrStreamRequest setHeight(int height) {
            this.height = height;
            return this;
        }

        public StartVrStreamRequest setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public StartVrStreamRequest setBitrate_kbps(int bitrate_kbps) {
            this.bitrate_kbps = bitrate_kbps;
            return this;
        }

        public StartVrStreamRequest setFovLeft(EyeFov fovLeft) {
            this.fovLeft = fovLeft;
            return this;
        }

        public StartVrStreamRequest setFovRight(EyeFov fovRight) {
            this.fovRight = fovRight;
            return this;
        }

        public ProtoWrap.StartVrStreamRequest setIpd(float ipd) {
            this.ipd = ipd;
            return this;
        }

        public ProtoWrap.StartVrStreamRequest setRoom_set(float room_set) {
            this.room_set = room_set;
            return this;
        }

        public ProtoWrap.StartVrStreamRequest setHas_touchcontroller(boolean has_touchcontroller) {
            this.has_touchcontroller = has_touchcontroller;
            return this;
        }

        public ProtoWrap.StartVrStreamRequest setUse_kcp(boolean use_kcp) {
            this.use_kcp = use_kcp;
            return this;
        }

        public ProtoWrap.StartVrStreamRequest setUse_h265(boolean use_h265) {
            this.use_h265 = use_h265;
            return this;
        }

        public byte[] toByteArray() {
            // Fixed 256-byte buffer. Fields never set go out at their defaults: 0 for the ints and
            // floats, false for the booleans, and null for fovLeft and fovRight.
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // Both EyeFov objects are passed as references for native code to read, in the order
            // left then right.
            int len = nativeAssignByteArray(buffer, width, height, fps, bitrate_kbps, ipd, room_set, fovLeft, fovRight, has_touchcontroller, use_kcp, use_h265);
            return Arrays.copyOf(buffer, len);
        }

        private native int nativeAssignByteArray(byte[] buffer, int width, int height, int fps, int bitrate_kbps, float ipd, float room_set, EyeFov fovLeft, EyeFov fovRight, boolean has_touchcontroller, boolean use_kcp, boolean use_h265);
    }

    /**
     * Four angles for one eye, given to the constructor in the order left, right, up, down. No
     * range is checked here.
     */
    public static class EyeFov {
        public EyeFov(float left, float right, float up, float down) {
            this.left = left;
            this.right = right;
            this.up = up;
            this.down = down;
        }

        public float left;
        public float right;
        public float up;
        public float down;
    }

    /**
     * Incoming VR stream result: a status plus the port that native code reports.
     */
    public static class StartVrStreamResponse {
        public StartVrStreamResponse(StartVrStreamResponseType type, int port) {
            this.type = type;
            this.port = port;
        }

        /**
         * Maps the int code through fromInt, so 7 becomes START_SUCCESS with the given port.
         */
        public StartVrStreamResponse(int type, int port) {
            this.type = StartVrStreamResponseType.fromInt(type);
            this.port = port;
        }

        public StartVrStreamResponseType type;
        public int port;

        /**
         * Returns the object from nativeParse, or null when an Exception is caught. This includes
         * a null buffer, whose length is read inside the try block.
         */
        public static StartVrStreamResponse parse(byte[] buffer) {
            StartVrStreamResponse resp = null;
            try {
                resp = nativeParse(buffer, buffer.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resp;
        }

        private static native StartVrStreamResponse nativeParse(byte[] buffer, int length);

    }

    public enum StartVrStreamResponseType {
        START_SUCCESS(0),
        START_PROCESS_FAILED(1),
        START_DRIVER_RUNTIME_TIMEOUT(2),
        START_DRIVER_RUNTIME_UDPPORT_ERROR(3),
        START_DRIVER_RUNTIME_ENCODER_ERROR(4);

        ;

        public final int value;

        StartVrStreamResponseType(int value) {
            this.value = value;
        }

        /**
         * Codes 0 to 4 map to their constants, and any other code falls to START_SUCCESS. The
         * initial null is overwritten on every path.
         */
        public static StartVrStreamResponseType fromInt(int value) {
            StartVrStreamResponseType returnType = null;
            switch (value) {

                case 0:
                    returnType = StartVrStreamResponseType.START_SUCCESS;
                    break;
                case 1:
                    returnType = StartVrStreamResponseType.START_PROCESS_FAILED;
                    break;
                case 2:
                    returnType = StartVrStreamResponseType.START_DRIVER_RUNTIME_TIMEOUT;
                    break;
                case 3:
                    returnType = StartVrStreamResponseType.START_DRIVER_RUNTIME_UDPPORT_ERROR;
                    break;
                case 4:
                    returnType = StartVrStreamResponseType.START_DRIVER_RUNTIME_ENCODER_ERROR;
                    break;
                default:
                    returnType = StartVrStreamResponseType.START_SUCCESS;
            }
            return returnType;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Outgoing VR stream request that groups video settings and headset settings into two nested
     * objects.
     */
    public static class StartNewVrStreamRequest {
        public StartNewVrStreamRequest(VideoDesc videoDesc, HeadSetControllerDesc headsetControllerDesc) {
            this.video_desc=videoDesc;
            this.headset_controller=headsetControllerDesc;
        }
        public VideoDesc video_desc;
        public HeadSetControllerDesc headset_controller;

        public byte[] toByteArray() {
            // Fixed 256-byte buffer even though the nested objects hold many fields. The two
            // references go to native code as given, null included.
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int len = nativeAssignByteArray(buffer, video_desc, headset_controller);
            return Arrays.copyOf(buffer, len);
        }

        private native int nativeAssignByteArray(byte[] buffer, VideoDesc videoDesc, HeadSetControllerDesc headsetControllerDesc);
    }
    /**
     * Video settings, where every field starts with a usable default. Each instance makes its own
     * FoveatedRendering and ColorCorrention, so two VideoDesc objects never share those nested
     * objects.
     */
    public  static  class VideoDesc{
        public int eye_resolution_width = 2048;  //single eye resolution width at content
        public int eye_resolution_height = 1024; // single eye resolution height at content
        public int fps = 72;  //render fps
        public int encode_bitrate_mbs = 40;//max stream bitrate , default : 40 (mbps)
        /**
         * A raw int with no enum here. It is passed to native code unchanged, with 0 as the
         * default.
         */
        public int codec = 0;
        public int target_eye_resolution_width = 2048;//single eye resolution width at client display
        public int target_eye_resolution_height = 1024; // single eye resolution height at client display
        /**
         * 0.005f seconds is 5 ms.
         */
        public float seconds_from_vsync_to_photons = 0.005f;
        public boolean use10bitEncoder = false;
        public FoveatedRendering foveatedRendering = new FoveatedRendering();
        public ColorCorrention colorCorrention=new ColorCorrention();
        /**
         * Defaults to KCP, whose code is 3.
         */
        public StreamType stream = StreamType.KCP;
    }
    /**
     * Transport codes. Here each explicit value equals the constant's ordinal (0 to 3), but
     * getValue is the code to send.
     */
    public enum StreamType {
        UDP(0),
        TCP(1),
        THROTTLED_UDP(2),
        KCP(3),
        ;
        public final int value;

        StreamType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Foveation settings, with foveated rendering enabled by default, strength 2.0 and shape 1.5.
     */
    public static class FoveatedRendering {
        public boolean enableFoveateRendering = true;
        public float foveationStrength = 2.0f;
        public float foveationShape = 1.5f;
        public float foveationVerticalOffset = 0.0f; // 垂直偏移
    }
    /**
     * Color settings, with correction enabled by default. Gamma starts at 1.0, and brightness,
     * contrast, saturation and sharpening start at 0.0.
     */
    public static class ColorCorrention{
        public boolean enableColorCorrection = true;
        public float brightness = 0.0f; // 明亮
        public float contrast = 0.0f;
        public float saturation = 0.0f; // 饱和度
        public float gamma = 1.0f;
        public float sharpening = 0.0f;
    }
    /**
     * Headset and controller settings. The default type is HTC (code 0), with forece3dof off, a
     * 0.01f pose time offset and a haptics intensity of 4.0f.
     */
    public static class HeadSetControllerDesc{
        public HeadSetType type=HeadSetType.HTC;
        public boolean forece3dof = false;
        public float controllerposeTimeOffset = 0.01f;
        public float hapticsIntensity = 4.0f;

    }

    /**
     * Headset codes 0 to 4. Each value equals its ordinal, and getValue gives the number that is
     * sent.
     */
    public enum HeadSetType {
        HTC(0),
        OCULUS(1),
        PICO2(2),
        PICO3(3),
        NOLO_Sonic_1(4),
        ;
        public final int value;

        HeadSetType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


}
