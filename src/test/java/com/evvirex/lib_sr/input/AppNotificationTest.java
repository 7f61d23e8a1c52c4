/*
 * Builds each kind of LibSrProto.AppNotification with the shared magic and checks that
 * AppNotification detects its type and parses it into the expected values. typed() serialises a
 * builder and asserts the detected type before returning the bytes, so each parse also tests
 * getNotificationTypeFromByteArrary. The second test passes a wrong magic, truncated, malformed
 * and empty buffers, and a notification of another type. It expects UNKOWN from detection and null
 * from each parser, while an empty player list still parses as an empty list.
 */
package com.evvirex.lib_sr.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.larkcore.ProtoWrap;
import com.evvirex.lib_sr.RtcClient;
import com.evvirex.lib_sr.proto.LibSrProto;
import com.google.protobuf.ByteString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationTest {

    @Before
    public void loadLibrary() throws Exception {
        // The program loads lib_sr in RtcClient's static block.
        Class.forName(RtcClient.class.getName());
    }

    private static LibSrProto.AppNotification.Builder note() {
        // Every notification built here carries ProtoWrap.MESSAGE_MAGIC; a different magic gives
        // UNKOWN, as the second test shows.
        return LibSrProto.AppNotification.newBuilder().setMagic(ProtoWrap.MESSAGE_MAGIC);
    }

    private static byte[] typed(LibSrProto.AppNotification.Builder b, AppNotification.NotificationType type) {
        byte[] bytes = b.build().toByteArray();
        // A wrong type fails here, before any parser is reached.
        assertEquals(type, AppNotification.getNotificationTypeFromByteArrary(bytes));
        return bytes;
    }

    @Test
    public void parsesEveryNotification() {
        // The accented and emoji nickname checks that text survives serialisation and parsing
        // unchanged.
        byte[] players = typed(note().setUpdatePlayers(LibSrProto.UpdatePlayers.newBuilder()
                .addPlayers(LibSrProto.PlayerDesc.newBuilder().setId(1).setNickName("owner").setTaskOwner(true))
                .addPlayers(LibSrProto.PlayerDesc.newBuilder().setId(2).setNickName("Zoë 😀").setController(true))),
                AppNotification.NotificationType.UPDATE_PLAYERS);
        List<AppNotification.PlayerDesc> list = AppNotification.parsePlayerList(players);
        assertEquals(2, list.size());
        // The task-owner flag and the controller flag are independent: the owner is not the
        // controller.
        assertTrue(list.get(0).isTaskOwner() && !list.get(0).isController());
        assertEquals(2, list.get(1).getId());
        assertEquals("Zoë 😀", list.get(1).getNickName());
        assertTrue(list.get(1).isController());

        AppNotification.AppResize resize = AppNotification.parseAppResize(typed(note().setAppResize(
                LibSrProto.AppResize.newBuilder().setWidth(1920).setHeight(1080)), AppNotification.NotificationType.APP_RESIZE));
        assertEquals(Arrays.asList(1920, 1080), Arrays.asList(resize.getWidth(), resize.getHeight()));

        AppNotification.AppMouseMode mode = AppNotification.parseAppMouseMode(typed(note().setMouseMode(LibSrProto.AppMouseMode.newBuilder()
                .setMouseShow(true).setMouseRelative(true).setMouseLockRect(LibSrProto.MouseLockRect.newBuilder()
                        .setTop(1).setLeft(2).setRight(3).setBottom(4))), AppNotification.NotificationType.MOUSE_MODE));
        // A lock rect with mouse_lock unset still parses, and isMouseLock stays false.
        assertTrue(mode.isMouseShow() && mode.isMouseRelative() && !mode.isMouseLock());
        AppNotification.MouseLockRect rect = mode.getMouseLockRect();
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(rect.getTop(), rect.getLeft(), rect.getRight(), rect.getBottom()));
        // With mouse_lock set but no rect, getMouseLockRect gives null rather than an empty rect.
        assertNull(AppNotification.parseAppMouseMode(note().setMouseMode(LibSrProto.AppMouseMode.newBuilder().setMouseLock(true))
                .build().toByteArray()).getMouseLockRect());

        assertTrue(AppNotification.parseAppRequestInput(typed(note().setAppRequestInput(LibSrProto.AppRequestInput.newBuilder()
                .setInputMethodEnable(true)), AppNotification.NotificationType.APP_REQUEST_INPUT)).getInputMethodEnable());
        // Gamepad output has no fields, so only its type is checked.
        typed(note().setGamepadOutput(LibSrProto.GamepadOutput.getDefaultInstance()), AppNotification.NotificationType.GAMEPAD_OUTPUT);
        assertTrue(AppNotification.parseAppDataChannelState(typed(note().setDatachannelState(LibSrProto.AppDataChannelState.newBuilder()
                .setIsOpen(true)), AppNotification.NotificationType.DATACHANNEL_STATE)).isOpen());

        // The bytes 0 and -1 check that binary data passes through unchanged, including zero and
        // high-bit values.
        AppNotification.AppDataChannelMessage msg = AppNotification.parseAppDataChannelMessage(typed(note().setAppDataChannelMessage(
                LibSrProto.AppDataChannelMessage.newBuilder().setIsBinaryMsg(true).setData(ByteString.copyFrom(new byte[]{0, 5, -1}))),
                AppNotification.NotificationType.APP_DATA_CHANNEL_MESSAGE));
        assertTrue(msg.isBinaryMsg());
        assertArrayEquals(new byte[]{0, 5, -1}, msg.getData());

        // The custom image string is passed through as given, not decoded.
        AppNotification.SyncCursorStyle cursor = AppNotification.SyncCursorStyle.parse(typed(note().setCursorStyle(LibSrProto.SyncCursorStyle.newBuilder()
                .setType(11).setHotX(1).setHotY(2).setWidth(32).setHeight(16).setCustomBase64("iVBORw0=")),
                AppNotification.NotificationType.kCursorStyle));
        assertEquals(Arrays.asList(11, 1, 2, 32, 16), Arrays.asList(cursor.getType(), cursor.getHot_x(), cursor.getHot_y(),
                cursor.getWidth(), cursor.getHeight()));
        assertEquals("iVBORw0=", cursor.getCustom_base64());

        // Chinese text checks that UTF-8 strings parse intact.
        AppNotification.AiVoiceRealTimeParseResult partial = AppNotification.AiVoiceRealTimeParseResult.parse(typed(note()
                .setAiVoiceRealtimeParseResult(LibSrProto.AiVoiceRealTimeParseResult.newBuilder().setVoiceId(3).setText("打开")),
                AppNotification.NotificationType.kAiVoiceRealtimeParseresult));
        assertEquals(3, partial.getVoice_id());
        assertEquals("打开", partial.getText());
        AppNotification.AiVoiceResult result = AppNotification.AiVoiceResult.parse(typed(note().setAiVoiceResult(
                LibSrProto.AiVoiceResult.newBuilder().setVoiceId(3).setText("打开灯")), AppNotification.NotificationType.kAiVoiceResult));
        assertEquals("打开灯", result.getText());
        AppNotification.AiVoiceServiceStatus status = AppNotification.AiVoiceServiceStatus.parse(typed(note().setAiVoiceServiceStatus(
                LibSrProto.AiVoiceServiceStatus.newBuilder().setReason("no service")), AppNotification.NotificationType.kAiVoiceServiceStatus));
        // The success flag was never set, so it reads false.
        assertFalse(status.isSuccess());
        assertEquals("no service", status.getReason());
        AppNotification.AivoiceError error = AppNotification.AivoiceError.parse(typed(note().setAiVoiceError(
                LibSrProto.AiVoiceError.newBuilder().setVoiceId(4).setText("timeout")), AppNotification.NotificationType.kAiVoiceErr));
        assertEquals(4, error.getVoice_id());
        assertEquals("timeout", error.getText());

        AppNotification.Rtmp_State rtmpState = AppNotification.Rtmp_State.parse(typed(note().setRtmpState(
                LibSrProto.RtmpState.newBuilder().setState(2).setDesc("streaming")), AppNotification.NotificationType.kRtmpState));
        assertEquals(2, rtmpState.getState());
        assertEquals("streaming", rtmpState.getDesc());
        AppNotification.Rtmp_Error rtmpError = AppNotification.Rtmp_Error.parse(typed(note().setRtmpError(
                LibSrProto.RtmpError.newBuilder().setError(-5).setDesc("refused")), AppNotification.NotificationType.kRtmpError));
        // A negative error code is kept as given.
        assertEquals(-5, rtmpError.getError());
        assertEquals("refused", rtmpError.getDesc());

        AppNotification.NotifyFeatures features = AppNotification.NotifyFeatures.parse(typed(note().setNotifyFeatures(
                LibSrProto.NotifyFeatures.newBuilder().setGamePad(true).setRtmp(true).setOffScreen(true)),
                AppNotification.NotificationType.kNotifyFeatures));
        assertTrue(features.isGame_pad() && features.isRtmp() && features.isOff_screen());
        // Feature flags that were not set read false.
        assertFalse(features.isAivoice() || features.isVcam() || features.isAudio_input());

        AppNotification.ServerStatics stats = AppNotification.ServerStatics.parse(typed(note().setServerStatics(LibSrProto.ServerStatics.newBuilder()
                .setCaptureDelay(1.5f).setCaptureFramerate(60f).setRenderDelay(2.5f).setRenderFramerate(59f)
                .setEncoderDelay(3.5f).setEncoderFramerate(58f)), AppNotification.NotificationType.kServerStatics));
        // The float values are chosen to be exact in binary, so equality holds.
        assertEquals(Arrays.asList(1.5f, 60f, 2.5f, 59f, 3.5f, 58f), Arrays.asList(stats.getCaptureDelay(), stats.getCaptureFramerate(),
                stats.getRenderDelay(), stats.getRenderFramerate(), stats.getEncoderDelay(), stats.getEncoderFramerate()));
    }

    @Test
    public void foreignShortOrGarbageBuffersGiveNoNotification() {
        LibSrProto.AppResize.Builder resize = LibSrProto.AppResize.newBuilder().setWidth(800).setHeight(600);
        byte[] good = note().setAppResize(resize).build().toByteArray();
        // Flipping one bit of the magic makes an otherwise valid resize count as foreign.
        byte[] foreign = note().setMagic(ProtoWrap.MESSAGE_MAGIC ^ 0x100).setAppResize(resize).build().toByteArray();
        // Dropping the last 2 bytes cuts into the final encoded field.
        byte[] truncated = Arrays.copyOf(good, good.length - 2);
        byte[] garbage = {0x0a, (byte) 0xff, (byte) 0xff, 0x01};
        // Each bad buffer, the empty one included, must give UNKOWN, and every parser tried must
        // return null rather than throw.
        for (byte[] bad : new byte[][]{foreign, truncated, garbage, new byte[0]}) {
            assertEquals(AppNotification.NotificationType.UNKOWN, AppNotification.getNotificationTypeFromByteArrary(bad));
            assertNull(AppNotification.parseAppResize(bad));
            assertNull(AppNotification.parsePlayerList(bad));
            assertNull(AppNotification.ServerStatics.parse(bad));
            assertNull(AppNotification.AiVoiceResult.parse(bad));
        }
        // A notification of another type is none of this one.
        assertNull(AppNotification.parsePlayerList(good));
        assertNull(AppNotification.parseAppMouseMode(good));
        assertNull(AppNotification.parseAppDataChannelMessage(good));
        assertNull(AppNotification.Rtmp_State.parse(good));
        // A null buffer also gives null.
        assertNull(AppNotification.parseAppResize(null));
        // An empty player list is a list, not a failure.
        assertEquals(0, AppNotification.parsePlayerList(note().setUpdatePlayers(LibSrProto.UpdatePlayers.getDefaultInstance())
                .build().toByteArray()).size());
    }
}
