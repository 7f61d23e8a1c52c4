package com.evvirex.larkcore;

/**
 * Events of a SocketChannelBase. They may arrive on the channel's own background thread.
 */
public interface SocketChannelObserver {
    void onOpen();

    void onError(String error);

    void onClose();

    void onMessage(String message);

    void onMessage(byte[] message);
}
