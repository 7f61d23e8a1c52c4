package com.evvirex.lib_sr;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import okhttp3.HttpUrl;

/**
 * Helpers of the deprecated lib_sr requests and CloudlarkManager.
 */
public final class Util {
    private Util() {
    }

    /**
     * Signs like larkcore's Util, with the key and secret of lib_sr's CloudlarkManager.
     */
    public static void useAppKey(HttpUrl.Builder builder) {
        CloudlarkManager manager = CloudlarkManager.get();
        com.evvirex.larkcore.Util.useAppKey(builder, manager.getAppKey(), manager.getAppSecret());
    }

    /**
     * The hardware address of wlan0, else of the first interface that has one, as "aa:bb:..";
     * "" when none can be read.
     */
    public static String getLocalMacAddress(Context context) {
        byte[] found = null;
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : all == null ? new ArrayList<NetworkInterface>() : Collections.list(all)) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                if (found == null || "wlan0".equals(ni.getName())) {
                    found = mac;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (found == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : found) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The app's version name, "" when it cannot be read.
     */
    public static String VersionString(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
