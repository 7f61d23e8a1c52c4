package com.evvirex.larkcore;

import okio.ByteString;

/**
 * A message channel to the app server. Subclasses report to mSocketChannelObserver.
 */
public abstract class SocketChannelBase {
    public SocketChannelObserver mSocketChannelObserver;

    public SocketChannelBase(SocketChannelObserver observer) {
        mSocketChannelObserver = observer;
    }

    public abstract void close();

    /**
     * key and channel name the far side: LarkCoreClient passes the app server host and port.
     */
    public abstract void connect(String key, String userId, int channel);

    public abstract boolean isConnected();

    public abstract void send(ByteString bytes);

    public abstract void send(String msg);

    public abstract void send(byte[] bytes);

    public abstract void sendKeepAlive();
}
