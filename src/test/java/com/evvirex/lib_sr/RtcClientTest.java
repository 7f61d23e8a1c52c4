/*
 * Runs RtcClient sessions against a WebServer and an AppServer and checks what each side sees.
 * setUp starts both servers and tells the web server where the app server listens. client() builds
 * a configured client whose callbacks each add one line to mSeen, and records it so tearDown can
 * close and release it, then wait for the server to have no sessions. Tests wait through until()
 * and seen(), which keep waiting until a condition gives a value. They inspect the server through
 * its recorded inputs, signals, sessions and keep-alive count.
 */
package com.evvirex.lib_sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evvirex.Until.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.proto.LarkCoreProto.ToServerMessage;
import com.evvirex.larkcore.request.Base;
import com.evvirex.lib_sr.input.AppNotification;
import com.evvirex.lib_sr.input.ClientInput;
import com.evvirex.lib_sr.input.WindowsXInputGamepad;
import com.evvirex.lib_sr.proto.LibSrProto;
import com.evvirex.lib_sr.render.RtcRender;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.webrtc.VideoSink;

import standin.AppServer;
import standin.WebServer;

@RunWith(RobolectricTestRunner.class)
public class RtcClientTest {
    private WebServer mWeb;
    private AppServer mApp;
    private Activity mActivity;
    /**
     * Callbacks add lines while the test polls the list, so a copy-on-write list lets reads and
     * writes overlap.
     */
    private final List<String> mSeen = new CopyOnWriteArrayList<>();
    /**
     * Every client made by client(), so tearDown closes it even when a test fails partway.
     */
    private final List<RtcClient> mClients = new ArrayList<>();
    /**
     * A sink that drops frames; a test that needs a real renderer must replace it before calling
     * client().
     */
    private VideoSink mRender = frame -> { };

    /** Every callback of the session as one line in mSeen. */
    private class Callback implements RtcClient.RtcClientEvent, RtcClient.AiVoiceEvent, RtcClient.CloudCursorEvent, RtcClient.RtmpEvent {
        public void onConnect() { mSeen.add("connect"); }
        public void onDisconnect() { mSeen.add("disconnect"); }
        public void onLoginSuccess(int uid) { mSeen.add("login:" + uid); }
        /**
         * One line per player, e.g. "players:5:true" for uid 5 holding control.
         */
        public void onPlayerList(List<AppNotification.PlayerDesc> lst) {
            for (AppNotification.PlayerDesc p : lst) mSeen.add("players:" + p.getId() + ":" + p.isController());
        }
        public void onPeerStatusReport(RtcClient.SampleRTCStats stats) { mSeen.add("stats:" + stats.serverRenderFramerate); }
        public void onMediaReady() { mSeen.add("media"); }
        public void onInfo(String info) { mSeen.add("info:" + info); }
        public void onError(String error) { mSeen.add("error:" + error); }
        public void onMouseState(AppNotification.AppMouseMode mode) { mSeen.add("mouse:" + mode.isMouseShow()); }
        public void onAppResize(AppNotification.AppResize r) { mSeen.add("resize:" + r.getWidth() + "x" + r.getHeight()); }
        public void onAppRequestInput(boolean enable) { mSeen.add("input:" + enable); }
        public void onAppRequestGamepadOutput() { mSeen.add("gamepad"); }
        public void onDataChannelOpen() { mSeen.add("open"); }
        public void onDataChannelClose() { mSeen.add("closed"); }
        public void onDataChannelMessage(String msg) { mSeen.add("message:" + msg); }
        public void onDataChannelMessage(byte[] data) { mSeen.add("bytes:" + Arrays.toString(data)); }
        public void onFrameResolutionChanged(int w, int h, int rotation) { mSeen.add("frame:" + w + "x" + h); }
        public void onNoOpreationTimeout() { mSeen.add("noop"); }
        public void onAiVoiceResult(int id, String data) { mSeen.add("ai:" + id + ":" + data); }
        public void onAiVoiceError(int id, String data) { mSeen.add("aierror:" + id + ":" + data); }
        public void onAiVoiceServerStatus(boolean ok, String data) { mSeen.add("aistatus:" + ok + ":" + data); }
        public void onAiVoiceRealTimeParseResult(int id, String data) { mSeen.add("airt:" + id + ":" + data); }
        public void onCursorStyle(int type, int x, int y, int w, int h, String custom) { mSeen.add("cursor:" + type + ":" + w + "x" + h); }
        public void onRtmpError(int type, String data) { mSeen.add("rtmperror:" + type + ":" + data); }
        public void onRtmpState(int type, String data) { mSeen.add("rtmp:" + type + ":" + data); }
    }

    @Before
    public void setUp() throws Exception {
        CloudlarkManager.init(RuntimeEnvironment.getApplication(), CloudlarkManager.APP_TYPE_SR, "", "");
        mWeb = new WebServer();
        // Client web requests go to the address that start() returns.
        Base.setServerAddr(mWeb.start());
        mApp = new AppServer(mWeb::appOfTask, null).start();
        // Gives the web server the app server's host and port to hand out for the task.
        mWeb.setAppServer(AppServer.HOST, mApp.port());
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        for (RtcClient client : mClients) {
            client.close();
            client.release();
        }
        // The servers are closed only once every session has ended on the app server.
        until(() -> mApp.sessions.isEmpty());
        mApp.close();
        mWeb.close();
    }

    /**
     * All clients share the task id task-shared and the nickname tester; tests vary the player
     * mode, user type and idle timeout.
     */
    private RtcClient client(int playerMode, int userType, int noOperationTimeout) {
        RtcClient.Config config = new RtcClient.Config();
        config.taskId = "task-shared";
        config.appServer = AppServer.HOST;
        config.appPort = mApp.port();
        config.playerMode = playerMode;
        config.userType = userType;
        config.noOperationTimeout = noOperationTimeout;
        config.nickname = "tester";
        Callback callback = new Callback();
        RtcClient client = new RtcClient(config, mRender, callback, mActivity);
        // Callback implements all four callback interfaces, so one instance serves every
        // registration.
        client.SetAiVoiceCallback(callback);
        client.SetCloudCursorCallback(callback);
        client.SetRtmpCallback(callback);
        mClients.add(client);
        return client;
    }

    private RtcClient connected(RtcClient client) {
        client.connect();
        // "open" means the data channel is up, which the send checks in the tests rely on.
        seen("open");
        return client;
    }

    /** Waits for a callback line starting with prefix. */
    private String seen(String prefix) {
        // Returns the first line with the prefix, even one added before this call; tests clear
        // mSeen when only later lines should count.
        return until(() -> mSeen.stream().filter(line -> line.startsWith(prefix)).findFirst().orElse(null));
    }

    private int uid() {
        // Strips the six characters of "login:", so "login:12" gives 12.
        return Integer.parseInt(seen("login:").substring(6));
    }

    @Test
    public void sessionReportsEventsKeepsAliveAndCloses() {
        // Set before client() so this renderer, not the frame-dropping sink, is passed to the
        // client.
        mRender = new RtcRender(mActivity);
        RtcClient client = connected(client(RtcClient.PLAYER_MODE_NORMAL, RtcClient.USER_TYPE_PLAYER, 0));
        int uid = uid();
        seen("connect");
        // The only player is this client, and it holds control.
        assertEquals("players:" + uid + ":true", seen("players:"));
        assertEquals("resize:1920x1080", seen("resize:"));
        assertEquals("mouse:true", seen("mouse:"));
        seen("stats:30.0"); // a report once the server statistics have come

        mActivity.sendBroadcast(new Intent("action.base.keepalive"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast should lead to at least one keep-alive reaching the server.
        until(() -> mApp.keepAlives.get() > 0);

        client.close();
        seen("disconnect");
        // close() must end the server's session as well as trigger onDisconnect.
        until(() -> mApp.sessions.isEmpty());
        client.release();
    }

    @Test
    public void reconnectStartsFreshMediaShareClients() {
        RtcClient client = connected(client(RtcClient.PLAYER_MODE_NORMAL, RtcClient.USER_TYPE_PLAYER, 0));
        PeerConnectionMediaShareClient first = client.GetMediaSharePeerConnection(0);
        client.close();
        seen("disconnect");
        // Clearing makes seen("open") inside connected() wait for the new connection and not match
        // the old line.
        mSeen.clear();
        connected(client);
        // until treats null as "not yet", so the ternary turns false into null; a new instance at
        // index 0 ends the wait.
        until(() -> client.GetMediaSharePeerConnection(0) != first ? true : null);
        // After reconnecting, the list again holds the full number of media-share clients.
        assertEquals(RtcClient.MAX_MEDIA_SHARE_PEERCONNECTIONS, client.GetMediaSharePeerConnections().size());
    }

    @Test
    public void idleSessionTimesOut() {
        // An idle timeout of 1 with no input sent makes the client report "noop", and the server
        // then drops the session.
        connected(client(RtcClient.PLAYER_MODE_NORMAL, RtcClient.USER_TYPE_PLAYER, 1));
        seen("noop");
        until(() -> mApp.sessions.isEmpty());
    }

    /**
     * One pointer with only AXIS_HAT_X set, from a DPAD source: 1 is one side of the pad, -1 the
     * other and 0 released.
     */
    private static MotionEvent dpad(int action, float hatX) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_DPAD, 0);
    }

    private static KeyEvent pad(int action, int code) {
        // A key event marked as coming from a gamepad, so processKeyInput treats it as gamepad
        // input.
        return new KeyEvent(0, 0, action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    @Test
    public void inputReachesAppServerDecoded() {
        RtcClient client = connected(client(RtcClient.PLAYER_MODE_NORMAL, RtcClient.USER_TYPE_PLAYER, 0));
        // 0x41 is sent as the virtual key and reaches the server as 65.
        assertTrue(client.sendKeyDown(0x41, false));
        client.sendKeyUp(0x41);
        client.sendMouseMove(10, 20, 1, -2);
        client.sendMouseDown(10, 20, ClientInput.MouseKey.MOUSE_KEY_RIGHT);
        client.sendMouseUp(10, 20, ClientInput.MouseKey.MOUSE_KEY_RIGHT);
        client.sendMouseWheel(10, 20, -120);
        assertTrue(client.sendTouchDown(5, 6, 100, 1));
        assertTrue(client.sendTouchMove(7, 8, 110, 1));
        assertTrue(client.sendTouchUp(7, 8, 120, 1));
        client.sendGamepadButtonDown(0, WindowsXInputGamepad.XINPUT_GAMEPAD_A, false);
        client.sendGamepadButtonUp(0, WindowsXInputGamepad.XINPUT_GAMEPAD_A);
        client.sendGamepadTrigger(0, true, 128);
        client.sendGamepadJoyStickStates(new ClientInput.GamepadInputJoyStickStates(0, 100, -100, 3, 4));
        assertTrue(WindowsXInputGamepad.processKeyInput(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B), client));
        assertTrue(WindowsXInputGamepad.processKeyInput(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2), client));
        assertTrue(WindowsXInputGamepad.processGenericMotionEvent(dpad(MotionEvent.ACTION_DOWN, 1), client));
        assertTrue(WindowsXInputGamepad.processGenericMotionEvent(dpad(MotionEvent.ACTION_UP, 1), client));
        assertTrue(WindowsXInputGamepad.processGenericMotionEvent(dpad(MotionEvent.ACTION_MOVE, -1), client));
        assertTrue(WindowsXInputGamepad.processGenericMotionEvent(dpad(MotionEvent.ACTION_MOVE, 0), client));
        // Non-ASCII text is carried as UTF-8: é becomes the bytes \303\251 in the debug string
        // below.
        client.sendInputText("héllo");
        client.sendClientEnter(true);
        client.sendClientLeave();

        // client_leave is sent last, and the list below checks that order is kept, so its arrival
        // means every earlier input has arrived.
        until(() -> mApp.input(LibSrProto.ClientInput.InputCase.CLIENT_LEAVE));
        List<String> got = new ArrayList<>();
        for (LibSrProto.ClientInput in : mApp.inputs) {
            // Periodic client_statics inputs are skipped and the magic field is cleared, leaving
            // only what the test sent.
            if (!in.hasClientStatics()) got.add(TextFormat.shortDebugString(in.toBuilder().clearMagic().build()));
        }
        // Traced from the calls: button A arrives as 4096, KEYCODE_BUTTON_B as 8192, and R2 as a
        // trigger of 255 without is_left. Hat +1 down and up gives button 8 pressed and released;
        // hat -1 then 0 gives button 4 pressed and released.
        assertEquals(Arrays.asList(
                "key_down { vkey: 65 }", "key_up { vkey: 65 }",
                "mouse_move { pose_x: 10 pose_y: 20 delta_x: 1 delta_y: -2 }",
                "mouse_down { pose_x: 10 pose_y: 20 mouse_key: MOUSE_KEY_RIGHT }",
                "mouse_up { pose_x: 10 pose_y: 20 mouse_key: MOUSE_KEY_RIGHT }",
                "mouse_wheel { pose_x: 10 pose_y: 20 delta: -120 }",
                "touch_down { px: 5 py: 6 timestamp: 100 id: 1 }", "touch_move { px: 7 py: 8 timestamp: 110 id: 1 }",
                "touch_up { px: 7 py: 8 timestamp: 120 id: 1 }",
                "gamepad_button_down { button: 4096 }", "gamepad_button_up { button: 4096 }",
                "gamepad_trigger { is_left: true value: 128 }",
                "gamepad_joystick_states { thumb_lx: 100 thumb_ly: -100 thumb_rx: 3 thumb_ry: 4 }",
                "gamepad_button_down { button: 8192 }", "gamepad_trigger { value: 255 }",
                "gamepad_button_down { button: 8 }", "gamepad_button_up { button: 8 }",
                "gamepad_button_down { button: 4 }", "gamepad_button_up { button: 4 }",
                "text_input { content: \"h\\303\\251llo\" }", "client_enter { caps_lock_state: true }", "client_leave { }"), got);
    }

    @Test
    public void observerNeedsControlAndDispatchIsForInteractiveModes() {
        // A normal-mode client refuses to dispatch control, even before it connects.
        assertFalse(client(RtcClient.PLAYER_MODE_NORMAL, RtcClient.USER_TYPE_PLAYER, 0).dispatchController(7));

        RtcClient observer = client(RtcClient.PLAYER_MODE_INTERACTIVE, RtcClient.USER_TYPE_OBSERVER, 0);
        // Before connecting, the observer has no control, so key input is refused.
        assertFalse(observer.sendKeyDown(0x41, false));
        connected(observer);
        int uid = uid();
        // As the only player, the observer becomes the controller.
        assertEquals("players:" + uid + ":true", seen("players:"));
        assertTrue(observer.sendKeyDown(0x42, false));
        assertEquals(0x42, until(() -> mApp.input(LibSrProto.ClientInput.InputCase.KEY_DOWN)).getKeyDown().getVkey());

        mSeen.clear();
        // Handing control to another uid makes the player list show this user without control, and
        // later keys are refused.
        assertTrue(observer.dispatchController(uid + 1));
        assertEquals("players:" + uid + ":false", seen("players:"));
        assertEquals(uid + 1, until(() -> mApp.input(LibSrProto.ClientInput.InputCase.DISPATCH_CONTROLLER)).getDispatchController().getUserId());
        assertFalse(observer.sendKeyDown(0x43, false));
    }

    @Test
    public void appDataChannelEchoesOnceOpen() {
        RtcClient client = client(RtcClient.PLAYER_MODE_NORMAL, RtcClient.USER_TYPE_PLAYER, 0);
        // Before the channel opens, sends fail unless the extra true argument forces them.
        assertFalse(client.sendToAppDataChannel("early"));
        assertFalse(client.sendToAppDataChannel(new byte[]{9}));
        assertTrue(client.sendToAppDataChannel("forced", true));
        connected(client);
        assertTrue(client.sendToAppDataChannel("hello"));
        // The app server echoes messages back: text arrives as "message:" and binary as "bytes:".
        assertEquals("message:hello", seen("message:"));
        assertTrue(client.sendToAppDataChannel(new byte[]{1, 2, 3}));
        assertEquals("bytes:[1, 2, 3]", seen("bytes:"));
    }

    @Test
    public void aiVoiceRtmpBitrateAndCursorGoThroughTheServer() throws Exception {
        // 16 kHz mono 16-bit from the microphone: a tone, at the pace a device would deliver it
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // At 16 kHz, mono and 16-bit, the rate is 32 bytes per ms, so a 640-byte read
                    // sleeps 20 ms.
                    Thread.sleep(Math.max(1, size / 32));
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes.
                    return 0;
                }
                // A square wave: each group of 32 bytes is 16 bytes of 40 followed by 16 bytes of
                // -40.
                for (int i = 0; i < size; i++) data[offset + i] = (byte) (i % 32 < 16 ? 40 : -40);
                return size;
            }
        });
        RtcClient client = connected(client(RtcClient.PLAYER_MODE_NORMAL, RtcClient.USER_TYPE_PLAYER, 0));
        // On connect the server sends a cursor style of type 0, 32x32.
        assertEquals("cursor:0:32x32", seen("cursor:"));

        client.aiDmTextInput("open the door");
        assertEquals("ai:2:answer to: open the door", seen("ai:2:"));
        client.startAiDmVoiceInput();
        assertEquals("aistatus:true:listening to voice 3", seen("aistatus:"));
        // A partial result arrives while the recording is still running.
        seen("airt:3:hearing ");
        client.stopAiDmVoiceInput();
        // The final result states how many bytes were heard, e.g. "ai:3:heard 6400 bytes".
        assertTrue(seen("ai:3:").matches("ai:3:heard \\d+ bytes"));

        client.StartCloudLiveStreaming("rtmp://127.0.0.1/live/room");
        // The server's state message repeats the stream settings and the target address.
        assertEquals("rtmp:1:live 1280x720@30 2048kbps to rtmp://127.0.0.1/live/room", seen("rtmp:1"));
        client.StopLiveStreaming();
        assertEquals("rtmp:0:stopped", seen("rtmp:0"));

        client.setVideoBitrateKbps(2500);
        // A bitrate change reaches the server as a VIDEO_RECONFIGURE input carrying the new value.
        assertEquals(2500, until(() -> mApp.input(LibSrProto.ClientInput.InputCase.VIDEO_RECONFIGURE)).getVideoReconfigure().getBitrate());

        // A stop made right after the start ends the recording: no audio arrives after it.
        List<Integer> chunks = new CopyOnWriteArrayList<>();
        AiVoiceRecoder recorder = new AiVoiceRecoder(new AiVoiceRecoder.Callback() {
            public void onStart(int voiceId) { }
            public void onData(int voiceId, int count, byte[] data) { chunks.add(count); }
        });
        recorder.startRecord();
        recorder.stopRecord();
        // The first 300 ms lets any read already in progress finish; the second shows that no
        // further chunk arrives.
        Thread.sleep(300);
        int readBeforeStop = chunks.size();
        Thread.sleep(300);
        assertEquals(AiVoiceRecoder.Status.STATUS_NO_READY, recorder.getStatus());
        assertEquals(readBeforeStop, chunks.size());
    }

    @Test
    public void serverMediaShareOfferIsAnswered() {
        connected(client(RtcClient.PLAYER_MODE_NORMAL, RtcClient.USER_TYPE_PLAYER, 0));
        // The server offers media sharing after connect, and the client's answer comes back as a
        // signal.
        ToServerMessage answer = until(() -> mApp.signal(ToServerMessage.MsgCase.CLIENT_MEDIA_OFFERANSWER));
        assertEquals("answer", answer.getClientMediaOfferanswer().getType());
        assertTrue(answer.getClientMediaOfferanswer().getSdp().contains("m=audio"));
    }
}
