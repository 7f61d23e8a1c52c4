package com.evvirex.larkcore;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.Locale;

/**
 * SDK settings read by the requests and the client: app type, app key and secret, the current
 * locale and the loading background. init replaces the shared instance.
 */
public final class CloudlarkManager {
    public static final String APP_TYPE_SR = "SIM";
    public static final String APP_TYPE_VR = "VR";
    public static final String APP_TYPE_VR_MONITOR = "VR_MONITOR";

    private static CloudlarkManager sInstance = new CloudlarkManager(APP_TYPE_SR, "", "");
    private static Bitmap sLoadingBgBitmap = null;

    private final String mAppType;
    private final String mAppKey;
    private final String mAppSecret;
    private Locale mCurrentLocale;

    /**
     * A null type keeps APP_TYPE_SR; a null key or secret becomes "".
     */
    private CloudlarkManager(String appType, String appKey, String appSecret) {
        mAppType = appType != null ? appType : APP_TYPE_SR;
        mAppKey = appKey != null ? appKey : "";
        mAppSecret = appSecret != null ? appSecret : "";
    }

    public static CloudlarkManager get() {
        return sInstance;
    }

    /**
     * Sets type, key and secret (either may be "" when not used) and reads the locale of context.
     */
    public static void init(Context context, String appType, String appKey, String appSecret) {
        CloudlarkManager manager = new CloudlarkManager(appType, appKey, appSecret);
        manager.updateLocal(context);
        sInstance = manager;
    }

    /**
     * SDK 授权是否成功，始终返回true
     */
    public static boolean isSdkAuthSuccess() {
        return true;
    }

    /**
     * Shown before the video plays; it takes precedence over WMRender's own background.
     */
    public static void setLoadingBgBitmap(Bitmap bitmap) {
        sLoadingBgBitmap = bitmap;
    }

    public static Bitmap getLoadingBgBitmap() {
        return sLoadingBgBitmap;
    }

    public String getAppType() {
        return mAppType;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * Reads the first locale of the context's configuration.
     */
    public void updateLocal(Context context) {
        Configuration config = context.getResources().getConfiguration();
        mCurrentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    /**
     * False for any Chinese locale (zh, zh_CN, zh_HK, zh-Hant-TW...) and while no locale is set;
     * true for any other locale.
     */
    public boolean isCurrentIsEn() {
        return mCurrentLocale != null
                && !mCurrentLocale.getLanguage().equals(Locale.CHINESE.getLanguage());
    }
}
