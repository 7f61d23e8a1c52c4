/*
 * Holds one app entry of a server app list, built from a JSON object by fromJson or as an empty
 * placeholder. Every field except coverBitmap and useGamepad is final. equals and hashCode use the
 * same eight fields and leave out coverBitmap and useGamepad, so two items differing only in those
 * compare equal and hash alike.
 */
package com.evvirex.lib_sr.request;

import android.graphics.Bitmap;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief: App信息
 * 字段       意义
 * appliId     游戏app的appliId
 * appliName   游戏名字
 * runCnt      已经激活的数量
 * instanceMax 最大激活数量
 * startFlag   游戏是否可以被启动
 * deleteFlag  游戏是否可以被删除
 * syncStatus  Y/N 同步状态
 * picUrl      游戏图标的地址
 */
@Deprecated
public class AppListItem {

    private static String TAG = "AppListItem";
    private final String appliId;
    private final String appliName;
    private final int runCnt;
    private final int instanceMax;
    private final String startFlag;
    private final String deleteFlag;
    /**
     * Stored as a boolean: fromJson sets it true only when the JSON value ends with "Y".
     */
    private final boolean syncStatus;
    private final String picUrl;
    private Bitmap coverBitmap = null;
    private boolean useGamepad = false;

    public AppListItem(String appliId, String appliName, int instanceMax, int runCnt, String startFlag, String deleteFlag, boolean syncStatus, String picUrl, boolean useGamepad) {
        this.appliId = appliId;
        this.appliName = appliName;
        this.instanceMax = instanceMax;
        this.runCnt = runCnt;
        this.startFlag = startFlag;
        this.deleteFlag = deleteFlag;
        this.syncStatus = syncStatus;
        this.picUrl = picUrl;
        this.useGamepad = useGamepad;
    }

    /**
     * Placeholder with an empty appliId, so isEmpty returns true for it.
     */
    public static AppListItem empty() {
        return new AppListItem("", "", 0, 0, "", "", false, "", false);
    }

    public static AppListItem fromJson(JSONObject json) throws JSONException {
        // appliId, appliName, instanceMax, runCnt, startFlag and deleteFlag are required, and a
        // missing or unconvertible one throws JSONException; the last three are optional. For
        // example "syncStatus":"Y" gives true, an absent key gives "" and so false, and only
        // "useGamepad":1 yields true.
        AppListItem item = new AppListItem(
                json.getString("appliId"),
                json.getString("appliName"),
                json.getInt("instanceMax"),
                json.getInt("runCnt"),
                json.getString("startFlag"),
                json.getString("deleteFlag"),
                json.optString("syncStatus").endsWith("Y"),
                json.optString("picUrl"),
                json.optInt("useGamepad", 0) == 1
        );

        return item;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AppListItem that = (AppListItem) obj;
        // appliId is dereferenced directly, so this side needs a non-null appliId; the other
        // strings go through Objects.equals and may be null.
        return runCnt == that.runCnt &&
                instanceMax == that.instanceMax &&
                syncStatus == that.syncStatus &&
                appliId.equals(that.appliId) &&
                Objects.equals(appliName, that.appliName) &&
                Objects.equals(startFlag, that.startFlag) &&
                Objects.equals(deleteFlag, that.deleteFlag) &&
                Objects.equals(picUrl, that.picUrl);
    }

    /**
     * @return 游戏的 appliId
     */
    public String getAppliId() {
        return appliId;
    }

    /**
     * @return 游戏的名字
     */
    public String getAppliName() {
        // A null name comes back as "", as does a null picUrl below; the flags are returned as
        // stored.
        return appliName == null ? "" : appliName;
    }

    /**
     * @return 是否可以删除
     */
    public String getDeleteFlag() {
        return deleteFlag;
    }

    /**
     * @return 同时激活的数量上限
     */
    public int getInstanceMax() {
        return instanceMax;
    }

    /**
     * @return 图标地址
     */
    public String getPicUrl() {
        return picUrl == null ? "" : picUrl;
    }

    /**
     * @return 已经激活的数量
     */
    public int getRunCnt() {
        return runCnt;
    }

    /**
     * @return 是否可以启动
     */
    public String getStartFlag() {
        return startFlag;
    }

    @Override
    public int hashCode() {
        return Objects.hash(appliId, appliName, runCnt, instanceMax,
                startFlag, deleteFlag, syncStatus, picUrl);
    }

    public boolean isEmpty() {
        // Treats null and "" alike, so both empty() and an item built with a null id count as
        // empty.
        return appliId == null || appliId.isEmpty();
    }

    /**
     * @return 同步状态
     */
    public boolean isSyncStatus() {
        return syncStatus;
    }

    public boolean useGamepad() {
        return useGamepad;
    }
}
