/*
 * Encodes each kind of client input and the app data-channel message with toByteArray, parses the
 * bytes back with the generated LibSrProto parser, and checks that every field set on the Java
 * object comes back in the matching message case. The helper sent does the parsing and asserts
 * ProtoWrap.MESSAGE_MAGIC on each encoded message, so every assertion below reads only one case of
 * the parsed message. The @Before step initialises RtcClient's class before any encoding is done.
 */
package com.evvirex.lib_sr.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvirex.larkcore.ProtoWrap;
import com.evvirex.lib_sr.RtcClient;
import com.evvirex.lib_sr.proto.LibSrProto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClientInputTest {

    /**
     * Class.forName with a single argument initialises the class, so RtcClient's static
     * initialiser runs before the encoders are used, although the test never otherwise touches
     * RtcClient.
     */
    @Before
    public void loadLibrary() throws Exception {
        // The program loads lib_sr in RtcClient's static block.
        Class.forName(RtcClient.class.getName());
    }

    /**
     * Parses the bytes as a ClientInput and fails the test unless its magic equals
     * ProtoWrap.MESSAGE_MAGIC. AppNotification.AppDataChannelMessage is passed through here too,
     * so its encoding must also parse as a ClientInput.
     */
    private static LibSrProto.ClientInput sent(byte[] bytes) throws Exception {
        LibSrProto.ClientInput msg = LibSrProto.ClientInput.parseFrom(bytes);
        assertEquals(ProtoWrap.MESSAGE_MAGIC, msg.getMagic());
        return msg;
    }

    @Test
    public void encodesEveryInputMessage() throws Exception {
        // KeyDown carries a Windows virtual-key code and the repeat flag; 0x41 is the code
        // WindowsKeyCodesTest expects for KEYCODE_A.
        LibSrProto.KeyDown kd = sent(new ClientInput.KeyDown(0x41, true).toByteArray()).getKeyDown();
        assertEquals(0x41, kd.getVkey());
        assertTrue(kd.getIsRepeat());
        assertEquals(0x1B, sent(new ClientInput.KeyUp(0x1B).toByteArray()).getKeyUp().getVkey());

        // The MouseMove arguments map in order to pose x, pose y, delta x and delta y; the
        // negative delta checks that the sign survives encoding.
        LibSrProto.MouseMove mm = sent(new ClientInput.MouseMove(10, 20, -3, 4).toByteArray()).getMouseMove();
        assertEquals(Arrays.asList(10, 20, -3, 4), Arrays.asList(mm.getPoseX(), mm.getPoseY(), mm.getDeltaX(), mm.getDeltaY()));
        // The Java MouseKey value is compared with the protobuf MouseKey of the same name, so the
        // two enums must keep matching constants.
        LibSrProto.MouseDown md = sent(new ClientInput.MouseDown(1, 2, ClientInput.MouseKey.MOUSE_KEY_RIGHT).toByteArray()).getMouseDown();
        assertEquals(Arrays.asList(1, 2), Arrays.asList(md.getPoseX(), md.getPoseY()));
        assertEquals(LibSrProto.MouseKey.MOUSE_KEY_RIGHT, md.getMouseKey());
        assertEquals(LibSrProto.MouseKey.MOUSE_KEY_MIDDLE,
                sent(new ClientInput.MouseUp(1, 2, ClientInput.MouseKey.MOUSE_KEY_MIDDLE).toByteArray()).getMouseUp().getMouseKey());
        LibSrProto.MouseWheel mw = sent(new ClientInput.MouseWheel(5, 6, -120).toByteArray()).getMouseWheel();
        assertEquals(Arrays.asList(5, 6, -120), Arrays.asList(mw.getPoseX(), mw.getPoseY(), mw.getDelta()));

        assertTrue(sent(new ClientInput.ClientEnter(true).toByteArray()).getClientEnter().getCapsLockState());
        assertTrue(sent(new ClientInput.ClientLeave().toByteArray()).hasClientLeave());
        // The text mixes an accented letter, an emoji (a surrogate pair in Java, four bytes in
        // UTF-8) and 300 more characters, so the content must come back unchanged after encoding
        // goes past the base buffer.
        String typed = "héllo 😀 " + "x".repeat(300); // longer than the 256-byte base buffer
        assertEquals(typed, sent(new ClientInput.TextInput(typed).toByteArray()).getTextInput().getContent());
        // Three-byte characters make the byte length three times the char count, which catches a
        // buffer sized from String.length().
        String chinese = "你好".repeat(100); // 200 chars, 600 UTF-8 bytes
        assertEquals(chinese, sent(new ClientInput.TextInput(chinese).toByteArray()).getTextInput().getContent());
        assertTrue(sent(new ClientInput.RequestController(true).toByteArray()).getRequestController().getEnable());
        assertEquals(77, sent(new ClientInput.DispatchController(77).toByteArray()).getDispatchController().getUserId());

        // The Java GamepadInputButtonDown is read back through the getGamepadButtonDown case; its
        // arguments are user index, button bits and the repeat flag.
        LibSrProto.GamepadInputButtonDown bd = sent(new ClientInput.GamepadInputButtonDown(1, 0x1000, true).toByteArray()).getGamepadButtonDown();
        assertEquals(Arrays.asList(1, 0x1000), Arrays.asList(bd.getUserIndex(), bd.getButton()));
        assertTrue(bd.getIsRepeat());
        LibSrProto.GamepadInputButtonUp bu = sent(new ClientInput.GamepadInputButtonUp(2, 0x2000).toByteArray()).getGamepadButtonUp();
        assertEquals(Arrays.asList(2, 0x2000), Arrays.asList(bu.getUserIndex(), bu.getButton()));
        // The arguments are user index, left flag and value; 255 is the largest trigger value sent
        // here.
        LibSrProto.GamepadInputTrigger tr = sent(new ClientInput.GamepadInputTriger(3, true, 255).toByteArray()).getGamepadTrigger();
        assertEquals(Arrays.asList(3, 255), Arrays.asList(tr.getUserIndex(), tr.getValue()));
        assertTrue(tr.getIsLeft());
        // Joystick states are built with chained setters instead of a constructor, and each setter
        // returns the object so toByteArray can end the chain.
        LibSrProto.GamepadInputJoyStickStates js = sent(new ClientInput.GamepadInputJoyStickStates()
                .setUserIndex(1).setThumbLX(-100).setThumbLY(200).setThumbRX(-300).setThumbRY(400).toByteArray()).getGamepadJoystickStates();
        assertEquals(Arrays.asList(1, -100, 200, -300, 400),
                Arrays.asList(js.getUserIndex(), js.getThumbLx(), js.getThumbLy(), js.getThumbRx(), js.getThumbRy()));

        // The timestamp 1234567890123 is larger than any int, so this checks that it is kept as a
        // 64-bit value. The arguments are px, py, timestamp and id.
        LibSrProto.TouchPoint down = sent(new ClientInput.TouchDown(7, 8, 1234567890123L, 1).toByteArray()).getTouchDown();
        assertEquals(1234567890123L, down.getTimestamp());
        assertEquals(Arrays.asList(7, 8, 1), Arrays.asList(down.getPx(), down.getPy(), down.getId()));
        // TouchMove and TouchUp decode into the same TouchPoint message type as TouchDown, so one
        // field of each is enough to tell the cases apart.
        assertEquals(9, sent(new ClientInput.TouchMove(9, 8, 1L, 2).toByteArray()).getTouchMove().getPx());
        assertEquals(3, sent(new ClientInput.TouchUp(9, 8, 1L, 3).toByteArray()).getTouchUp().getId());

        // The five floats map in order to bytes received per second, RTT, packets lost per second,
        // decode delay and total process delay. Values ending in .5 are exact in float, so the
        // boxed values compare equal.
        LibSrProto.ClientStatics cs = sent(new ClientInput.ClientStatics(1.5f, 2.5f, 3.5f, 4.5f, 5.5f).toByteArray()).getClientStatics();
        assertEquals(Arrays.asList(1.5f, 2.5f, 3.5f, 4.5f, 5.5f), Arrays.asList(cs.getBytesReceivedInSecond(), cs.getRtt(),
                cs.getPackageLostInSecond(), cs.getDecodeDelay(), cs.getTotalProcessDelay()));
        assertEquals(6000, sent(new ClientInput.VideoReconfigure(6000).toByteArray()).getVideoReconfigure().getBitrate());

        LibSrProto.AiVoiceText text = sent(new ClientInput.AiVoiceText(4, "你好").toByteArray()).getAiVoiceText();
        assertEquals(4, text.getVoiceId());
        assertEquals("你好", text.getText());
        assertEquals(5, sent(new ClientInput.AiVoiceStreamStart(5).toByteArray()).getAiVoiceStreamStart().getVoiceId());
        // Only the last byte of a 4096-byte buffer is set, so a payload cut short or left zero at
        // its end fails assertArrayEquals.
        byte[] audio = new byte[4096];
        audio[4095] = 9;
        LibSrProto.AiVoiceStreamSlice slice = sent(new ClientInput.AiVoiceStreamSlice(5, 12, audio).toByteArray()).getAiVoiceStreamSlice();
        assertEquals(12, slice.getSliceId());
        assertArrayEquals(audio, slice.getAudio().toByteArray());
        assertEquals(5, sent(new ClientInput.AiVoiceStreamStop(5).toByteArray()).getAiVoiceStreamStop().getVoiceId());
        assertEquals(6, sent(new ClientInput.AiVoiceStreamReset(6).toByteArray()).getAiVoiceStreamReset().getVoiceId());

        // The constructor order is width, height, framerate, bitrate, path, key, reconnect,
        // reconnect retries and voice.
        LibSrProto.RtmpStart rs = sent(new ClientInput.RtmpStart(1280, 720, 30, 2000, "rtmp://127.0.0.1/live", "key", true, 3, false)
                .toByteArray()).getRtmpStart();
        assertEquals(Arrays.asList(1280, 720, 30, 2000, 3),
                Arrays.asList(rs.getWidth(), rs.getHeight(), rs.getFramerate(), rs.getBitrate(), rs.getReconnectRetries()));
        assertEquals("rtmp://127.0.0.1/live", rs.getPath());
        assertEquals("key", rs.getKey());
        assertTrue(rs.getReconnect());
        assertFalse(rs.getVoice());
        assertTrue(sent(new ClientInput.RtmpStop(true).toByteArray()).getRtmpStop().getFlag());

        // The first argument false marks a text message, and the JSON body comes back as its UTF-8
        // bytes; the second message only checks that true sets the binary flag.
        LibSrProto.AppDataChannelMessage app = sent(new AppNotification.AppDataChannelMessage(false,
                "{\"a\":1}".getBytes(StandardCharsets.UTF_8)).toByteArray()).getAppDataChannelMessage();
        assertFalse(app.getIsBinaryMsg());
        assertEquals("{\"a\":1}", app.getData().toStringUtf8());
        assertTrue(sent(new AppNotification.AppDataChannelMessage(true, new byte[]{0, 1}).toByteArray())
                .getAppDataChannelMessage().getIsBinaryMsg());
    }
}
