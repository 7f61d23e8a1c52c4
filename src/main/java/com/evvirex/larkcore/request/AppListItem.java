/*
 * Represents one application entry of an app list, built from a server JSON object or as an empty
 * placeholder, with an icon bitmap attached later. equals and hashCode cover the id, name, counts
 * and icon URL, so rows from different fetches compare equal when those match, whatever their
 * bitmap or gamepad flag.
 */
package com.evvirex.larkcore.request;

import android.graphics.Bitmap;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App list row.
 */
public class AppListItem {
    /**
     * Application program ID.
     */
    public final String appliId;
    /**
     * Application program name.
     */
    public final String appliName;
    /**
     * Number of instance resources.
     */
    public final int instanceMax;
    /**
     * Number of in-use instance resources.
     */
    public final int runCnt;
    /**
     * Application icon url.
     */
    public final String picUrl;

    public static String TAG = AppListItem.class.getSimpleName();

    /**
     * Application icon bitmap.
     */
    public Bitmap coverBitmap = null;
    /**
     * Not final, unlike the JSON-backed fields, and left out of equals and hashCode.
     */
    public boolean useGamepad = false;

    public AppListItem(String appliId, String name, int instanMax, int runCnt, String picUrl, boolean useGamepad) {
        this.appliId = appliId;
        this.appliName = name;
        this.instanceMax = instanMax;
        this.runCnt = runCnt;
        this.picUrl = picUrl;
        this.useGamepad = useGamepad;
    }

    /**
     * Has an empty id, so isEmpty() returns true for it.
     */
    public static AppListItem empty() {
        return new AppListItem("", "", 0, 0, "", false);
    }

    /**
     * Id, name, instanceMax and runCnt are required: a missing key makes getString or getInt throw
     * JSONException. picUrl becomes "" when absent, and useGamepad is true only for the value 1,
     * so 0, 2 or a missing key give false.
     */
    public static AppListItem fromJson(JSONObject json) throws JSONException {
        return new AppListItem(
                json.getString("appliId"),
                json.getString("appliName"),
                json.getInt("instanceMax"),
                json.getInt("runCnt"),
                json.optString("picUrl"),
                json.optInt("useGamepad", 0) == 1
        );
    }

    //--- override start -------------------------------------------------------------------------
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AppListItem that = (AppListItem) obj;
        return runCnt == that.runCnt && instanceMax == that.instanceMax && appliId.equals(that.appliId)
                && Objects.equals(appliName, that.appliName) && Objects.equals(picUrl, that.picUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appliId, appliName, runCnt, instanceMax, picUrl);
    }
    //--- override end ---------------------------------------------------------------------------

    public String getAppliId() {
        return appliId;
    }

    public String getAppliName() {
        // Never returns null; a null name reads as "".
        return appliName == null ? "" : appliName;
    }

    public int getInstanceMax() {
        return instanceMax;
    }

    public String getPicUrl() {
        return picUrl == null ? "" : picUrl;
    }

    public int getRunCnt() {
        return runCnt;
    }


    public boolean isEmpty() {
        // A null id and an empty id both count as empty.
        return appliId == null || appliId.isEmpty();
    }

    public boolean useGamepad() {
        return useGamepad;
    }
}
