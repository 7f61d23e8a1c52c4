package com.evvirex.larkcore.unit;

import android.os.Build;

/**
 * Device facts reported to the web server.
 */
public final class EquipmentUtil {
    private EquipmentUtil() {
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
