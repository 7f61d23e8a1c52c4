/*
 * Stand-in for the SDK's web server (the HTTP API behind Base/ServerUrl): every path the request
 * classes of com.evvirex.larkcore.request and com.evvirex.lib_sr.request call, and the two
 * placeholder images, on okhttp3 MockWebServer. Answers are computed from the request and the data
 * file stubs/data/standin.json (classpath /standin.json). Paths are read as HTTP servers do:
 * repeated slashes collapse and %2F stays inside its segment.
 */
package standin;

import com.evvirex.larkcore.request.Result;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start with {@code new WebServer().start()} (returns "http://127.0.0.1:port"), name the app server
 * with {@link #setAppServer}, stop with {@link #close}. Replies are the envelope
 * {"code","message","result"} (no "result" key when there is none); refusals use the codes below
 * with HTTP 200; unknown paths get 404.
 */
public class WebServer extends Dispatcher implements java.io.Closeable {
    public static final int CODE_BAD_REQUEST = 1400;
    public static final int CODE_DENIED = 1401;
    public static final int CODE_NOT_FOUND = 1404;

    private final MockWebServer mServer = new MockWebServer();
    private final JSONObject mData;
    private final Map<String, JSONObject> mTasks = new HashMap<>();
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Set<String> mRoomCodes = new HashSet<>();
    private final Random mRandom = new Random();
    private final byte[] mLogoPng;
    private final byte[] mFooterPng;
    private String mAppServerHost = "127.0.0.1";
    private int mAppServerPort = 0;
    private int mCounter = 0;

    public WebServer() throws IOException, JSONException {
        this(readResource("/standin.json"));
    }

    public WebServer(String dataJson) throws IOException, JSONException {
        mData = new JSONObject(dataJson);
        JSONArray tasks = mData.optJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            mTasks.put(tasks.getJSONObject(i).getString("taskId"), tasks.getJSONObject(i));
        }
        mLogoPng = png(96, 48, new Color(0x1E, 0x5A, 0xA8), g -> {
            g.setColor(Color.WHITE);
            g.fillOval(32, 8, 32, 32);
        });
        mFooterPng = png(160, 16, Color.DARK_GRAY, g -> {
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(8, 6, 144, 4);
        });
        mServer.setDispatcher(this);
    }

    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        mServer.start(InetAddress.getByName("127.0.0.1"), port);
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getPort();
    }

    /** The app server named in start-info replies and task info. */
    public synchronized void setAppServer(String host, int port) {
        mAppServerHost = host;
        mAppServerPort = port;
    }

    /** The app id of a task this server knows, or null (the app server stand-in checks tasks with it). */
    public synchronized String appOfTask(String taskId) {
        JSONObject task = mTasks.get(taskId);
        return task == null ? null : task.optString("appliId");
    }

    /** The MockWebServer underneath, e.g. for takeRequest(). */
    public MockWebServer server() {
        return mServer;
    }

    /** What the captcha image with this id shows (a person would read it). */
    public synchronized String captchaText(String captchaId) {
        return mCaptchas.get(captchaId);
    }

    @Override
    public void close() throws IOException {
        mServer.shutdown();
    }

    /** The one place that routes paths. */
    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        StringBuilder path = new StringBuilder();
        for (String segment : url.encodedPathSegments()) {
            if (!segment.isEmpty()) {
                path.append('/').append(segment);
            }
        }
        if (path.toString().startsWith("/websocket/")) return WebSocketRelay.response(path.toString());
        try {
            Map<String, String> p = params(request, url);
            switch (path.toString()) {
                case "/images/start_logo.png": return image(mLogoPng);
                case "/images/footer.png": return image(mFooterPng);
                case "/captcha": return captcha(p);
                case "/doLogin": return login(request, p);
                case "/appli/getAppliList": return appList(url, p, false);
                case "/getAppliList": return appList(url, p, true);
                case "/appli/getStartInfo": return startInfo(url, p, false);
                case "/getEnterAppliInfo": return startInfo(url, p, true);
                case "/taskInfo/getTask": return task(p);
                case "/client/info": return clientInfo(p);
                case "/client/online": return online(p, true);
                case "/client/offline": return online(p, false);
                case "/client/heartbeat": return heartbeat(p);
                case "/client/search": return clientSearch(url, p);
                case "/client/getRunMode": return runMode(p);
                case "/client/log/error": return logError(p);
                case "/client/reportResource": return reportResource(p);
                case "/credential/search": return credentials(p);
                case "/renderServer/regionList": return ok(mData.getJSONArray("regions"));
                case "/getVersionInfo": return reply(Result.RESPONSE_OK, mData.getJSONObject("version").toString(), null);
                case "/getRoomCode": return roomCode();
                default: return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException | NumberFormatException e) {
            return reply(CODE_BAD_REQUEST, "bad request: " + e.getMessage(), null);
        }
    }

    //---- routes ---------------------------------------------------------------------------------

    private MockResponse captcha(Map<String, String> p) {
        String id = UUID.randomUUID().toString();
        String text = String.format("%04d", mRandom.nextInt(10000));
        mCaptchas.put(id, text);
        byte[] bytes = png(64, 30, Color.WHITE, g -> drawDigits(g, text));
        MockResponse response = "1".equals(p.get("base64"))
                ? reply(Result.RESPONSE_OK, "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), null)
                : image(bytes);
        return response.setHeader("captchaId", id);
    }

    /** The captcha is single-use; then loginId and password must match an account. */
    private MockResponse login(RecordedRequest request, Map<String, String> p) throws JSONException {
        String id = request.getHeader("captchaId");
        String text = id == null ? null : mCaptchas.remove(id);
        if (text == null || !text.equals(p.get("captcha"))) {
            return reply(CODE_DENIED, "wrong captcha", null);
        }
        JSONObject account = find("accounts", "loginId", p.get("loginId"));
        if (account == null || !account.getString("password").equals(p.get("password"))) {
            return reply(CODE_DENIED, "wrong login id or password", null);
        }
        return ok(new JSONObject().put("token", account.getString("token"))
                .put("loginId", account.getString("loginId")).put("userName", account.getString("userName")));
    }

    /** larkcore pages as {current,size,total,pages,records}; lib_sr pages as PageHelper with "list". */
    private MockResponse appList(HttpUrl url, Map<String, String> p, boolean legacy) throws JSONException {
        MockResponse denied = checkAppKey(url);
        if (denied != null) {
            return denied;
        }
        String type = p.get(legacy ? "prodType" : "appliType");
        JSONArray apps = mData.getJSONArray("apps");
        List<Object> matching = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            if (type == null || type.equals(apps.getJSONObject(i).getString("appliType"))) {
                matching.add(apps.get(i));
            }
        }
        return ok(page(p, matching, legacy ? "list" : "records", legacy));
    }

    private MockResponse startInfo(HttpUrl url, Map<String, String> p, boolean legacy) throws JSONException {
        MockResponse denied = checkAppKey(url);
        if (denied != null) {
            return denied;
        }
        JSONObject app = find("apps", "appliId", p.get("appliId"));
        if (app == null) {
            return reply(CODE_NOT_FOUND, "application not found", null);
        }
        String regionId = p.containsKey("regionId") ? p.get("regionId") : app.getString("regionId");
        JSONObject region = find("regions", "regionId", regionId);
        if (region == null) {
            return reply(CODE_NOT_FOUND, "region not found", null);
        }
        if (p.containsKey("targetServerIp") && !p.get("targetServerIp").equals(region.getString("serverIp"))) {
            return reply(CODE_BAD_REQUEST, "render server not in region", null);
        }
        String roomCode = p.get("roomCode");
        if (roomCode != null && !mRoomCodes.contains(roomCode)) {
            return reply(CODE_NOT_FOUND, "room not found", null);
        }
        String taskId = p.get("taskId");
        if (taskId != null && !mTasks.containsKey(taskId)) {
            return reply(CODE_NOT_FOUND, "task not found", null);
        } else if (taskId == null) {
            taskId = "task-" + (++mCounter);
            mTasks.put(taskId, new JSONObject().put("taskId", taskId).put("appliId", app.getString("appliId"))
                    .put("regionId", regionId));
        }
        JSONObject r = new JSONObject();
        if (legacy) {
            r.put("appServer", mAppServerHost).put("appPort", String.valueOf(mAppServerPort))
                    .put("preferPubOutIp", region.getString("publicIp")).put("wm", app.getInt("wm"));
        } else {
            r.put("renderServerIp", mAppServerHost).put("renderServerPort", mAppServerPort)
                    .put("preferPublicIp", region.getString("publicIp"));
        }
        r.put("appliId", app.getString("appliId")).put("regionId", regionId).put("taskId", taskId)
                .put("initWinSize", app.getInt("initWinSize"))
                .put("noOperationTimeout", String.valueOf(app.getInt("noOperationTimeout")))
                .put("wsProxy", String.valueOf(app.getInt("wsProxy")))
                .put("playerMode", Integer.parseInt(p.getOrDefault("playerMode", "0")))
                .put("userType", Integer.parseInt(p.getOrDefault("userType", "1")))
                .put("roomCode", roomCode == null ? JSONObject.NULL : roomCode)
                .put("bgColor", app.getString("bgColor")).put("useGamepad", app.getInt("useGamepad"))
                .put("touchOperateMode", app.getString("touchOperateMode"));
        return ok(r);
    }

    /** Status 0 (still syncing) for the first "taskSyncPolls" polls of a task, then 1. */
    private MockResponse task(Map<String, String> p) throws JSONException {
        JSONObject task = mTasks.get(p.get("taskId"));
        if (task == null) {
            return reply(CODE_NOT_FOUND, "task not found", null);
        }
        int polls = task.optInt("polls");
        task.put("polls", polls + 1);
        JSONObject app = find("apps", "appliId", task.getString("appliId"));
        JSONObject r = new JSONObject().put("taskId", task.getString("taskId"))
                .put("serverId", task.getString("regionId")).put("serverIp", mAppServerHost)
                .put("appliName", app.getString("appliName"))
                .put("status", polls < mData.getInt("taskSyncPolls") ? 0 : 1);
        for (String key : new String[]{"audioInput", "audioInputAutoStart", "videoInput", "videoInputAutoStart", "liveStreaming"}) {
            r.put(key, app.getInt(key));
        }
        return ok(r);
    }

    private MockResponse clientInfo(Map<String, String> p) throws JSONException {
        JSONObject task = mTasks.get(p.get("taskId"));
        if (task == null) {
            return reply(CODE_NOT_FOUND, "task not found", null);
        }
        task.put("client", new JSONObject(p));
        return ok(null);
    }

    /** Online registers an unknown terminal; offline needs a known one. */
    private MockResponse online(Map<String, String> p, boolean online) throws JSONException {
        String mac = p.get("clientMac");
        if (mac == null || mac.isEmpty()) {
            return reply(CODE_BAD_REQUEST, "clientMac missing", null);
        }
        JSONObject terminal = find("terminals", "clientMac", mac);
        if (terminal == null && !online) {
            return reply(CODE_NOT_FOUND, "terminal not found", null);
        } else if (terminal == null) {
            terminal = new JSONObject(mData.getJSONArray("terminals").getJSONObject(0).toString())
                    .put("clientId", "client-new-" + (++mCounter)).put("clientMac", mac).put("clientName", mac)
                    .put("onlineCnt", "0").put("taskId", "");
            terminal.put("primaryClientId", terminal.getString("clientId"));
            mData.getJSONArray("terminals").put(terminal);
        }
        terminal.put("status", online ? "1" : "0").put("heartbeats", 0);
        if (online) {
            terminal.put("onlineCnt", String.valueOf(Integer.parseInt(terminal.getString("onlineCnt")) + 1))
                    .put("lastOnlineDate", String.valueOf(System.currentTimeMillis()));
        }
        return ok(online ? terminal.getString("clientId") : terminal.getString("status"));
    }

    /** The message is the number of heartbeats since the terminal came online. */
    private MockResponse heartbeat(Map<String, String> p) throws JSONException {
        JSONObject terminal = find("terminals", "clientMac", p.get("clientMac"));
        if (terminal == null || !"1".equals(terminal.getString("status"))) {
            return reply(CODE_NOT_FOUND, "terminal not online", null);
        }
        int beats = terminal.optInt("heartbeats") + 1;
        terminal.put("heartbeats", beats);
        return reply(Result.RESPONSE_OK, String.valueOf(beats), null);
    }

    /** Needs an admin key and its signature (the first timestamp/signature pair of the query). */
    private MockResponse clientSearch(HttpUrl url, Map<String, String> p) throws JSONException {
        JSONObject cred = find("credentials", "adminKey", p.get("adminKey"));
        String timestamp = url.queryParameter("timestamp");
        String signature = url.queryParameter("signature");
        if (cred == null || cred.getString("adminSecret").isEmpty() || timestamp == null
                || !sign(cred.getString("adminKey"), cred.getString("adminSecret"), timestamp).equals(signature)) {
            return reply(CODE_DENIED, "admin key or signature refused", null);
        }
        MockResponse denied = checkAppKey(url);
        if (denied != null) {
            return denied;
        }
        JSONArray terminals = mData.getJSONArray("terminals");
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < terminals.length(); i++) {
            rows.add(terminals.get(i));
        }
        return ok(page(p, rows, "records", false));
    }

    private MockResponse runMode(Map<String, String> p) throws JSONException {
        JSONObject terminal = find("terminals", "clientMac", p.get("clientMac"));
        if (terminal == null) {
            return reply(CODE_NOT_FOUND, "terminal not found", null);
        }
        return ok(new JSONObject().put("runMode", terminal.getString("runMode"))
                .put("primaryClientId", terminal.getString("primaryClientId")));
    }

    private MockResponse logError(Map<String, String> p) {
        String code = p.get("errorCode");
        if (code == null || code.isEmpty()) {
            return reply(CODE_BAD_REQUEST, "errorCode missing", null);
        }
        return reply(Result.RESPONSE_OK, "logged error " + code + " of " + p.get("clientMac"), null);
    }

    /** Echoes the snapshot with the free amounts worked out. */
    private MockResponse reportResource(Map<String, String> p) throws JSONException {
        if (find("terminals", "clientMac", p.get("clientMac")) == null) {
            return reply(CODE_NOT_FOUND, "terminal not found", null);
        }
        JSONObject r = new JSONObject(p);
        r.remove("language");
        for (String kind : new String[]{"mem", "disk", "sd"}) {
            r.put(kind + "Free", Long.parseLong(p.get(kind + "Total")) - Long.parseLong(p.get(kind + "Used")));
        }
        return ok(r);
    }

    /** authorization must be the token of an account (what /doLogin hands out). */
    private MockResponse credentials(Map<String, String> p) throws JSONException {
        if (find("accounts", "token", p.get("authorization")) == null) {
            return reply(CODE_DENIED, "authorization refused", null);
        }
        JSONArray records = mData.getJSONArray("credentials");
        String n = String.valueOf(records.length());
        return ok(new JSONObject().put("current", "1").put("pages", "1").put("total", n).put("size", n)
                .put("searchCount", true).put("records", records).put("orders", new JSONArray()));
    }

    private MockResponse roomCode() {
        String code;
        do {
            code = String.format("%06d", mRandom.nextInt(1000000));
        } while (!mRoomCodes.add(code));
        return ok(code);
    }

    //---- helpers --------------------------------------------------------------------------------

    /**
     * No appKey: open access. A known key without secret passes; with a secret the request must
     * carry timestamp and SHA-256(key + timestamp + secret) as signature (the last pair, since a
     * terminal search puts its admin pair first).
     */
    private MockResponse checkAppKey(HttpUrl url) throws JSONException {
        String key = url.queryParameter("appKey");
        if (key == null) {
            return null;
        }
        JSONObject cred = find("credentials", "appKey", key);
        if (cred == null || key.isEmpty()) {
            return reply(CODE_DENIED, "unknown appKey", null);
        }
        String secret = cred.getString("appSecret");
        List<String> times = url.queryParameterValues("timestamp");
        List<String> signatures = url.queryParameterValues("signature");
        if (!secret.isEmpty() && (times.isEmpty() || signatures.isEmpty()
                || !sign(key, secret, times.get(times.size() - 1)).equals(signatures.get(signatures.size() - 1)))) {
            return reply(CODE_DENIED, "signature refused", null);
        }
        return null;
    }

    private static String sign(String key, String secret, String timestamp) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((key + timestamp + secret).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject page(Map<String, String> p, List<Object> rows, String listKey, boolean pageHelper) throws JSONException {
        int pageNum = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "20"));
        if (pageSize < 1) {
            throw new JSONException("pageSize must be positive");
        }
        int total = rows.size();
        int pages = (total + pageSize - 1) / pageSize;
        JSONArray list = new JSONArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(total, pageNum * pageSize); i++) {
            list.put(rows.get(i));
        }
        JSONObject r = new JSONObject().put("total", total).put("pages", pages).put(listKey, list);
        if (!pageHelper) {
            return r.put("current", pageNum).put("size", pageSize);
        }
        JSONArray nums = new JSONArray();
        for (int i = 1; i <= pages; i++) {
            nums.put(i);
        }
        int start = list.length() == 0 ? 0 : (pageNum - 1) * pageSize + 1;
        return r.put("pageNum", pageNum).put("pageSize", pageSize).put("size", list.length())
                .put("startRow", start).put("endRow", start == 0 ? 0 : start + list.length() - 1)
                .put("prePage", pageNum > 1 ? pageNum - 1 : 0).put("nextPage", pageNum < pages ? pageNum + 1 : 0)
                .put("isFirstPage", pageNum == 1).put("isLastPage", pageNum >= pages)
                .put("hasPreviousPage", pageNum > 1).put("hasNextPage", pageNum < pages)
                .put("navigatePages", 8).put("navigatepageNums", nums)
                .put("navigateFirstPage", pages > 0 ? 1 : 0).put("navigateLastPage", pages)
                .put("firstPage", pages > 0 ? 1 : 0).put("lastPage", pages);
    }

    private JSONObject find(String listName, String key, String value) throws JSONException {
        JSONArray list = mData.getJSONArray(listName);
        for (int i = 0; value != null && i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Query parameters, then a form or JSON body. */
    private static Map<String, String> params(RecordedRequest request, HttpUrl url) throws JSONException {
        Map<String, String> p = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            p.put(name, url.queryParameter(name));
        }
        String type = request.getHeader("Content-Type");
        String body = request.getBody().clone().readUtf8();
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            HttpUrl form = HttpUrl.get("http://form/?" + body);
            for (String name : form.queryParameterNames()) {
                p.put(name, form.queryParameter(name));
            }
        } else if (type != null && type.contains("json") && !body.isEmpty()) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String name = it.next();
                p.put(name, json.getString(name));
            }
        }
        return p;
    }

    private static MockResponse reply(int code, String message, Object result) {
        try {
            // No result leaves the key out.
            JSONObject body = new JSONObject().put("code", code).put("message", message).putOpt("result", result);
            return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(body.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse ok(Object result) {
        return reply(Result.RESPONSE_OK, "ok", result);
    }

    private static MockResponse image(byte[] png) {
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
    }

    private static byte[] png(int width, int height, Color background, Consumer<Graphics2D> draw) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        draw.accept(g);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Seven-segment digits from filled rectangles (no fonts needed). */
    private static void drawDigits(Graphics2D g, String digits) {
        final int[] masks = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        final int[][] segments = {{0, 0, 12, 3}, {9, 0, 3, 11}, {9, 11, 3, 11}, {0, 19, 12, 3}, {0, 11, 3, 11}, {0, 0, 3, 11}, {0, 10, 12, 3}};
        g.setColor(Color.BLACK);
        for (int d = 0; d < digits.length(); d++) {
            int mask = masks[digits.charAt(d) - '0'];
            for (int s = 0; s < segments.length; s++) {
                if ((mask & (1 << s)) != 0) {
                    g.fillRect(4 + d * 15 + segments[s][0], 4 + segments[s][1], segments[s][2], segments[s][3]);
                }
            }
        }
    }

    private static String readResource(String name) throws IOException {
        try (InputStream in = WebServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
