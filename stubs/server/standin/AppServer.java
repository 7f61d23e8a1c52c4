/*
 * Stand-in for a game's app server (tests and the example only; not part of the SDK).
 * Signaling: a WebSocket on 127.0.0.1 speaking the ProtoWrap wrappers (larkcore.proto): version check
 * against its own version, task request against the tasks the web server stand-in knows, SR stream
 * (ICE servers of stubs/data/standin.json), VR stream (a UDP port), VR monitor, an SDP answer plus one
 * ICE candidate naming its data-channel TCP port, keep-alive "1000".
 * Data channel: the TCP peer of the org.webrtc stand-in (frame: 4-byte big-endian length, 1-byte binary
 * flag, payload). It decodes and prints each ClientInput (lib_sr.proto), records it for tests, and sends
 * AppNotifications computed from the session.
 */
package standin;

import com.evvirex.larkcore.proto.LarkCoreProto.*;
import com.evvirex.lib_sr.proto.LibSrProto;
import com.evvirex.lib_sr.proto.LibSrProto.AppNotification;
import com.evvirex.lib_sr.proto.LibSrProto.ClientInput;
import com.google.protobuf.TextFormat;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer implements Closeable {
    public static final int MAGIC = 538317090;
    public static final String HOST = "127.0.0.1";

    /** Every decoded data-channel message and every signaling message, in arrival order. */
    public final List<ClientInput> inputs = new CopyOnWriteArrayList<>();
    public final List<ToServerMessage> signals = new CopyOnWriteArrayList<>();
    public final AtomicInteger keepAlives = new AtomicInteger();
    public final List<Session> sessions = new CopyOnWriteArrayList<>();

    private final Function<String, String> appOfTask;
    private final Version version;
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    private final RTCConfiguration.Builder iceServers = RTCConfiguration.newBuilder();
    private final int[] screen;
    private final MockWebServer web = new MockWebServer();
    private final AtomicInteger nextUid = new AtomicInteger(1000);
    private final Map<String, Integer> controllers = new ConcurrentHashMap<>();

    /**
     * appOfTask gives the app id of a task the web server knows, or null. version is this server's own
     * ("3.2.7.0"; null: the "appServer" version of the data file); older clients are refused.
     */
    public AppServer(Function<String, String> appOfTask, String version) {
        this.appOfTask = appOfTask;
        try (InputStream in = AppServer.class.getResourceAsStream("/standin.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject own = data.getJSONObject("appServer");
            JSONArray list = data.getJSONArray("apps");
            for (int i = 0; i < list.length(); i++) apps.put(list.getJSONObject(i).getString("appliId"), list.getJSONObject(i));
            JSONArray ice = own.getJSONArray("iceServers");
            for (int i = 0; i < ice.length(); i++) {
                JSONObject o = ice.getJSONObject(i);
                iceServers.addServers(IceServer.newBuilder().setUri(o.getString("uri"))
                        .setUsername(o.optString("username")).setPassword(o.optString("password")));
            }
            screen = new int[]{own.getJSONArray("screen").getInt(0), own.getJSONArray("screen").getInt(1)};
            String[] v = (version != null ? version : own.getString("version")).split("\\.");
            this.version = Version.newBuilder().setMajor(Integer.parseInt(v[0])).setMinor(Integer.parseInt(v[1]))
                    .setRevise(Integer.parseInt(v[2])).setBuild(Integer.parseInt(v[3])).build();
        } catch (Exception e) {
            throw new IllegalStateException("standin.json", e);
        }
    }

    public AppServer start() throws IOException {
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        web.start(InetAddress.getByName(HOST), 0);
        return this;
    }

    public int port() {
        return web.getPort();
    }

    @Override
    public void close() throws IOException {
        for (Session s : sessions) s.end();
        web.shutdown();
    }

    /** The latest decoded input of that case, or null. */
    public ClientInput input(ClientInput.InputCase c) {
        for (int i = inputs.size() - 1; i >= 0; i--) if (inputs.get(i).getInputCase() == c) return inputs.get(i);
        return null;
    }

    /** The latest signaling message of that case, or null. */
    public ToServerMessage signal(ToServerMessage.MsgCase c) {
        for (int i = signals.size() - 1; i >= 0; i--) if (signals.get(i).getMsgCase() == c) return signals.get(i);
        return null;
    }

    private JSONObject app(String appliId) {
        return apps.getOrDefault(appliId, new JSONObject());
    }

    private static int compare(Version a, Version b) {
        int[] x = {a.getMajor(), a.getMinor(), a.getRevise(), a.getBuild()};
        int[] y = {b.getMajor(), b.getMinor(), b.getRevise(), b.getBuild()};
        for (int i = 0; i < 4; i++) if (x[i] != y[i]) return Integer.compare(x[i], y[i]);
        return 0;
    }

    private static void print(String what, com.google.protobuf.MessageOrBuilder m) {
        String text = m instanceof ClientInput && ((ClientInput) m).hasAiVoiceStreamSlice()
                ? "ai_voice_stream_slice { voice_id: " + ((ClientInput) m).getAiVoiceStreamSlice().getVoiceId() + " bytes: "
                + ((ClientInput) m).getAiVoiceStreamSlice().getAudio().size() + " }" : TextFormat.shortDebugString(m);
        System.out.println("[app server] " + what + " " + text);
    }

    /** One signaling connection and, once the client connects to it, its data channel. */
    public final class Session extends WebSocketListener {
        public volatile int uid;
        public volatile String taskId = "";
        String appliId = "", nickname = "";
        int width, height, fps, bitrate;
        WebSocket ws;
        ServerSocket dataServer;
        Socket peer;
        DataOutputStream out;
        DatagramSocket vr;
        final Map<Integer, Integer> voiceBytes = new ConcurrentHashMap<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if ("1000".equals(text)) {
                keepAlives.incrementAndGet();
                webSocket.send("1000");
            } else {
                System.out.println("[app server] text " + text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            ToServerMessage m;
            try {
                m = ToServerMessage.parseFrom(bytes.toByteArray());
            } catch (IOException e) {
                m = null;
            }
            if (m == null || m.getMagic() != MAGIC) {
                System.out.println("[app server] dropped a signaling message of " + bytes.size() + " bytes");
                return;
            }
            print("signal", m);
            signals.add(m);
            try {
                handle(m);
            } catch (IOException e) {
                System.out.println("[app server] " + e);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            end();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            end();
        }

        private void send(ToClientMessage.Builder m) {
            ws.send(ByteString.of(m.setMagic(MAGIC).build().toByteArray()));
        }

        private void handle(ToServerMessage m) throws IOException {
            ToClientMessage.Builder r = ToClientMessage.newBuilder();
            switch (m.getMsgCase()) {
                case VERSION_CHECK: {
                    Version v = m.getVersionCheck().getVersion();
                    send(r.setVersionCheckResponse(VersionCheckResponse.newBuilder()
                            .setResponse(compare(v, version) >= 0).setServerVersion(version).setClientVersion(v)));
                    break;
                }
                case TASK_REQUEST: {
                    TaskRequest t = m.getTaskRequest();
                    String app = appOfTask.apply(t.getTaskid());
                    TaskResponse.Builder b = TaskResponse.newBuilder();
                    if (app == null) {
                        b.setType(TaskResponse.Type.TASK_NOTFOUND);
                    } else {
                        appliId = app;
                        taskId = t.getTaskid();
                        nickname = t.getNickname();
                        uid = nextUid.incrementAndGet();
                        // A player takes control; an observer only when nobody has it yet.
                        if (t.getType() == TaskRequest.Type.PLAYER) controllers.put(taskId, uid);
                        else controllers.putIfAbsent(taskId, uid);
                        b.setUid(uid);
                    }
                    send(r.setTaskResponse(b));
                    break;
                }
                case START_STREAM: {
                    StartStreamRequest s = m.getStartStream();
                    StartStreamResponse.Builder b = StartStreamResponse.newBuilder();
                    if (uid == 0) {
                        b.setType(StartStreamResponse.Type.START_STREAM_NOT_STREAMING);
                    } else if (s.getFps() <= 0 || s.getBitrateKbps() <= 0) {
                        b.setType(StartStreamResponse.Type.START_STREAM_ENCODER_ERROR);
                    } else {
                        stream(s.getWidth(), s.getHeight(), s.getFps(), s.getBitrateKbps());
                        b.setRtcConfiguration(iceServers);
                    }
                    send(r.setStartStreamResponse(b));
                    break;
                }
                case START_VRSTREAM: {
                    StartVrStreamRequest s = m.getStartVrstream();
                    StartVrStreamResponse.Builder b = StartVrStreamResponse.newBuilder();
                    if (uid == 0) {
                        b.setType(StartVrStreamResponse.Type.START_PROCESS_FAILED);
                    } else if (s.getFps() <= 0 || s.getBitrateKbps() <= 0) {
                        b.setType(StartVrStreamResponse.Type.START_DRIVER_RUNTIME_ENCODER_ERROR);
                    } else {
                        stream(s.getWidth(), s.getHeight(), s.getFps(), s.getBitrateKbps());
                        if (vr == null) vr = new DatagramSocket(new InetSocketAddress(HOST, 0));
                        b.setPort(vr.getLocalPort());
                    }
                    send(r.setStartVrstreamResponse(b));
                    break;
                }
                case VR_MONITOR: {
                    VrMonitorRequest s = m.getVrMonitor();
                    String app = appOfTask.apply(s.getTaskid());
                    if (app != null) {
                        appliId = app;
                        taskId = s.getTaskid();
                        stream(s.getWidth(), s.getHeight(), s.getFps(), s.getBitrateKbps());
                    }
                    send(r.setVrMonitorResponse(VrMonitorResponse.newBuilder().setType(app != null
                            ? VrMonitorResponse.Type.MONITOR_SUCCESS : VrMonitorResponse.Type.MONITOR_ERROR_TASKNOTFOUND)));
                    break;
                }
                case WEBRTC_OFFER_ANSWER:
                    if ("offer".equals(m.getWebrtcOfferAnswer().getType())) answer(m.getWebrtcOfferAnswer().getSdp());
                    break;
                default:
                    // client ICE candidates and media-share answers are only recorded
            }
        }

        private void stream(int w, int h, int f, int b) {
            width = Math.min(w, screen[0]);
            height = Math.min(h, screen[1]);
            fps = f;
            bitrate = b;
        }

        /** Answers the client's offer, names the data-channel port, and asks for the client's microphone when the app takes audio input. */
        private void answer(String offer) throws IOException {
            if (dataServer == null) {
                dataServer = new ServerSocket(0, 1, InetAddress.getByName(HOST));
                Thread t = new Thread(this::dataChannel, "app-server-datachannel");
                t.setDaemon(true);
                t.start();
            }
            StringBuilder sdp = new StringBuilder();
            for (String line : offer.split("\r?\n")) {
                if (line.startsWith("o=")) line = "o=- " + uid + " 2 IN IP4 " + HOST;
                else if (line.equals("a=recvonly")) line = "a=sendonly";
                else if (line.equals("a=sendonly")) line = "a=recvonly";
                else if (line.startsWith("a=setup:")) line = "a=setup:active";
                if (!line.isEmpty()) sdp.append(line).append("\r\n");
            }
            send(ToClientMessage.newBuilder().setWebrtcOfferAnswer(WebrtcOfferAnswer.newBuilder().setType("answer").setSdp(sdp.toString())));
            send(ToClientMessage.newBuilder().setWebrtcIcecandidate(WebrtcIceCandidate.newBuilder().setSdpMid("0").setSdpMlineIndex(0)
                    .setCandidate("candidate:1 1 tcp 2122260223 " + HOST + " " + dataServer.getLocalPort() + " typ host")));
            if (app(appliId).optInt("audioInput") == 1) {
                String share = "v=0\r\no=- " + uid + " 1 IN IP4 " + HOST + "\r\ns=-\r\nt=0 0\r\n"
                        + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=recvonly\r\na=rtpmap:111 opus/48000/2\r\n";
                send(ToClientMessage.newBuilder().setClientMediaOfferanswer(WebrtcOfferAnswer.newBuilder().setType("offer").setSdp(share).setIndex(0)));
            }
        }

        private void dataChannel() {
            try (Socket s = dataServer.accept()) {
                synchronized (this) {
                    peer = s;
                    out = new DataOutputStream(s.getOutputStream());
                }
                System.out.println("[app server] data channel open for uid " + uid);
                JSONObject app = app(appliId);
                notify(AppNotification.newBuilder().setDatachannelState(LibSrProto.AppDataChannelState.newBuilder().setIsOpen(true)));
                broadcastPlayers();
                notify(AppNotification.newBuilder().setAppResize(LibSrProto.AppResize.newBuilder().setWidth(width).setHeight(height)));
                notify(AppNotification.newBuilder().setMouseMode(LibSrProto.AppMouseMode.newBuilder().setMouseShow(true)
                        .setMouseLockRect(LibSrProto.MouseLockRect.newBuilder().setRight(width).setBottom(height))));
                notify(AppNotification.newBuilder().setNotifyFeatures(LibSrProto.NotifyFeatures.newBuilder()
                        .setGamePad(app.optInt("useGamepad") == 1).setAivoice(true).setVcam(app.optInt("videoInput") == 1)
                        .setRtmp(app.optInt("liveStreaming") == 1).setAudioInput(app.optInt("audioInput") == 1)));
                notify(AppNotification.newBuilder().setCursorStyle(LibSrProto.SyncCursorStyle.newBuilder().setType(0).setWidth(32).setHeight(32)));
                notify(serverStatics());
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] p = new byte[in.readInt()];
                    boolean binary = in.readByte() == 1;
                    in.readFully(p);
                    ClientInput ci = binary ? parse(p) : null;
                    if (ci == null) {
                        System.out.println("[app server] dropped a data-channel message of " + p.length + " bytes");
                        continue;
                    }
                    print("input from " + uid, ci);
                    inputs.add(ci);
                    onInput(ci);
                }
            } catch (IOException e) {
                System.out.println("[app server] data channel closed for uid " + uid);
            } finally {
                end();
            }
        }

        private ClientInput parse(byte[] p) {
            try {
                ClientInput ci = ClientInput.parseFrom(p);
                return ci.getMagic() == MAGIC ? ci : null;
            } catch (IOException e) {
                return null;
            }
        }

        private AppNotification.Builder serverStatics() {
            float frame = 1000f / Math.max(fps, 1);
            return AppNotification.newBuilder().setServerStatics(LibSrProto.ServerStatics.newBuilder()
                    .setCaptureDelay(frame / 4).setCaptureFramerate(fps).setRenderDelay(frame).setRenderFramerate(fps)
                    .setEncoderDelay(frame * width * height / 1920f / 1080f / 2).setEncoderFramerate(fps));
        }

        private void onInput(ClientInput ci) throws IOException {
            AppNotification.Builder n = AppNotification.newBuilder();
            switch (ci.getInputCase()) {
                case APP_DATA_CHANNEL_MESSAGE:
                    notify(n.setAppDataChannelMessage(ci.getAppDataChannelMessage()));
                    break;
                case DISPATCH_CONTROLLER:
                    controllers.put(taskId, ci.getDispatchController().getUserId());
                    broadcastPlayers();
                    break;
                case REQUEST_CONTROLLER:
                    if (ci.getRequestController().getEnable()) controllers.put(taskId, uid);
                    broadcastPlayers();
                    break;
                case CLIENT_STATICS:
                    notify(serverStatics());
                    break;
                case VIDEO_RECONFIGURE:
                    bitrate = ci.getVideoReconfigure().getBitrate();
                    notify(serverStatics());
                    break;
                case AI_VOICE_TEXT:
                    notify(n.setAiVoiceResult(LibSrProto.AiVoiceResult.newBuilder().setVoiceId(ci.getAiVoiceText().getVoiceId())
                            .setText("answer to: " + ci.getAiVoiceText().getText())));
                    break;
                case AI_VOICE_STREAM_START:
                case AI_VOICE_STREAM_RESET: {
                    int id = ci.getInputCase() == ClientInput.InputCase.AI_VOICE_STREAM_START
                            ? ci.getAiVoiceStreamStart().getVoiceId() : ci.getAiVoiceStreamReset().getVoiceId();
                    voiceBytes.put(id, 0);
                    notify(n.setAiVoiceServiceStatus(LibSrProto.AiVoiceServiceStatus.newBuilder().setSuccess(true).setReason("listening to voice " + id)));
                    break;
                }
                case AI_VOICE_STREAM_SLICE: {
                    LibSrProto.AiVoiceStreamSlice slice = ci.getAiVoiceStreamSlice();
                    Integer before = voiceBytes.get(slice.getVoiceId());
                    if (before == null) break;
                    voiceBytes.put(slice.getVoiceId(), before + slice.getAudio().size());
                    if (before == 0) {
                        notify(n.setAiVoiceRealtimeParseResult(LibSrProto.AiVoiceRealTimeParseResult.newBuilder()
                                .setVoiceId(slice.getVoiceId()).setText("hearing " + slice.getAudio().size() + " bytes")));
                    }
                    break;
                }
                case AI_VOICE_STREAM_STOP: {
                    int id = ci.getAiVoiceStreamStop().getVoiceId();
                    Integer bytes = voiceBytes.remove(id);
                    if (bytes == null || bytes == 0) {
                        notify(n.setAiVoiceError(LibSrProto.AiVoiceError.newBuilder().setVoiceId(id).setText("no audio for voice " + id)));
                    } else {
                        notify(n.setAiVoiceResult(LibSrProto.AiVoiceResult.newBuilder().setVoiceId(id).setText("heard " + bytes + " bytes")));
                    }
                    break;
                }
                case RTMP_START: {
                    LibSrProto.RtmpStart rs = ci.getRtmpStart();
                    if (rs.getPath().startsWith("rtmp://")) {
                        notify(n.setRtmpState(LibSrProto.RtmpState.newBuilder().setState(1).setDesc("live " + rs.getWidth() + "x"
                                + rs.getHeight() + "@" + rs.getFramerate() + " " + rs.getBitrate() + "kbps to " + rs.getPath())));
                    } else {
                        notify(n.setRtmpError(LibSrProto.RtmpError.newBuilder().setError(1).setDesc("not an rtmp address: " + rs.getPath())));
                    }
                    break;
                }
                case RTMP_STOP:
                    notify(n.setRtmpState(LibSrProto.RtmpState.newBuilder().setState(0).setDesc("stopped")));
                    break;
                default:
                    // other input goes to the app as it is
            }
        }

        private void broadcastPlayers() throws IOException {
            Integer controller = controllers.get(taskId);
            LibSrProto.UpdatePlayers.Builder players = LibSrProto.UpdatePlayers.newBuilder();
            int owner = 0;
            for (Session s : sessions) {
                if (!s.taskId.equals(taskId) || s.uid == 0) continue;
                if (owner == 0) owner = s.uid;
                players.addPlayers(LibSrProto.PlayerDesc.newBuilder().setId(s.uid).setNickName(s.nickname)
                        .setTaskOwner(s.uid == owner).setController(controller != null && s.uid == controller));
            }
            for (Session s : sessions) {
                if (s.taskId.equals(taskId)) s.notify(AppNotification.newBuilder().setUpdatePlayers(players));
            }
        }

        private void notify(AppNotification.Builder n) throws IOException {
            byte[] p = n.setMagic(MAGIC).build().toByteArray();
            synchronized (this) {
                if (out == null) return;
                out.writeInt(p.length);
                out.writeByte(1);
                out.write(p);
                out.flush();
            }
        }

        void end() {
            if (!sessions.remove(this)) return;
            try {
                if (ws != null) ws.close(1000, null);
                if (peer != null) peer.close();
                if (dataServer != null) dataServer.close();
            } catch (IOException ignored) {
            }
            if (vr != null) vr.close();
            try {
                broadcastPlayers();
            } catch (IOException ignored) {
            }
        }
    }
}
