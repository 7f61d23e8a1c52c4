/*
 * Packs client input and control events into byte arrays through native encoders. The covered
 * events are touch, mouse, keyboard, gamepad, text, streaming, voice and client statistics. Each
 * nested class holds one event's values. Its toByteArray allocates a fresh scratch buffer of
 * MAX_BUFFER_LEN bytes, plus the byte size of any string or audio payload, and passes it with the
 * fields to its own private native nativeAssignByteArray, which returns a byte count. The buffer
 * is then cut to that count. The classes share only the size constant and the MouseKey enum, and
 * no encoding call depends on an earlier one.
 */
package com.evvirex.lib_sr.input;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Only a container for the nested event classes; it has no fields or methods of its own and is
 * never instantiated here.
 */
public class ClientInput {
    /**
     * Base scratch size for every encoder. Fixed-shape events allocate exactly this many bytes,
     * and the string and audio events add their payload's byte length on top. The size of the
     * returned array comes from the native return value, not from this constant.
     */
    private static final int MAX_BUFFER_LEN = 256;

    /**
     * Five float metrics are handed to the encoder by position. Because all five share one type,
     * swapping two arguments in the native call below would still compile and silently encode the
     * wrong metric in each slot.
     */
    public static class ClientStatics {
        /**
         * These initial values never reach the encoder through the constructor path, because the
         * only constructor assigns all five fields. The fields are public, so direct writes after
         * construction do change what toByteArray encodes.
         */
        public float bytesReceivedInSecond= 1.0f;
        public float rtt = 2.0f;
        public float packageLostInSecond = 3.0f;
        public float decodeDelay = 4.0f;
        public float totalProcessDelay = 5.0f;


        public ClientStatics(float bytesReceivedInSecond,
                             float rtt,
                             float packageLostInSecond,
                             float decodeDelay,
                             float totalProcessDelay) {
            this.bytesReceivedInSecond = bytesReceivedInSecond;
            this.rtt = rtt;
            this.packageLostInSecond = packageLostInSecond;
            this.decodeDelay = decodeDelay;
            this.totalProcessDelay = totalProcessDelay;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            // Every toByteArray in this file follows the same three steps: allocate a new zeroed
            // buffer, let the native method fill it, then trim. Allocating per call means an
            // instance can be encoded any number of times with no leftover bytes from a previous
            // call.
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // The native method writes into the array in place and returns how many leading bytes
            // form the encoded message. The fields are read at call time, so later changes to the
            // public fields show up in the next encoding.
            int length = nativeAssignByteArray(
                    buffer,
                    bytesReceivedInSecond,
                    rtt,
                    packageLostInSecond,
                    decodeDelay,
                    totalProcessDelay
            );
            // Arrays.copyOf returns a new array of exactly length bytes. A return of 10 yields the
            // first 10 bytes of the 256-byte buffer. A negative length throws
            // NegativeArraySizeException, and a length above 256 would pad the copy with zeros
            // rather than fail.
            return Arrays.copyOf(buffer, length);
        }

        /**
         * This is an instance native method, so the encoder also receives the object reference.
         * Calling it before its native implementation is linked throws UnsatisfiedLinkError from
         * toByteArray.
         */
        private native int nativeAssignByteArray(
                byte[] buffer,
                float bytesReceivedInSecond,
                float rtt,
                float packageLostInSecond,
                float decodeDelay,
                float totalProcessDelay);

        @Override
        public String toString() {
            return "ClientStatics{" +
                    "bytesReceivedInSecond=" + bytesReceivedInSecond +
                    ", rtt=" + rtt +
                    ", packageLostInSecond=" + packageLostInSecond +
                    ", decodeDelay=" + decodeDelay +
                    ", totalProcessDelay=" + totalProcessDelay +
                    '}';
        }
    }

    /**
     * Holds one public int bitrate, encoded as the only value of this message.
     */
    public static class VideoReconfigure {

        public int bitrate;

        public VideoReconfigure(int bitrate) {
            this.bitrate = bitrate;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            // There is no variable payload, so the fixed base size is the whole scratch space.
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    bitrate
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int bitrate);

        @Override
        public String toString() {
            return "VideoReconfigure{" +
                    "bitrate=" + bitrate +
                    '}';
        }
    }

    /**
     * A single public boolean is the entire content of this message, and the JNI layer receives it
     * as a Java boolean.
     */
    public static class RtmpStop {

        public boolean flag;

        public RtmpStop(boolean flag) {
            this.flag = flag;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    flag
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                boolean flag);

        @Override
        public String toString() {
            return "RtmpStop{" +
                    "flag=" + flag +
                    '}';
        }
    }

    /**
     * Carries nine public values for the encoder. Two are strings (path and key) and the rest are
     * ints and booleans. All are passed positionally, so the argument order in the native call
     * must match the native signature below.
     */
    public static class RtmpStart {

        public int width;
        public int height;
        public int framerate;
        public int bitrate;
        public String path;
        public String key;
        public boolean reconnect;
        public int reconnect_retries;
        public boolean voice;

        public RtmpStart(int width,
                         int height,
                         int framerate,
                         int bitrate,
                         String path,
                         String key,
                         boolean reconnect,
                         int reconnect_retries,
                         boolean voice) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            this.bitrate = bitrate;
            this.path = path;
            this.key = key;
            this.reconnect = reconnect;
            this.reconnect_retries = reconnect_retries;
            this.voice = voice;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            // The buffer grows by the UTF-8 byte length of path and key. For example, a 40-byte path
            // and a 16-byte key give 256 + 40 + 16 = 312 bytes. Both must be non-null, or this
            // line throws NullPointerException before the encoder runs.
            byte[] buffer = new byte[MAX_BUFFER_LEN + path.getBytes(StandardCharsets.UTF_8).length+ key.getBytes(StandardCharsets.UTF_8).length];
            // The encoder gets the Java Strings themselves rather than pre-encoded bytes. The
            // headroom it receives was sized from the UTF-8 byte counts computed just above.
            int length = nativeAssignByteArray(
                    buffer,
                    width,
                    height,
                    framerate,
                    bitrate,
                    path,
                    key,
                    reconnect,
                    reconnect_retries,
                    voice
            );
            // The trimmed result can be shorter or longer than 256 bytes, depending on the string
            // lengths and the count the encoder reports.
            return Arrays.copyOf(buffer, length);
        }

        /**
         * Nine arguments follow the buffer in the same order as the fields are declared. This
         * includes reconnect_retries, which is passed as a plain int with no range check on the
         * Java side.
         */
        private native int nativeAssignByteArray(
                byte[] buffer,
                int width,
                int height,
                int framerate,
                int bitrate,
                String path,
                String key,
                boolean reconnect,
                int reconnect_retries,
                boolean voice);

        @Override
        public String toString() {
            return "RtmpStart{" +
                    "width=" + width +
                    ", height=" + height +
                    ", framerate=" + framerate +
                    ", bitrate=" + bitrate +
                    ", path='" + path + '\'' +
                    ", key='" + key + '\'' +
                    ", reconnect=" + reconnect +
                    ", reconnect_retries=" + reconnect_retries +
                    ", voice=" + voice +
                    '}';
        }
    }

    /**
     * Pairs an int voice_id with a text string. Only the text makes the buffer size vary.
     */
    public static class AiVoiceText {

        public int voice_id;
        public String text;

        public AiVoiceText(int voice_id, String text) {
            this.voice_id = voice_id;
            this.text = text;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            // The buffer grows by the text's UTF-8 byte length, so 100 ASCII chars give a 356-byte
            // buffer. text must be non-null or this line throws NullPointerException.
            byte[] buffer = new byte[MAX_BUFFER_LEN + text.getBytes(StandardCharsets.UTF_8).length];
            // As with RtmpStart, the String is passed as is and not converted to bytes here.
            int length = nativeAssignByteArray(
                    buffer,
                    voice_id,
                    text
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int voice_id,
                String text);

        @Override
        public String toString() {
            return "AiVoiceText{" +
                    "voice_id=" + voice_id +
                    ", text='" + text + '\'' +
                    '}';
        }
    }

    /**
     * Carries only voice_id. It differs from the start and stop messages only by which native
     * method encodes it.
     */
    public static class AiVoiceStreamReset {

        public int voice_id;

        public AiVoiceStreamReset(int voice_id) {
            this.voice_id = voice_id;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            // The fixed 256-byte buffer is enough headroom because the only payload is one int.
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    voice_id
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int voice_id);

        @Override
        public String toString() {
            return "AiVoiceStreamReset{" +
                    "voice_id=" + voice_id +
                    '}';
        }
    }

    /**
     * Same shape as AiVoiceStreamReset; only the native encoder bound to this class differs.
     */
    public static class AiVoiceStreamStop {

        public int voice_id;

        public AiVoiceStreamStop(int voice_id) {
            this.voice_id = voice_id;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    voice_id
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int voice_id);

        @Override
        public String toString() {
            return "AiVoiceStreamStop{" +
                    "voice_id=" + voice_id +
                    '}';
        }
    }

    /**
     * One slice of raw audio tagged with voice_id and slice_id. The audio array is stored by
     * reference, so changing it after construction changes what the next toByteArray sends.
     */
    public static class AiVoiceStreamSlice {

        public int voice_id;
        public int slice_id;
        public byte[] audio;

        public AiVoiceStreamSlice(int voice_id, int slice_id, byte[] audio) {
            this.voice_id = voice_id;
            this.slice_id = slice_id;
            this.audio = audio;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            // The buffer grows by the raw audio length. A 960-byte slice gives 256 + 960 = 1216
            // bytes. A null audio array throws NullPointerException here, before the encoder runs.
            byte[] buffer = new byte[MAX_BUFFER_LEN + audio.length];
            // The whole audio array is always sent, because the length argument is audio.length
            // and there is no offset parameter. An empty array passes a length of 0 and a 256-byte
            // buffer.
            int length = nativeAssignByteArray(
                    buffer,
                    voice_id,
                    slice_id,
                    audio,
                    audio.length);
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int voice_id,
                int slice_id,
                byte[] audio,
                int length);

        @Override
        public String toString() {
            // Arrays.toString prints every audio byte, so the string grows with the slice. A
            // 960-byte slice produces several thousand characters.
            return "AiVoiceStreamSlice{" +
                    "voice_id=" + voice_id +
                    ", slice_id=" + slice_id +
                    ", audio=" + Arrays.toString(audio) +
                    '}';
        }
    }

    /**
     * Same shape as the reset and stop messages, with voice_id as the only value.
     */
    public static class AiVoiceStreamStart {

        public int voice_id;

        public AiVoiceStreamStart(int voice_id) {
            this.voice_id = voice_id;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    voice_id
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int voice_id);

        @Override
        public String toString() {
            return "AiVoiceStreamStart{" +
                    "voice_id=" + voice_id +
                    '}';
        }
    }

    /**
     * 移动
     */
    public static class TouchMove {

        /**
         * All four fields are private with no getters or setters. Once constructed, the values can
         * only leave through toByteArray or toString.
         */
        private int px;
        private int py;
        private long timestamp;
        private int id;

        public TouchMove(int px, int py, long timestamp, int id) {
            this.px = px;
            this.py = py;
            this.timestamp = timestamp;
            this.id = id;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            // Two ints, a long timestamp and an int id are encoded. The timestamp is passed as a
            // full 64-bit long, with no narrowing on the Java side.
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    px,
                    py,
                    timestamp,
                    id
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int px,
                int py,
                long timestamp,
                int id);

        @Override
        public String toString() {
            return "TouchMove{" +
                    "px=" + px +
                    ", py=" + py +
                    ", timestamp=" + timestamp +
                    ", id=" + id +
                    '}';
        }
    }



    /**
     * 按下
     */
    public static class TouchDown {

        /**
         * Same layout as TouchMove. Only the class, and so the native encoder it binds to, tells a
         * press apart from a move.
         */
        private int px;
        private int py;
        private long timestamp;
        private int id;

        public TouchDown(int px, int py, long timestamp, int id) {
            this.px = px;
            this.py = py;
            this.timestamp = timestamp;
            this.id = id;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    px,
                    py,
                    timestamp,
                    id
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int px,
                int py,
                long timestamp,
                int id);

        @Override
        public String toString() {
            return "TouchDown{" +
                    "px=" + px +
                    ", py=" + py +
                    ", timestamp=" + timestamp +
                    ", id=" + id +
                    '}';
        }
    }

    /**
     * 离开
     */
    public static class TouchUp {

        /**
         * Same four fields as TouchDown and TouchMove, encoded by this class's own native method.
         */
        private int px;
        private int py;
        private long timestamp;
        private int id;

        public TouchUp(int px, int py, long timestamp, int id) {
            this.px = px;
            this.py = py;
            this.timestamp = timestamp;
            this.id = id;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    px,
                    py,
                    timestamp,
                    id
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int px,
                int py,
                long timestamp,
                int id);

        @Override
        public String toString() {
            return "TouchUp{" +
                    "px=" + px +
                    ", py=" + py +
                    ", timestamp=" + timestamp +
                    ", id=" + id +
                    '}';
        }
    }

    /**
     * The name Triger is kept as spelled, because the native encoder for this class is tied to the
     * class name.
     */
    public static class GamepadInputTriger {

        private int userIndex;
        private boolean isLeft;
        private int value;

        /**
         * No setters exist, so an instance made with this constructor always encodes userIndex 0,
         * isLeft false and value 0.
         */
        public GamepadInputTriger() {

        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // The boolean isLeft is passed between two ints, and the native signature below must
            // keep that same order.
            int length = nativeAssignByteArray(
                    buffer,
                    userIndex,
                    isLeft,
                    value
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int userIndex,
                boolean isLeft,
                int value);

        @Override
        public String toString() {
            return "GamepadInputTriger{" +
                    "userIndex=" + userIndex +
                    ", isLeft=" + isLeft +
                    ", value=" + value +
                    '}';
        }

        /**
         * The only way to set real values, because the fields are private and no setter exists.
         */
        public GamepadInputTriger(int userIndex, boolean isLeft, int value) {
            this.userIndex = userIndex;
            this.isLeft = isLeft;
            this.value = value;
        }
    }

    /**
     * Four stick axes plus a user index. Values can be set through the full constructor or through
     * the chained setters on an instance made with the no-arg constructor.
     */
    public static class GamepadInputJoyStickStates {

        private int userIndex;
        private int thumbLX;
        private int thumbLY;
        private int thumbRX;
        private int thumbRY;

        /**
         * The fields start at 0 until setters are called, so an unset axis encodes as 0.
         */
        public GamepadInputJoyStickStates() {
        }

        /**
         * Each setter returns this so calls can be chained, for example new
         * GamepadInputJoyStickStates().setUserIndex(1).setThumbLX(100). Setting the same axis
         * twice keeps only the last value.
         */
        public GamepadInputJoyStickStates setThumbLX(int thumbLX) {
            this.thumbLX = thumbLX;
            return this;
        }

        public GamepadInputJoyStickStates setThumbLY(int thumbLY) {
            this.thumbLY = thumbLY;
            return this;
        }

        public GamepadInputJoyStickStates setThumbRX(int thumbRX) {
            this.thumbRX = thumbRX;
            return this;
        }

        public GamepadInputJoyStickStates setThumbRY(int thumbRY) {
            this.thumbRY = thumbRY;
            return this;
        }

        public GamepadInputJoyStickStates setUserIndex(int userIndex) {
            this.userIndex = userIndex;
            return this;

        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // Reads whatever the setters left in the fields at this moment. Setting fields after
            // one encoding and encoding again gives a different message from the same object.
            int length = nativeAssignByteArray(
                    buffer,
                    userIndex,
                    thumbLX,
                    thumbLY,
                    thumbRX,
                    thumbRY
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int userIndex,
                int thumbLX,
                int thumbLY,
                int thumbRX,
                int thumbRY);

        @Override
        public String toString() {
            return "GamepadInputJoyStickStates{" +
                    "userIndex=" + userIndex +
                    ", thumbLX=" + thumbLX +
                    ", thumbLY=" + thumbLY +
                    ", thumbRX=" + thumbRX +
                    ", thumbRY=" + thumbRY +
                    '}';
        }

        public GamepadInputJoyStickStates(int userIndex, int thumbLX, int thumbLY, int thumbRX, int thumbRY) {
            this.userIndex = userIndex;
            this.thumbLX = thumbLX;
            this.thumbLY = thumbLY;
            this.thumbRX = thumbRX;
            this.thumbRY = thumbRY;
        }
    }

    /**
     * Unlike the trigger class, this one has both getters and chained setters, so one instance can
     * be reused for several button releases.
     */
    public static class GamepadInputButtonUp {

        private int userIndex;
        private int button;

        public GamepadInputButtonUp(int userIndex, int button) {
            this.userIndex = userIndex;
            this.button = button;
        }

        public int getButton() {
            return button;
        }

        public int getUserIndex() {
            return userIndex;
        }

        /**
         * Returns this for chaining. The new value only takes effect at the next toByteArray call.
         */
        public GamepadInputButtonUp setButton(int button) {
            this.button = button;
            return this;
        }

        public GamepadInputButtonUp setUserIndex(int userIndex) {
            this.userIndex = userIndex;
            return this;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // Only userIndex and button are encoded. A release carries no repeat flag, unlike
            // GamepadInputButtonDown.
            int length = nativeAssignByteArray(
                    buffer,
                    userIndex,
                    button
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int userIndex,
                int button
        );

        @Override
        public String toString() {
            return "GamepadInputButtonUp{" +
                    "userIndex=" + userIndex +
                    ", button=" + button +
                    '}';
        }
    }

    /**
     * Adds an isRepeat flag to the user index and button that the release message carries.
     */
    public static class GamepadInputButtonDown {

        private int userIndex;
        private int button;
        private boolean isRepeat;

        /**
         * Leaves userIndex 0, button 0 and isRepeat false until the chained setters change them.
         */
        public GamepadInputButtonDown() {

        }

        public int getButton() {
            return button;
        }

        public int getUserIndex() {
            return userIndex;
        }

        public boolean isRepeat() {
            return isRepeat;
        }

        public GamepadInputButtonDown setButton(int button) {
            this.button = button;
            return this;
        }

        /**
         * Writes the isRepeat field, which the getter isRepeat() returns and toByteArray encodes
         * as its last argument.
         */
        public GamepadInputButtonDown setRepeat(boolean repeat) {
            isRepeat = repeat;
            return this;
        }

        public GamepadInputButtonDown setUserIndex(int userIndex) {
            this.userIndex = userIndex;
            return this;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    userIndex,
                    button,
                    isRepeat
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int userIndex,
                int button,
                boolean isRepeat
        );

        @Override
        public String toString() {
            return "GamepadInputButtonDown{" +
                    "userIndex=" + userIndex +
                    ", button=" + button +
                    ", isRepeat=" + isRepeat +
                    '}';
        }

        public GamepadInputButtonDown(int userIndex, int button, boolean isRepeat) {
            this.userIndex = userIndex;
            this.button = button;
            this.isRepeat = isRepeat;
        }
    }

    /**
     * Carries one string of typed text, with no other fields.
     */
    public static class TextInput {

        private String content;

        public TextInput(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }


        //转换成byte数组
        public byte[] toByteArray() {
            // The headroom is the UTF-8 byte count, not the char count. Two CJK characters take 3
            // bytes each, giving 256 + 6 = 262. A null content throws NullPointerException here.
            byte[] buffer = new byte[MAX_BUFFER_LEN + content.getBytes(StandardCharsets.UTF_8).length];
            int length = nativeAssignByteArray(
                    buffer,
                    content
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                String content);
    }

    /**
     * A single boolean enable is the whole message. It has a getter but no setter.
     */
    public static class RequestController {

        private boolean enable;

        public RequestController(boolean enable) {
            this.enable = enable;
        }

        public boolean isEnable() {
            return enable;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    enable
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                boolean enable);
    }

    /**
     * Carries one int userId, which is fixed at construction.
     */
    public static class DispatchController {

        private int userId;

        public DispatchController(int userId) {
            this.userId = userId;
        }

        public int getUserId() {
            return userId;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    userId
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int userId);
    }

    /**
     * Has no fields and uses the implicit default constructor, so every instance encodes the same
     * message.
     */
    public static class ClientLeave {


        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // The buffer is the encoder's only argument, so the returned length depends on nothing
            // in this object.
            int length = nativeAssignByteArray(
                    buffer
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer);
    }

    /**
     * Holds one boolean capsLockState, sent as the only value of this message.
     */
    public static class ClientEnter {

        private boolean capsLockState;

        public ClientEnter(boolean capsLockState) {
            this.capsLockState = capsLockState;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    capsLockState
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                boolean capsLockState);
    }

    /**
     * A cursor position plus a wheel amount. The name delata is kept as spelled and is passed as
     * the third int.
     */
    public static class MouseWheel {

        private int poseX = 0;
        private int poseY = 0;
        /**
         * Like the position fields, this initializer is replaced by the only constructor, so it
         * never reaches the encoder.
         */
        private int delata = 0;

        public MouseWheel(int poseX, int poseY, int delata) {
            this.poseX = poseX;
            this.poseY = poseY;
            this.delata = delata;
        }

        public int getDelata() {
            return delata;
        }

        public int getPoseX() {
            return poseX;
        }

        public int getPoseY() {
            return poseY;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    poseX,
                    poseY,
                    delata
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int poseX,
                int poseY,
                int delata);
    }

    /**
     * A mouse button release at a position. The button is held as an enum and converted to its int
     * value only when encoding.
     */
    public static class MouseUp {

        private int poseX = 0;
        private int poseY = 0;
        /**
         * The constructor overwrites this default, even with null. A null key is stored without
         * complaint and only fails in toByteArray.
         */
        private MouseKey mouseKey = MouseKey.MOUSE_KEY_LEFT;

        public MouseUp(int poseX, int poseY, MouseKey mouseKey) {
            this.poseX = poseX;
            this.poseY = poseY;
            this.mouseKey = mouseKey;
        }

        public MouseKey getMouseKey() {
            return mouseKey;
        }

        public int getPoseX() {
            return poseX;
        }

        public int getPoseY() {
            return poseY;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // mouseKey.getValue() maps MOUSE_KEY_RIGHT to 1, so the encoder receives plain ints
            // for the position and the button. A null mouseKey throws NullPointerException on this
            // call.
            int length = nativeAssignByteArray(
                    buffer,
                    poseX,
                    poseY,
                    mouseKey.getValue()
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int poseX,
                int poseY,
                int mouseKey);
    }

    /**
     * Same fields and encoding path as MouseUp; only the class-bound native encoder differs.
     */
    public static class MouseDown {

        private int poseX = 0;
        private int poseY = 0;
        private MouseKey mouseKey = MouseKey.MOUSE_KEY_LEFT;

        public MouseDown(int poseX, int poseY, MouseKey mouseKey) {
            this.poseX = poseX;
            this.poseY = poseY;
            this.mouseKey = mouseKey;
        }

        public MouseKey getMouseKey() {
            return mouseKey;
        }

        public int getPoseX() {
            return poseX;
        }

        public int getPoseY() {
            return poseY;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // As in MouseUp, the button becomes its int value here, and a null key fails at this
            // point rather than at construction.
            int length = nativeAssignByteArray(
                    buffer,
                    poseX,
                    poseY,
                    mouseKey.getValue()
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int poseX,
                int poseY,
                int mouseKey);
    }

    /**
     * Carries both the absolute position and the movement delta, and all four ints are passed to
     * the encoder in that order.
     */
    public static class MouseMove {

        private int poseX = 0;
        private int poseY = 0;
        private int deltaX = 0;
        private int deltaY = 0;

        public MouseMove(int poseX, int poseY, int deltaX, int deltaY) {
            this.poseX = poseX;
            this.poseY = poseY;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }

        public int getDeltaX() {
            return deltaX;
        }

        public int getDeltaY() {
            return deltaY;
        }

        public int getPoseX() {
            return poseX;
        }

        public int getPoseY() {
            return poseY;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // The arguments run poseX, poseY, deltaX, deltaY. Since all four are ints, swapping
            // any two would compile and go unnoticed.
            int length = nativeAssignByteArray(
                    buffer,
                    poseX,
                    poseY,
                    deltaX,
                    deltaY
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int poseX,
                int poseY,
                int deltaX,
                int deltaY);
    }

    /**
     * A key release carries only the int vkey. A repeat flag exists only on KeyDown.
     */
    public static class KeyUp {

        private int vkey = 0;

        public KeyUp(int vkey) {
            this.vkey = vkey;
        }

        public int getVkey() {
            return vkey;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    vkey
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int vkey);
    }

    /**
     * A key press with an isRepeat flag. Its getter is named getIsRepeat, unlike the isRepeat()
     * style used in GamepadInputButtonDown.
     */
    public static class KeyDown {

        private int vkey = 0;
        private boolean isRepeat = false;

        public KeyDown(int vkey, boolean isRepeat) {
            this.vkey = vkey;
            this.isRepeat = isRepeat;
        }

        public boolean getIsRepeat() {
            return isRepeat;
        }

        public int getVkey() {
            return vkey;
        }

        //转换成byte数组
        public byte[] toByteArray() {
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            int length = nativeAssignByteArray(
                    buffer,
                    vkey,
                    isRepeat
            );
            return Arrays.copyOf(buffer, length);
        }

        private native int nativeAssignByteArray(
                byte[] buffer,
                int vkey,
                boolean isRepeat);
    }

    /**
     * Gives each mouse button a fixed int that the mouse encoders send in place of the enum
     * itself.
     */
    public enum MouseKey {
        /**
         * The encoders use these explicit numbers and never the ordinal. Reordering the constants
         * keeps the encoded values unchanged, but editing a number here changes what every MouseUp
         * and MouseDown encodes.
         */
        MOUSE_KEY_LEFT(0),
        MOUSE_KEY_RIGHT(1),
        MOUSE_KEY_MIDDLE(2);

        private final int value;

        MouseKey(int value) {
            this.value = value;
        }

        /**
         * Returns the number given in the constant's declaration: 0, 1 or 2 for the three buttons.
         */
        public int getValue() {
            return value;
        }
    }
}
