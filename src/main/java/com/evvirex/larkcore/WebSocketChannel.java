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
 * uses). The observer's onOpen fires as soon as the socket opens; binary frames go to
 * onMessage(byte[]) and text frames to onMessage(String).
 */
public class WebSocketChannel extends SocketChannelBase {
    public static final String TAG = WebSocketChannel.class.getSimpleName();
    public String mWbSocketUrl = "";
    public OkHttpClient mClient;
    public WebSocket mWebSocket;
    public boolean mIsConnected = false;

    public final Object mLock = new Object();

    /**
     * OkHttp calls these methods on its own background thread, so shared state is changed under
     * mLock. The observer is called outside the lock.
     */
    public final WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            Log.d(TAG, "on ws open");
            mIsConnected = true;
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onMessage(text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onMessage(bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Log.d(TAG, "onClosing " + code);
            mIsConnected = false;
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Log.d(TAG, "onClosed " + code);
            synchronized (mLock) {
                mIsConnected = false;
                mWebSocket = null;
            }
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onClose();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            Log.d(TAG, "onFailure " + t);
            synchronized (mLock) {
                mIsConnected = false;
                mWebSocket = null;
            }
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onError(t.getLocalizedMessage());
            }
        }
    };

    public WebSocketChannel(SocketChannelObserver observer) {
        super(observer);
    }

    @Override
    public void close() {
        synchronized (mLock) {
            if (mWebSocket != null) {
                mWebSocket.close(1000, null);
                mWebSocket = null;
            }
        }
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
            this.mWebSocket = mClient.newWebSocket(request, mWebSocketListener);
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public void send(ByteString bytes) {
        synchronized (mLock) {
            if (mWebSocket != null && mIsConnected) {
                mWebSocket.send(bytes);
            }
        }
    }

    /**
     * The same text keep-alive the proxy channel sends.
     */
    @Override
    public void sendKeepAlive() {
        send("1000");
    }

    @Override
    public void send(String msg) {
        synchronized (mLock) {
            if (mWebSocket != null && mIsConnected) {
                mWebSocket.send(msg);
            }
        }
    }

    @Override
    public void send(byte[] bytes) {
        try {
            this.send(ByteString.of(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
