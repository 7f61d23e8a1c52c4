/*
 * Round-trips ProtoWrap's message classes through the generated LarkCoreProto classes. Outgoing
 * wrappers are encoded with toByteArray and parsed back as ToServerMessage, and each must carry
 * MESSAGE_MAGIC. Incoming replies are built as ToClientMessage with that magic and passed to
 * getNotificationTypeFromByteArrary and to the matching wrapper's parse. The last test covers
 * rejection: a wrong magic, a cut, garbage or empty buffer, a message of another type or null must
 * give MSG_NOT_SET or null.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.larkcore.proto.LarkCoreProto;
import com.evvirex.larkcore.proto.LarkCoreProto.ToClientMessage;
import com.evvirex.larkcore.proto.LarkCoreProto.ToServerMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProtoWrapTest {

    /**
     * Class.forName initializes LarkCoreClient, running that static block before ProtoWrap is
     * used.
     */
    @Before
    public void loadLibrary() throws Exception {
        // The program loads lib_larkcore in LarkCoreClient's static block.
        Class.forName(LarkCoreClient.class.getName());
    }

    /**
     * Every encoding check passes through here, so each one also checks the magic.
     */
    private static ToServerMessage sent(byte[] bytes) throws Exception {
        ToServerMessage msg = ToServerMessage.parseFrom(bytes);
        assertEquals(ProtoWrap.MESSAGE_MAGIC, msg.getMagic());
        return msg;
    }

    /**
     * Starts a client message with the expected magic; callers add one payload and build.
     */
    private static ToClientMessage.Builder toClient() {
        return ToClientMessage.newBuilder().setMagic(ProtoWrap.MESSAGE_MAGIC);
    }

    @Test
    public void encodesEveryMessageTheClientSends() throws Exception {
        // VersionCheck's four arguments map to major, minor, revise and build, in that order.
        LarkCoreProto.Version v = sent(new ProtoWrap.VersionCheck(3, 2, 7, 0).toByteArray()).getVersionCheck().getVersion();
        assertEquals(Arrays.asList(3, 2, 7, 0), Arrays.asList(v.getMajor(), v.getMinor(), v.getRevise(), v.getBuild()));

        // A nickname with an accented letter and an emoji checks that UTF-8 text comes through
        // unchanged.
        LarkCoreProto.TaskRequest task = sent(new ProtoWrap.TaskRequest("task-1", ProtoWrap.TaskRequestType.OB, "Zoë 😀").toByteArray()).getTaskRequest();
        assertEquals("task-1", task.getTaskid());
        assertEquals(LarkCoreProto.TaskRequest.Type.OB, task.getType());
        assertEquals("Zoë 😀", task.getNickname());

        // StartStreamRequest's arguments are width, height, fps and bitrate in kbps, in that
        // order.
        LarkCoreProto.StartStreamRequest sr = sent(new ProtoWrap.StartStreamRequest(20000, 10000, 60, 8000).toByteArray()).getStartStream();
        assertEquals(Arrays.asList(20000, 10000, 60, 8000), Arrays.asList(sr.getWidth(), sr.getHeight(), sr.getFps(), sr.getBitrateKbps()));

        // The setters chain, so one expression builds the VR request; only the left eye's field of
        // view is set.
        LarkCoreProto.StartVrStreamRequest vr = sent(new ProtoWrap.StartVrStreamRequest().setFps(72).setBitrate_kbps(9000)
                .setIpd(0.064f).setRoom_set(1.7f).setHas_touchcontroller(true).setUse_h265(true)
                .setFovLeft(new ProtoWrap.EyeFov(40f, 41f, 42f, 43f)).toByteArray()).getStartVrstream();
        assertEquals(72, vr.getFps());
        assertEquals(9000, vr.getBitrateKbps());
        assertEquals(0.064f, vr.getIpd(), 0f);
        assertEquals(1.7f, vr.getRoomSet(), 0f);
        // use_kcp is never set, so it must read false.
        assertTrue(vr.getHasTouchcontroller() && vr.getUseH265() && !vr.getUseKcp());
        // EyeFov's fourth argument must come out as down.
        assertEquals(43f, vr.getFovLeft().getDown(), 0f);
        // An unset right eye must leave the field absent rather than holding an empty message.
        assertFalse(vr.hasFovRight());

        LarkCoreProto.VrMonitorRequest mon = sent(new ProtoWrap.VrMonitorRequest("task-2", 1280, 720, 30, 4000).toByteArray()).getVrMonitor();
        assertEquals("task-2", mon.getTaskid());
        assertEquals(Arrays.asList(1280, 720, 30, 4000), Arrays.asList(mon.getWidth(), mon.getHeight(), mon.getFps(), mon.getBitrateKbps()));

        // With the first argument false the offer lands in webrtc_offer_answer; with true, as
        // next, it lands in client_media_offeranswer and keeps its index.
        ToServerMessage sdp = sent(new ProtoWrap.WebrtcOfferAnswer(false, "offer", "v=0\r\n", 0).toByteArray());
        assertEquals("offer", sdp.getWebrtcOfferAnswer().getType());
        assertEquals("v=0\r\n", sdp.getWebrtcOfferAnswer().getSdp());
        LarkCoreProto.WebrtcOfferAnswer share = sent(new ProtoWrap.WebrtcOfferAnswer(true, "answer", "v=1", 2).toByteArray()).getClientMediaOfferanswer();
        assertEquals("answer", share.getType());
        assertEquals(2, share.getIndex());

        // Arguments are share flag, sdp mid, mline index, candidate, username and index; the
        // shared variant lands in client_media_icecandidate.
        LarkCoreProto.WebrtcIceCandidate ice = sent(new ProtoWrap.WebrtcIceCandidate(false, "0", 1, "candidate:1 1 udp", "", 0).toByteArray()).getWebrtcIcecandidate();
        assertEquals("0", ice.getSdpMid());
        assertEquals(1, ice.getSdpMlineIndex());
        assertEquals("candidate:1 1 udp", ice.getCandidate());
        LarkCoreProto.WebrtcIceCandidate shareIce = sent(new ProtoWrap.WebrtcIceCandidate(true, "1", 0, "candidate:2", "user", 3).toByteArray()).getClientMediaIcecandidate();
        assertEquals("user", shareIce.getUsername());
        assertEquals(3, shareIce.getIndex());
    }

    @Test
    public void parsesEveryMessageTheClientReads() {
        // One builder serves both versions: setServerVersion builds it while build is still 1, and
        // only then does setBuild(0) run for the client version, so the server build reads 1 and
        // the client build 0.
        LarkCoreProto.Version.Builder server = LarkCoreProto.Version.newBuilder().setMajor(3).setMinor(2).setRevise(7).setBuild(1);
        byte[] version = toClient().setVersionCheckResponse(LarkCoreProto.VersionCheckResponse.newBuilder()
                .setResponse(true).setServerVersion(server).setClientVersion(server.setBuild(0))).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kVersionCheckResponse, ProtoWrap.getNotificationTypeFromByteArrary(version));
        ProtoWrap.VersionCheckResponse vcr = ProtoWrap.VersionCheckResponse.parse(version);
        assertTrue(vcr.response);
        assertEquals(1, vcr.server_ver.build);
        // revise 7 is shared by both versions.
        assertEquals(7, vcr.client_ver.revise);

        // TASK_NO_GPU_RESOURCE must map to the wrapper enum constant of the same name, with the
        // uid carried along.
        byte[] task = toClient().setTaskResponse(LarkCoreProto.TaskResponse.newBuilder()
                .setType(LarkCoreProto.TaskResponse.Type.TASK_NO_GPU_RESOURCE).setUid(42)).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kTaskResponse, ProtoWrap.getNotificationTypeFromByteArrary(task));
        ProtoWrap.TaskResponse tr = ProtoWrap.TaskResponse.parse(task);
        assertEquals(ProtoWrap.TaskResponseResponseType.TASK_NO_GPU_RESOURCE, tr.type);
        assertEquals(42, tr.uid);

        // No type is set, so the reply is expected to read as START_SUCCESS; the configuration
        // carries type 1 and two servers.
        byte[] stream = toClient().setStartStreamResponse(LarkCoreProto.StartStreamResponse.newBuilder()
                .setRtcConfiguration(LarkCoreProto.RTCConfiguration.newBuilder().setType(1)
                        .addServers(LarkCoreProto.IceServer.newBuilder().setUri("stun:127.0.0.1:3478"))
                        .addServers(LarkCoreProto.IceServer.newBuilder().setUri("turn:127.0.0.1").setUsername("u").setPassword("p"))))
                .build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kStartStreamResponse, ProtoWrap.getNotificationTypeFromByteArrary(stream));
        ProtoWrap.StartStreamResponse ssr = ProtoWrap.StartStreamResponse.parse(stream);
        assertEquals(ProtoWrap.StartStreamResponseType.START_SUCCESS, ssr.type);
        assertTrue(ssr.rtcConfiguration.hasConfig);
        assertEquals(1, ssr.rtcConfiguration.type);
        assertEquals(2, ssr.rtcConfiguration.servers.size());
        assertEquals("stun:127.0.0.1:3478", ssr.rtcConfiguration.servers.get(0).uri);
        assertEquals("p", ssr.rtcConfiguration.servers.get(1).password);
        // A reply without an rtc configuration must still parse, with hasConfig false.
        byte[] noConfig = toClient().setStartStreamResponse(LarkCoreProto.StartStreamResponse.newBuilder()
                .setType(LarkCoreProto.StartStreamResponse.Type.START_STREAM_ENCODER_ERROR)).build().toByteArray();
        ProtoWrap.StartStreamResponse failed = ProtoWrap.StartStreamResponse.parse(noConfig);
        assertEquals(ProtoWrap.StartStreamResponseType.START_STREAM_ENCODER_ERROR, failed.type);
        assertFalse(failed.rtcConfiguration.hasConfig);

        byte[] vr = toClient().setStartVrstreamResponse(LarkCoreProto.StartVrStreamResponse.newBuilder().setPort(9944)).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kStartVrstreamResponse, ProtoWrap.getNotificationTypeFromByteArrary(vr));
        assertEquals(9944, ProtoWrap.StartVrStreamResponse.parse(vr).port);

        byte[] mon = toClient().setVrMonitorResponse(LarkCoreProto.VrMonitorResponse.newBuilder()
                .setType(LarkCoreProto.VrMonitorResponse.Type.MONITOR_ERROR_TASKNOTSTREAMING)).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kVrMonitorResponse, ProtoWrap.getNotificationTypeFromByteArrary(mon));
        assertEquals(ProtoWrap.VrMonitorResponseType.MONITOR_ERROR_TASKNOTSTREAMING, ProtoWrap.VrMonitorResponse.parse(mon).type);

        // One builder feeds both offer-answer fields; its type is changed to offer for the second
        // use, and clientShare tells which field carried it.
        LarkCoreProto.WebrtcOfferAnswer.Builder answer = LarkCoreProto.WebrtcOfferAnswer.newBuilder().setType("answer").setSdp("v=0").setIndex(1);
        byte[] sdp = toClient().setWebrtcOfferAnswer(answer).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kWebrtcOfferAnswer, ProtoWrap.getNotificationTypeFromByteArrary(sdp));
        ProtoWrap.WebrtcOfferAnswer oa = ProtoWrap.WebrtcOfferAnswer.parse(sdp);
        assertFalse(oa.clientShare);
        assertEquals("answer", oa.type);
        assertEquals("v=0", oa.sdp);
        byte[] shareSdp = toClient().setClientMediaOfferanswer(answer.setType("offer")).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kClientMediaOfferanswer, ProtoWrap.getNotificationTypeFromByteArrary(shareSdp));
        ProtoWrap.WebrtcOfferAnswer shareOffer = ProtoWrap.WebrtcOfferAnswer.parse(shareSdp);
        assertTrue(shareOffer.clientShare);
        assertEquals("offer", shareOffer.type);
        assertEquals(1, shareOffer.index);

        // The same candidate builder goes into both candidate fields, and clientShare must follow
        // the field used.
        LarkCoreProto.WebrtcIceCandidate.Builder cand = LarkCoreProto.WebrtcIceCandidate.newBuilder()
                .setSdpMid("0").setSdpMlineIndex(0).setCandidate("candidate:1 1 tcp 2122260223 127.0.0.1 5000 typ host").setIndex(2);
        byte[] ice = toClient().setWebrtcIcecandidate(cand).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kWebrtcIcecandidate, ProtoWrap.getNotificationTypeFromByteArrary(ice));
        ProtoWrap.WebrtcIceCandidate c = ProtoWrap.WebrtcIceCandidate.parse(ice);
        assertFalse(c.clientShare);
        assertEquals("0", c.sdpmid);
        assertEquals("candidate:1 1 tcp 2122260223 127.0.0.1 5000 typ host", c.candidate);
        byte[] shareIce = toClient().setClientMediaIcecandidate(cand).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kClientMediaIcecandidate, ProtoWrap.getNotificationTypeFromByteArrary(shareIce));
        ProtoWrap.WebrtcIceCandidate sc = ProtoWrap.WebrtcIceCandidate.parse(shareIce);
        assertTrue(sc.clientShare);
        assertEquals(2, sc.index);

        // Setting a default-instance payload still sets the message's oneof case, so its type is
        // detected though the payload is empty.
        byte[] notice = toClient().setProcessNotifi(LarkCoreProto.AppProcessNotification.getDefaultInstance()).build().toByteArray();
        assertEquals(ProtoWrap.ToClientMessageType.kProcessNotifi, ProtoWrap.getNotificationTypeFromByteArrary(notice));

        // Types that LarkCoreClient does not act on still map to themselves.
        assertEquals(ProtoWrap.ToClientMessageType.kDatachannelState, ProtoWrap.getNotificationTypeFromByteArrary(
                toClient().setDatachannelState(LarkCoreProto.DatachannelState.getDefaultInstance()).build().toByteArray()));
        assertEquals(ProtoWrap.ToClientMessageType.kDatachannelData, ProtoWrap.getNotificationTypeFromByteArrary(
                toClient().setDatachannelData(LarkCoreProto.DatachannelData.getDefaultInstance()).build().toByteArray()));
        assertEquals(ProtoWrap.ToClientMessageType.kUpdatePlayers, ProtoWrap.getNotificationTypeFromByteArrary(
                toClient().setUpdatePlayers(LarkCoreProto.UpdatePlayers.getDefaultInstance()).build().toByteArray()));
        assertEquals(ProtoWrap.ToClientMessageType.kClientWebrtcError, ProtoWrap.getNotificationTypeFromByteArrary(
                toClient().setClientWebrtcError(LarkCoreProto.WebrtcError.getDefaultInstance()).build().toByteArray()));
    }

    @Test
    public void foreignShortOrGarbageBuffersGiveNoMessage() {
        // A valid task reply, used for the cut copy and as a message of the wrong type below.
        byte[] task = toClient().setTaskResponse(LarkCoreProto.TaskResponse.newBuilder().setUid(7)).build().toByteArray();
        // The same payload with the magic off by one.
        byte[] foreign = toClient().setMagic(ProtoWrap.MESSAGE_MAGIC + 1).setTaskResponse(LarkCoreProto.TaskResponse.newBuilder().setUid(7)).build().toByteArray();
        // Dropping the last byte cuts the payload short.
        byte[] truncated = Arrays.copyOf(task, task.length - 1);
        // Arbitrary bytes that must not parse as a client message.
        byte[] garbage = {(byte) 0xff, (byte) 0xff, 0x7f, 0x12, 0x34};
        // Each bad buffer, the empty one included, must give MSG_NOT_SET and null from every parse
        // tried.
        for (byte[] bad : new byte[][]{foreign, truncated, garbage, new byte[0]}) {
            assertEquals(ProtoWrap.ToClientMessageType.MSG_NOT_SET, ProtoWrap.getNotificationTypeFromByteArrary(bad));
            assertNull(ProtoWrap.TaskResponse.parse(bad));
            assertNull(ProtoWrap.StartStreamResponse.parse(bad));
            assertNull(ProtoWrap.VrMonitorResponse.parse(bad));
            assertNull(ProtoWrap.WebrtcOfferAnswer.parse(bad));
        }
        // A message of another type is no message of this one.
        assertNull(ProtoWrap.VersionCheckResponse.parse(task));
        assertNull(ProtoWrap.StartVrStreamResponse.parse(task));
        assertNull(ProtoWrap.WebrtcIceCandidate.parse(task));
        assertNull(ProtoWrap.StartStreamResponse.parse(task));
        // null input must give null, not an exception.
        assertNull(ProtoWrap.TaskResponse.parse(null));
    }
}
