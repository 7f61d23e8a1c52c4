package com.evvirex.lib_sr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the keep-alive alarm that RtcClient sets while connected, and asks the client to send a
 * keep-alive to the server.
 */
public class RTCReceiver extends BroadcastReceiver {
    private static final String TAG = "RTCReceiver";
    private static final String ACTION_KEEP_ALIVE = "action.base.keepalive";

    private final RtcClient mClient;

    public RTCReceiver(RtcClient client) {
        mClient = client;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_KEEP_ALIVE.equals(intent.getAction())) {
            Log.d(TAG, "keep alive");
            mClient.sendKeepAlive();
        }
    }
}
