/*
 * Part of the web server stand-in (tests and the example only): the WebSocket relay behind
 * /websocket/{host}/{port} that WebSocketProxyChannel (wsProxy 1) uses to reach a game's app server.
 * It connects to ws://host:port and says "200" when that is reached, "500" when not; it answers the
 * keep-alive text "1000" with "1000" and passes binary frames both ways.
 */
package standin;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

public final class WebSocketRelay extends WebSocketListener {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String target;
    private volatile WebSocket upstream;

    private WebSocketRelay(String target) {
        this.target = target;
    }

    /** The upgrade for a path "/websocket/{host}/{port}" (slashes already collapsed), 400 for a bad port. */
    public static MockResponse response(String path) {
        String[] p = path.split("\\?")[0].split("/");
        try {
            if (p.length != 4) throw new NumberFormatException(path);
            int port = Integer.parseInt(p[3]);
            return new MockResponse().withWebSocketUpgrade(new WebSocketRelay("ws://" + p[2] + ":" + port));
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    @Override
    public void onOpen(WebSocket client, Response response) {
        upstream = CLIENT.newWebSocket(new Request.Builder().url(target).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                client.send("200");
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                client.send(bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                client.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                System.out.println("[relay] " + target + " not reached: " + t);
                client.send("500");
                client.close(1000, null);
            }
        });
    }

    @Override
    public void onMessage(WebSocket client, String text) {
        if ("1000".equals(text)) client.send("1000");
    }

    @Override
    public void onMessage(WebSocket client, ByteString bytes) {
        upstream.send(bytes);
    }

    @Override
    public void onClosing(WebSocket client, int code, String reason) {
        client.close(1000, null);
        upstream.close(1000, null);
    }

    @Override
    public void onFailure(WebSocket client, Throwable t, Response response) {
        upstream.cancel();
    }
}
