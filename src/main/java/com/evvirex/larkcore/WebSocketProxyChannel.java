/*
 * Carries a channel's traffic over a WebSocket to the configured server, at a path built from a
 * key and channel number, and reports events to the observer held by the base class. connect()
 * replaces any earlier socket, and the listener then moves the state along: the transport's open
 * only marks the channel connected, while the observer's onOpen waits for the proxy to send the
 * text "200". Text frames are control replies from the proxy, and binary frames are payload passed
 * to the observer as byte arrays. mLock guards mWebSocket and mIsConnected between caller threads
 * and the listener's callbacks.
 */
package com.evvirex.larkcore;

import android.util.Log;

import com.evvirex.larkcore.request.Base;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketProxyChannel extends SocketChannelBase {
    public static final String PROXY_PATH = "websocket";


    public static final String TAG = WebSocketProxyChannel.class.getSimpleName();
    /**
     * Rebuilt on each connect(), so it holds the last URL used.
     */
    public String mWbSocketUrl = "";
    public OkHttpClient mClient;
    public WebSocket mWebSocket;
    /**
     * Volatile so isConnected() can read it without taking mLock; the listener's onOpen sets it,
     * and closing, close or failure clear it.
     */
    public volatile boolean mIsConnected = false;

    public final Object mLock = new Object();


    /**
     * Callbacks run on OkHttp's threads, not the caller's. Each state-changing callback compares
     * the reporting socket with mWebSocket, so events from a socket that connect() has replaced
     * are dropped.
     */
    public final WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Log.d(TAG, "onClosed " + code);
            // Clear the socket under the lock so that send() and close() never write to a socket
            // that has already closed. A socket that a later connect() replaced reports nothing.
            synchronized (mLock) {
                if (mWebSocket != null && mWebSocket != webSocket) {
                    return;
                }
                mIsConnected = false;
                mWebSocket = null;
            }
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onClose();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Log.d(TAG, "onClosing " + code);
            synchronized (mLock) {
                // A null socket here means close() already released it, so the flag is still
                // cleared.
                if (mWebSocket == null || mWebSocket == webSocket) {
                    mIsConnected = false;
                }
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            Log.d(TAG, "onFailure " + t);
            synchronized (mLock) {
                if (mWebSocket != null && mWebSocket != webSocket) {
                    return;
                }
                mIsConnected = false;
                mWebSocket = null;
            }
            // Copied to a local so the null check and the call see the same observer; the observer
            // is called outside mLock.
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onError(t.getLocalizedMessage());
            }
        }


        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            onProxyMessage(text);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            Log.d(TAG, "on ws open");
            // Only the transport is up here; the observer hears onOpen later, when the proxy
            // answers "200".
            mIsConnected = true;
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            WebSocketProxyChannel.this.onMessage(bytes);
        }
    };


    public WebSocketProxyChannel(SocketChannelObserver observer) {
        super(observer);
    }

    @Override
    public void close() {
        synchronized (mLock) {
            if (mWebSocket != null) {
                // Code 1000 is the WebSocket normal-closure status. Clearing the field at once
                // means onClosed for this socket finds mWebSocket null, passes the stale-socket
                // check and still notifies the observer.
                mWebSocket.close(1000, null);
                mWebSocket = null;
            }
        }
    }

    @Override
    public void connect(String key, String userId, int channel) {
        synchronized (mLock) {
            if (mWebSocket != null) {
                // The old socket is closed but not cleared; once mWebSocket points at the new one,
                // the old socket's later callbacks fail the identity check and are ignored.
                mWebSocket.close(1000, null);
            }

            mWbSocketUrl = Base.getServerUrl().useSecurityProtocol() ? "wss://" : "ws://";
            mWbSocketUrl += Base.getServerUrl().getUrl().host() + ":" + Base.getServerUrl().getUrl().port() + "/websocket/" + key + "/" + channel;
            mClient = new OkHttpClient.Builder()
                    .build();
            Request request = new Request.Builder().url(mWbSocketUrl).build();
            Log.d(TAG, "connect to " + mWbSocketUrl);
            // newWebSocket returns at once and connects in the background; mIsConnected stays
            // false until onOpen.
            this.mWebSocket = mClient.newWebSocket(request, mWebSocketListener);
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    public final void onMessage(ByteString bytes) {
        SocketChannelObserver observer = mSocketChannelObserver;
        if (observer != null) {
            observer.onMessage(bytes.toByteArray());
        }
    }

    public final void onProxyMessage(String msg) {
        // Proxy replies: "200" means the proxy side is ready, "500" is a proxy error, "1000" is
        // the echo of sendKeepAlive, and anything else is only logged.
        if ("200".equals(msg)) {
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onOpen();
            }
        } else if ("500".equals(msg)) {
            SocketChannelObserver observer = mSocketChannelObserver;
            if (observer != null) {
                observer.onError("[ERROR] 203; WebSocket Proxy Error 500 MSG.");
            }
        } else if ("1000".equals(msg)) {
            // keep-alive reply, nothing to do
        } else {
            Log.v(TAG, "GOT unknown msg from proxy channel " + msg);
        }
    }

    @Override
    public void send(ByteString bytes) {
        synchronized (mLock) {
            // Before onOpen or after the socket is cleared, the frame is dropped and the caller
            // gets no signal.
            if (mWebSocket != null && mIsConnected) {
                mWebSocket.send(bytes);
            }
        }
    }

    @Override
    public void sendKeepAlive() {
        // The proxy answers with "1000", which onProxyMessage ignores.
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
        // Any exception raised while wrapping or sending is printed and swallowed, so callers
        // never see it.
        try {
            this.send(ByteString.of(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
