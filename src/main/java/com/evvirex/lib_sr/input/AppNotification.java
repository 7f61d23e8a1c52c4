/*
 * Decodes binary notification messages into typed Java objects, with the byte parsing done in
 * native code. A caller first passes the raw bytes to getNotificationTypeFromByteArrary, which
 * turns the native type code into a NotificationType. The caller then picks the matching parser: a
 * static parse method of the outer class, or the static parse method of a nested class. Every
 * parser hands the whole array and its length to a native method and returns null when that call
 * throws an Exception. AppDataChannelMessage also works in the other direction, building an
 * outgoing byte array through native code. No state is shared between calls; each parse works only
 * on its arguments.
 */
package com.evvirex.lib_sr.input;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppNotification {

    /**
     * Log tag used by the outer-class parsers when a native parse throws; the nested-class parse
     * methods print a stack trace instead of logging with it.
     */
    private static final String TAG = "AppNotification";

    /**
     * The native decoders each take the buffer and an explicit length, and every Java caller here
     * passes byteArray.length, so the whole array is always handed over and never just a prefix.
     */
    private static native int nativeGetNotificationType(byte[] byteArray, int length);
    /**
     * Fills the caller's list in place instead of returning a new one; parsePlayerList supplies an
     * empty ArrayList for it to add PlayerDesc entries to.
     */
    private static native void nativeParsePlayerList(byte[] byteArray, int length,
                                                     List<PlayerDesc> playerDescList);

    /**
     * Each of these returns a result object decoded from the buffer; the Java wrappers further
     * down turn a thrown Exception into a null result.
     */
    private static native AppResize nativeParseAppResize(byte[] byteArray, int length);
    private static native AppMouseMode nativeParseAppMouseMode(byte[] byteArray, int length);
    private static native AppRequestInput nativeParseAppRequestInput(byte[] byteArray, int length);
    private static native AppDataChannelState nativeParseAppDataChannelState(byte[] byteArray, int length);
    private static native AppDataChannelMessage nativeParseAppDataChannelMessage(byte[] byteArray, int length);

    /**
     * Notification kinds keyed by the integer code the native layer reports. The codes are not the
     * enum ordinals (UNKOWN is declared last but has code 0x00), so lookups compare getValue() and
     * must not use ordinal().
     */
    public enum NotificationType {
        APP_RESIZE(0x01),
        MOUSE_MODE(0x02),
        UPDATE_PLAYERS(0x03),
        APP_REQUEST_INPUT(0x04),
        GAMEPAD_OUTPUT(0x05),

        // special notification define
        DATACHANNEL_STATE(0x06),
        APP_DATA_CHANNEL_MESSAGE(0x07),
        kCursorStyle(0x08),

        kAiVoiceRealtimeParseresult(0x09),
        kAiVoiceResult(0x0A),
        kAiVoiceServiceStatus(0x0B),
        kAiVoiceErr(0x0C),

        kRtmpState(0x0D),
        kRtmpError(0x0E),
        kNotifyFeatures(0x0F),
        kServerStatics(0x10),

        /**
         * Fallback for code 0x00 and for any code not matched in
         * getNotificationTypeFromByteArrary, for example 0x11, 0x2A or a negative value.
         */
        UNKOWN(0x00);

        private final int value;

        NotificationType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Element type of the list that nativeParsePlayerList fills; instances are immutable once
     * built.
     */
    public static class PlayerDesc {

        private final int id;

        private final String nickName;

        private final boolean taskOwner;

        private final boolean controller;

        /**
         * Stores the values as given; nickName is not checked and may be null, which toString then
         * prints as the text null.
         */
        public PlayerDesc(int id, String nickName, boolean taskOwner, boolean controller) {
            this.id = id;
            this.nickName = nickName;
            this.taskOwner = taskOwner;
            this.controller = controller;
        }

        public int getId() {
            return id;
        }

        public boolean isController() {
            return controller;
        }

        public String getNickName() {
            return nickName;
        }

        public boolean isTaskOwner() {
            return taskOwner;
        }

        @Override
        public String toString() {
            return "PlayerDesc{" +
                    "id=" + id +
                    ", nickName='" + nickName + '\'' +
                    ", taskOwner=" + taskOwner +
                    ", controller=" + controller +
                    '}';
        }
    }

    /**
     * Result of parseAppResize; the class does no range checking, so zero or negative sizes are
     * stored exactly as decoded.
     */
    public static class AppResize {

        private final int width;

        private final int height;

        public AppResize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * Rectangle held by AppMouseMode. Its constructor takes the edges in the order top, left,
     * right, bottom, so arguments must follow that order; nothing checks that left is at most
     * right or that top is at most bottom.
     */
    public static class MouseLockRect {
        private final int top;

        private final int left;

        private final int right;

        private final int bottom;

        public MouseLockRect(int top, int left, int right, int bottom) {
            this.top = top;
            this.left = left;
            this.right = right;
            this.bottom = bottom;
        }

        public int getBottom() {
            return bottom;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }

        public int getTop() {
            return top;
        }
    }

    public static class AppMouseMode {

        private final boolean mouseShow;

        private final boolean mouseLock;

        private final boolean mouseRelative;

        private final MouseLockRect mouseLockRect;

        /**
         * Keeps the given rectangle reference as is, so a null rectangle is stored and later
         * returned by getMouseLockRect.
         */
        public AppMouseMode(boolean mouseShow, boolean mouseLock, boolean mouseRelative, MouseLockRect mouseLockRect) {
            this.mouseShow = mouseShow;
            this.mouseLock = mouseLock;
            this.mouseRelative = mouseRelative;
            this.mouseLockRect = mouseLockRect;
        }

        /**
         * Builds its own MouseLockRect from the four edges, passing them on in the same top, left,
         * right, bottom order, so getMouseLockRect is never null for an object made by this
         * constructor.
         */
        public AppMouseMode(boolean mouseShow, boolean mouseLock, boolean mouseRelative,
                            int top, int left, int right, int bottom) {
            this.mouseShow = mouseShow;
            this.mouseLock = mouseLock;
            this.mouseRelative = mouseRelative;
            this.mouseLockRect = new MouseLockRect(top, left, right, bottom);
        }

        public MouseLockRect getMouseLockRect() {
            return mouseLockRect;
        }

        public boolean isMouseLock() {
            return mouseLock;
        }

        public boolean isMouseRelative() {
            return mouseRelative;
        }

        public boolean isMouseShow() {
            return mouseShow;
        }
    }

    /**
     * Immutable holder of a user index and two motor speeds; nothing here limits the range of any
     * of the three values.
     */
    public static class GamepadOutput {

        private final int userIndex;

        private final int leftMotorSpeed;

        private final int rightMotorSpeed;

        public GamepadOutput(int userIndex, int leftMotorSpeed, int rightMotorSpeed) {
            this.userIndex = userIndex;
            this.leftMotorSpeed = leftMotorSpeed;
            this.rightMotorSpeed = rightMotorSpeed;
        }

        public int getLeftMotorSpeed() {
            return leftMotorSpeed;
        }

        public int getRightMotorSpeed() {
            return rightMotorSpeed;
        }

        public int getUserIndex() {
            return userIndex;
        }

        @Override
        public String toString() {
            return "GamepadOutput{" +
                    "userIndex=" + userIndex +
                    ", leftMotorSpeed=" + leftMotorSpeed +
                    ", rightMotorSpeed=" + rightMotorSpeed +
                    '}';
        }
    }

    /**
     * Result of parseAppRequestInput: a single flag, exposed through getInputMethodEnable.
     */
    public static class AppRequestInput {

        private final boolean inputMethodEnable;

        public AppRequestInput(boolean inputMethodEnable) {
            this.inputMethodEnable = inputMethodEnable;
        }

        public boolean getInputMethodEnable() {
            return inputMethodEnable;
        }

        @Override
        public String toString() {
            return "AppRequestInput{" +
                    "inputMethodEnable=" + inputMethodEnable +
                    '}';
        }
    }

    /**
     * Result of parseAppDataChannelState. Only the open flag is stored and isClose returns its
     * negation, so exactly one of isOpen and isClose is true for any instance.
     */
    public static class AppDataChannelState {

        private final boolean isOpen;

        public AppDataChannelState(boolean isOpen) {
            this.isOpen = isOpen;
        }

        public boolean isClose() {
            return !isOpen;
        }

        public boolean isOpen() {
            return isOpen;
        }

        @Override
        public String toString() {
            return "AppDataChannelState{" +
                    "isOpen=" + isOpen +
                    '}';
        }
    }

    /**
     * A data-channel message made of a binary-or-not flag plus a payload. It is returned by
     * nativeParseAppDataChannelMessage when decoding or built with the constructor, and
     * toByteArray encodes it back to bytes through native code.
     */
    public static class AppDataChannelMessage {

        private final boolean mIsBinaryMsg;
        private final byte[] mData;

        /**
         * Instance native method, unlike the static parsers: it writes the encoded message into
         * output and returns how many bytes of output are valid.
         */
        private native int nativeAssignByteArray(byte[] output, boolean isBinaryMsg,
                                                 byte[] data, int len);

        /**
         * Copies data so that later changes to the caller's array do not alter the message; a null
         * data throws NullPointerException here.
         */
        public AppDataChannelMessage(boolean isBinaryMsg, byte[] data) {
            this.mIsBinaryMsg = isBinaryMsg;
            this.mData = Arrays.copyOf(data, data.length);
        }

        /**
         * Returns the internal array itself rather than a copy, so a caller that modifies it
         * changes this message and what toByteArray later encodes.
         */
        public byte[] getData() {
            return mData;
        }

        public boolean isBinaryMsg() {
            return mIsBinaryMsg;
        }

        /**
         * Encodes into a buffer sized from the payload, then trims it to the length native code
         * reports. Example: a 10-byte payload gives a 266-byte buffer; if the native call returns
         * 14, the result is the first 14 bytes of that buffer.
         */
        public byte[] toByteArray() {
            // 256 extra bytes leave room for the message header written by native code
            byte outputArray[] = new byte[mData.length + 256];
            // Arrays.copyOf pads with zeros if len exceeds the buffer length and throws
            // NegativeArraySizeException if len is negative, so len must lie between 0 and
            // mData.length + 256.
            int len = nativeAssignByteArray(outputArray, mIsBinaryMsg, mData, mData.length);
            return Arrays.copyOf(outputArray, len);
        }

        @Override
        public String toString() {
            return "AppDataChannelMessage{" +
                    "isBinaryMsg=" + mIsBinaryMsg +
                    ", data=" + Arrays.toString(mData) +
                    '}';
        }
    }

    /**
     * Maps the native type code to an enum constant by testing each of the 16 known codes in turn;
     * the order of the tests does not matter because the codes are distinct. The length is read
     * outside any try, so a null array throws NullPointerException to the caller, unlike the
     * parsers below. Example: code 0x0A returns kAiVoiceResult, while 0 or 0x2A falls through to
     * UNKOWN.
     */
    public static NotificationType getNotificationTypeFromByteArrary(byte[] byteArray){
        int int_type = nativeGetNotificationType(byteArray, byteArray.length);

        if(int_type == NotificationType.APP_RESIZE.getValue()) {
            return NotificationType.APP_RESIZE;
        }

        if(int_type == NotificationType.MOUSE_MODE.getValue()) {
            return NotificationType.MOUSE_MODE;
        }

        if(int_type == NotificationType.UPDATE_PLAYERS.getValue()) {
            return NotificationType.UPDATE_PLAYERS;
        }

        if(int_type == NotificationType.APP_REQUEST_INPUT.getValue()) {
            return NotificationType.APP_REQUEST_INPUT;
        }

        if(int_type == NotificationType.GAMEPAD_OUTPUT.getValue()) {
            return NotificationType.GAMEPAD_OUTPUT;
        }

        if(int_type == NotificationType.DATACHANNEL_STATE.getValue()) {
            return NotificationType.DATACHANNEL_STATE;
        }

        if(int_type == NotificationType.APP_DATA_CHANNEL_MESSAGE.getValue()) {
            return NotificationType.APP_DATA_CHANNEL_MESSAGE;
        }

        if(int_type == NotificationType.kCursorStyle.getValue()) {
            return NotificationType.kCursorStyle;
        }

        if(int_type == NotificationType.kAiVoiceRealtimeParseresult.getValue()) {
            return NotificationType.kAiVoiceRealtimeParseresult;
        }
        if(int_type == NotificationType.kAiVoiceResult.getValue()) {
            return NotificationType.kAiVoiceResult;
        }
        if(int_type == NotificationType.kAiVoiceServiceStatus.getValue()) {
            return NotificationType.kAiVoiceServiceStatus;
        }
        if(int_type == NotificationType.kAiVoiceErr.getValue()) {
            return NotificationType.kAiVoiceErr;
        }

        if(int_type == NotificationType.kRtmpState.getValue()) {
            return NotificationType.kRtmpState;
        }
        if(int_type == NotificationType.kRtmpError.getValue()) {
            return NotificationType.kRtmpError;
        }

        // kServerStatics is tested before kNotifyFeatures, the reverse of their declaration order;
        // this has no effect, since each code matches at most one test.
        if(int_type == NotificationType.kServerStatics.getValue()) {
            return NotificationType.kServerStatics;
        }

        if(int_type == NotificationType.kNotifyFeatures.getValue()) {
            return NotificationType.kNotifyFeatures;
        }

        return NotificationType.UNKOWN;
    }

    /**
     * Returns a fresh list filled by native code, or null if the call throws an Exception, so
     * callers must tell a null failure apart from an empty list. A null byteArray fails on
     * byteArray.length inside the try and so also returns null. On failure, any entries already
     * added are discarded along with the list.
     */
    public static List<PlayerDesc> parsePlayerList(byte[] byteArray) {
        List<PlayerDesc> playerDescList = new ArrayList<>();
        try {
            nativeParsePlayerList(byteArray, byteArray.length, playerDescList);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "parse player list failed." + e.getLocalizedMessage());
            return null;
        }
        return playerDescList;
    }

    /**
     * Returns the native result, or null when the call throws an Exception, including the
     * NullPointerException from a null byteArray. Errors such as UnsatisfiedLinkError are not
     * caught and propagate to the caller. The three parsers that follow use the same pattern.
     */
    public static AppResize parseAppResize(byte[] byteArray) {
        AppResize ret = null;
        try {
            ret = nativeParseAppResize(byteArray, byteArray.length);
        }catch (Exception e) {
            Log.w(TAG, "parse app size failed  " + e.getMessage());
        }
        return ret;
    }

    /**
     * Because failure is reported as null, callers need a null check before reading any of the
     * mouse flags or the rectangle.
     */
    public static AppMouseMode parseAppMouseMode(byte[] byteArray) {
        AppMouseMode ret = null;
        try {
            ret = nativeParseAppMouseMode(byteArray, byteArray.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app mouse mode failed " + e.getMessage());
        }
        return ret;
    }

    public static AppRequestInput parseAppRequestInput(byte[] byteArray) {
        AppRequestInput ret = null;
        try {
            ret = nativeParseAppRequestInput(byteArray, byteArray.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app app request intput failed " + e.getMessage());
        }
        return ret;
    }

    public static AppDataChannelState parseAppDataChannelState(byte[] byteArray) {
        AppDataChannelState ret = null;
        try {
            ret = nativeParseAppDataChannelState(byteArray, byteArray.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app datachannel state failed " + e.getMessage());
        }
        return ret;
    }

    /**
     * Decoding counterpart of AppDataChannelMessage.toByteArray; returns null when the native call
     * throws an Exception.
     */
    public static AppDataChannelMessage parseAppDataChannelMessage(byte[] byteArray) {
        AppDataChannelMessage ret = null;
        try {
            ret = nativeParseAppDataChannelMessage(byteArray, byteArray.length);
        } catch (Exception e) {
            Log.w(TAG, "parse app datachannelmessage " + e.getMessage());
        }
        return ret;
    }

    /**
     * Cursor style decoded by parse. Unlike the earlier result types, its fields are public and
     * non-final, so any holder of an instance can change them after parsing.
     */
    public static class SyncCursorStyle{

        /**
         * These are static but not final, so assigning to one changes the value seen by all code
         * in the process; the twelve values run from 0 to 11.
         */
        public static int CursorType_ARROW = 0;
        public static int CursorType_IBEAM = 1;
        public static int CursorType_WAIT = 2;
        public static int CursorType_CROSS = 3;
        public static int CursorType_SIZENWSE = 4;
        public static int CursorType_SIZENESW = 5;
        public static int CursorType_SIZEWE = 6;
        public static int CursorType_SIZENS = 7;
        public static int CursorType_SIZEALL = 8;
        public static int CursorType_NO = 9;
        public static int CursorType_HAND = 10;
        public static int CursorType_CUSTOM = 11;

        public int type;
        public int hot_x;
        public int hot_y;
        public int width;
        public int height;

        /**
         * Set from the constructor's custom argument, which is stored unchecked and may be null.
         */
        public String custom_base64;

        private native static SyncCursorStyle nativeParse(byte[] byteArray, int len);

        public SyncCursorStyle(int type, int hot_x, int hot_y, int width, int height, String custom) {
            this.type = type;
            this.hot_x = hot_x;
            this.hot_y = hot_y;
            this.width = width;
            this.height = height;
            this.custom_base64 = custom;
        }

        /**
         * Returns the native result, or null on an Exception. Unlike the outer-class parsers, it
         * prints the stack trace instead of logging through TAG. Every nested parse method below
         * follows this same pattern.
         */
        public static SyncCursorStyle parse(byte[] byteArray){
            SyncCursorStyle ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        public String getCustom_base64() {
            return custom_base64;
        }

        public int getHeight() {
            return height;
        }

        public int getHot_x() {
            return hot_x;
        }

        public int getHot_y() {
            return hot_y;
        }

        public int getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        @Override
        public String toString() {
            return "SyncCursorStyle{" +
                    "type=" + type +
                    ", hot_x=" + hot_x +
                    ", hot_y=" + hot_y +
                    ", width=" + width +
                    ", height=" + height +
                    ", custom_base64='" + custom_base64 + '\'' +
                    '}';
        }
    }

    /**
     * Has the same shape as AiVoiceResult and AivoiceError, an int id plus a text, but each class
     * has its own nativeParse, so a parse result of one type is never an instance of the others.
     */
    public static class AiVoiceRealTimeParseResult {
        public int voice_id;
        public String text;

        private native static AiVoiceRealTimeParseResult nativeParse(byte[] byteArray, int len);

        @Override
        public String toString() {
            return "AiVoiceRealTimeParseResult{" +
                    "voice_id=" + voice_id +
                    ", text='" + text + '\'' +
                    '}';
        }

        public AiVoiceRealTimeParseResult(int voice_id, String text) {
            this.voice_id = voice_id;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public int getVoice_id() {
            return voice_id;
        }

        public static AiVoiceRealTimeParseResult parse(byte[] byteArray){
            AiVoiceRealTimeParseResult ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * Fields are public and mutable like those of AiVoiceRealTimeParseResult; toString differs
     * only in the class name it prints.
     */
    public static class AiVoiceResult {
        public int voice_id;
        public String text;

        private native static AiVoiceResult nativeParse(byte[] byteArray, int len);


        @Override
        public String toString() {
            return "AiVoiceResult{" +
                    "voice_id=" + voice_id +
                    ", text='" + text + '\'' +
                    '}';
        }

        public AiVoiceResult(int voice_id, String text) {
            this.voice_id = voice_id;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public int getVoice_id() {
            return voice_id;
        }


        public static AiVoiceResult parse(byte[] byteArray){
            AiVoiceResult ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * Success flag plus a reason string; the reason may be null, since the constructor stores
     * whatever it is given.
     */
    public static class AiVoiceServiceStatus {
        public boolean success;
        public String reason;

        private native static AiVoiceServiceStatus nativeParse(byte[] byteArray, int len);

        @Override
        public String toString() {
            return "AiVoiceServiceStatus{" +
                    "success=" + success +
                    ", reason='" + reason + '\'' +
                    '}';
        }

        public AiVoiceServiceStatus(boolean success, String reason) {
            this.success = success;
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }

        public boolean isSuccess() {
            return success;
        }

        public static AiVoiceServiceStatus parse(byte[] byteArray){
            AiVoiceServiceStatus ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    public static class AivoiceError {
        public int voice_id;
        public String text;

        private native static AivoiceError nativeParse(byte[] byteArray, int len);

        @Override
        public String toString() {
            return "AivoiceError{" +
                    "voice_id=" + voice_id +
                    ", text='" + text + '\'' +
                    '}';
        }

        public AivoiceError(int voice_id, String text) {
            this.voice_id = voice_id;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public int getVoice_id() {
            return voice_id;
        }

        public static AivoiceError parse(byte[] byteArray){
            AivoiceError ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * No constants for state are defined here, so the value is passed through as the raw int
     * decoded by native code, and desc is stored unchecked.
     */
    public static class Rtmp_State {
        public int state;
        public String desc;

        private native static Rtmp_State nativeParse(byte[] byteArray, int len);

        @Override
        public String toString() {
            return "Rtmp_State{" +
                    "state=" + state +
                    ", desc='" + desc + '\'' +
                    '}';
        }

        public Rtmp_State(int state, String desc) {
            this.state = state;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public int getState() {
            return state;
        }

        public static Rtmp_State parse(byte[] byteArray){
            Rtmp_State ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * Same layout as Rtmp_State, with an int error code in place of the state; both fields are
     * public and can be reassigned after parsing.
     */
    public static class Rtmp_Error {
        public int error;
        public String desc;

        private native static Rtmp_Error nativeParse(byte[] byteArray, int len);

        @Override
        public String toString() {
            return "Rtmp_Error{" +
                    "error=" + error +
                    ", desc='" + desc + '\'' +
                    '}';
        }

        public Rtmp_Error(int error, String desc) {
            this.error = error;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public int getError() {
            return error;
        }

        public static Rtmp_Error parse(byte[] byteArray){
            Rtmp_Error ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * Six independent capability flags returned together by parse. A null result from parse means
     * the decode failed, not that every feature is off.
     */
    public static class NotifyFeatures {
        public boolean game_pad;
        public boolean aivoice;
        public boolean vcam;
        public boolean rtmp;
        public boolean audio_input;
        public boolean off_screen;

        private native static NotifyFeatures nativeParse(byte[] byteArray, int len);

        public NotifyFeatures(boolean game_pad, boolean aivoice, boolean vcam, boolean rtmp, boolean audio_input, boolean off_screen) {
            this.game_pad = game_pad;
            this.aivoice = aivoice;
            this.vcam = vcam;
            this.rtmp = rtmp;
            this.audio_input = audio_input;
            this.off_screen = off_screen;
        }

        @Override
        public String toString() {
            return "NotifyFeatures{" +
                    "game_pad=" + game_pad +
                    ", aivoice=" + aivoice +
                    ", vcam=" + vcam +
                    ", rtmp=" + rtmp +
                    ", audio_input=" + audio_input +
                    ", off_screen=" + off_screen +
                    '}';
        }

        public static NotifyFeatures parse(byte[] byteArray){
            NotifyFeatures ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }


        public boolean isAivoice() {
            return aivoice;
        }


        public boolean isAudio_input() {
            return audio_input;
        }

        public boolean isGame_pad() {
            return game_pad;
        }


        public boolean isOff_screen() {
            return off_screen;
        }

        public boolean isRtmp() {
            return rtmp;
        }

        public boolean isVcam() {
            return vcam;
        }
    }

    /**
     * Six float measurements grouped as a delay and a frame rate for each of the capture, render
     * and encoder stages; nothing here converts or checks their units.
     */
    public static class ServerStatics {
        public float captureDelay;
        public float captureFramerate;

        public float renderDelay;
        public float renderFramerate;

        public float encoderDelay;
        public float encoderFramerate;

        private native static ServerStatics nativeParse(byte[] byteArray, int len);

        @Override
        public String toString() {
            return "ServerStatics{" +
                    "captureDelay=" + captureDelay +
                    ", captureFramerate=" + captureFramerate +
                    ", renderDelay=" + renderDelay +
                    ", renderFramerate=" + renderFramerate +
                    ", encoderDelay=" + encoderDelay +
                    ", encoderFramerate=" + encoderFramerate +
                    '}';
        }

        /**
         * Arguments alternate between delay and frame rate for each stage; because all six are
         * float, swapping two adjacent arguments compiles and silently mixes up the pairs.
         */
        public ServerStatics(float captureDelay, float captureFramerate, float renderDelay, float renderFramerate, float encoderDelay, float encoderFramerate) {
            this.captureDelay = captureDelay;
            this.captureFramerate = captureFramerate;
            this.renderDelay = renderDelay;
            this.renderFramerate = renderFramerate;
            this.encoderDelay = encoderDelay;
            this.encoderFramerate = encoderFramerate;
        }

        public static ServerStatics parse(byte[] byteArray){
            ServerStatics ret = null;
            try {
                ret = nativeParse(byteArray, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        public float getCaptureDelay() {
            return captureDelay;
        }

        public float getCaptureFramerate() {
            return captureFramerate;
        }

        public float getEncoderDelay() {
            return encoderDelay;
        }

        public float getEncoderFramerate() {
            return encoderFramerate;
        }

        public float getRenderDelay() {
            return renderDelay;
        }

        public float getRenderFramerate() {
            return renderFramerate;
        }
    }

}
