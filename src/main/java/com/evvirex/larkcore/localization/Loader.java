/*
 * Shares one Message instance; update() reloads its strings in place for the context's current
 * locale.
 */
package com.evvirex.larkcore.localization;

import android.content.Context;

public class Loader {
    public static final Message mMessage = new Message();
    public static String TAG = "localization loader";

    public static Message getMessage() {
        return mMessage;
    }

    public static void update(Context context) {
        mMessage.load(context);
    }
}
