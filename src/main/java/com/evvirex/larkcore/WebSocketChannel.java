package com.evvirex.larkcore;

import android.util.Log;

import com.evvirex.larkcore.request.Base;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Carries the channel over a direct WebSocket to the app server (ws or wss as the web server URL
 * uses). It shares the proxy channel's locking, sending and closing; only the address differs, and
 * the observer's onOpen fires as soon as the socket opens, with text frames going to
 * onMessage(String).
 */
public class WebSocketChannel extends WebSocketProxyChannel {
    public static final String TAG = WebSocketChannel.class.getSimpleName();

    public final WebSocketListener mDirectListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mWebSocketListener.onOpen(webSocket, response);
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onMessage(text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            mWebSocketListener.onMessage(webSocket, bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            mWebSocketListener.onClosing(webSocket, code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            mWebSocketListener.onClosed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            mWebSocketListener.onFailure(webSocket, t, response);
        }
    };

    public WebSocketChannel(SocketChannelObserver observer) {
        super(observer);
    }

    /**
     * key is the app server host and channel its port; userId is not used.
     */
    @Override
    public void connect(String key, String userId, int channel) {
        synchronized (mLock) {
            if (mWebSocket != null) {
                mWebSocket.close(1000, null);
            }

            mWbSocketUrl = Base.getServerUrl().useSecurityProtocol() ? "wss://" : "ws://";
            mWbSocketUrl += key + ":" + channel;
            mClient = new OkHttpClient.Builder()
                    .build();
            Request request = new Request.Builder().url(mWbSocketUrl).build();
            Log.d(TAG, "connect to " + mWbSocketUrl);
            this.mWebSocket = mClient.newWebSocket(request, mDirectListener);
        }
    }
}
