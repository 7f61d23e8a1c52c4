/*
 * Holds the user-facing login-result and time-unit strings, in one of two languages chosen by
 * load(). Every field starts empty and stays empty until load() runs, so the getters return ""
 * before then. load() reads the primary locale from the context's configuration and fills every
 * field at once from either the Chinese or the English set. Calling it again after a locale change
 * overwrites all of them.
 */
package com.evvirex.larkcore.localization;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class Message {
    public String vrclientLoginsuccess = "";
    public String vrclientSysRemainingTime = "";
    public String vrclientLoginFailed = "";
    public String vrclientLoginFailedCourseNotstart = "";
    public String vrclientLoginFailedCourseNotexist = "";
    public String vrclientLoginFailedCourseTimeout = "";
    public String vrclientloginFailedMediaNotready = "";
    public String vrclientLoginFailedSessionExits = "";
    public String vrclientLoginFailedValiduser = "";
    public String vrclientLoginFailedSafedogNotfound = "";
    public String vrclientLoginFailedSafedogTimeout = "";
    public String vrclientLoginFailedUnkonwn = "";

    public String timeDay = "";
    public String timeHour = "";
    public String timeMinute = "";

    /**
     * Can be called repeatedly; each call reassigns every field from the locale current at that
     * moment.
     */
    public void load(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();

        Locale locale;
        // From Android N (API 24) the configuration holds a ranked locale list whose first entry
        // is the user's top choice; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale; // 获取当前语言环境
        }
        // 判断语言环境
        // Any Chinese locale counts, whatever its region or script (zh_HK, zh-Hans-CN).
        if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            // Both branches must assign the same set of fields, or a field would keep the previous
            // language's text after a locale switch.
            vrclientLoginsuccess = "登录成功";
            vrclientSysRemainingTime = "系统剩余时间";
            vrclientLoginFailed = "登录失败";
            vrclientLoginFailedCourseNotstart = "应用未到时间";
            vrclientLoginFailedCourseNotexist = "应用不存在";
            vrclientLoginFailedCourseTimeout = "应用已到时";
            vrclientloginFailedMediaNotready = "应用未准备好，请稍后再试";
            vrclientLoginFailedSessionExits = "应用未准备好，已有客户端连接";
            vrclientLoginFailedValiduser = "用户认证失败";
            vrclientLoginFailedSafedogNotfound = "系统未找到加密狗";
            vrclientLoginFailedSafedogTimeout = "加密狗已过期";
            vrclientLoginFailedUnkonwn = "未知登录结果";

            timeDay = "天";
            timeHour = "小时";
            timeMinute = "分";
        } else {
            vrclientLoginsuccess = "Login successful";
            vrclientSysRemainingTime = "System remaining time";
            vrclientLoginFailed = "Login failed";
            vrclientLoginFailedCourseNotstart = "App not start";
            vrclientLoginFailedCourseNotexist = "Application does not exist";
            vrclientLoginFailedCourseTimeout = "Application has arrived";
            vrclientloginFailedMediaNotready = "The app is not ready, please try again later";
            vrclientLoginFailedSessionExits = "The application is not ready, there is already a client connection";
            vrclientLoginFailedValiduser = "User authentication failed";
            vrclientLoginFailedSafedogNotfound = "The system did not find the dongle";
            vrclientLoginFailedSafedogTimeout = "The dongle has expired";
            vrclientLoginFailedUnkonwn = "Unknown login result";

            timeDay = "Day";
            timeHour = "Hour";
            timeMinute = "Minute";
        }
    }

    /**
     * Getters return the field as it stands, which is "" until load() has run.
     */
    public String getVrclientLoginsuccess() {
        return vrclientLoginsuccess;
    }

    public String getVrclientSysRemainingTime() {
        return vrclientSysRemainingTime;
    }

    public String getVrclientLoginFailed() {
        return vrclientLoginFailed;
    }

    public String getVrclientLoginFailedCourseNotstart() {
        return vrclientLoginFailedCourseNotstart;
    }

    public String getVrclientLoginFailedCourseNotexist() {
        return vrclientLoginFailedCourseNotexist;
    }

    public String getVrclientLoginFailedCourseTimeout() {
        return vrclientLoginFailedCourseTimeout;
    }

    public String getVrclientloginFailedMediaNotready() {
        return vrclientloginFailedMediaNotready;
    }

    public String getVrclientLoginFailedSessionExits() {
        return vrclientLoginFailedSessionExits;
    }

    public String getVrclientLoginFailedValiduser() {
        return vrclientLoginFailedValiduser;
    }

    public String getVrclientLoginFailedSafedogNotfound() {
        return vrclientLoginFailedSafedogNotfound;
    }

    public String getVrclientLoginFailedSafedogTimeout() {
        return vrclientLoginFailedSafedogTimeout;
    }

    public String getVrclientLoginFailedUnkonwn() {
        return vrclientLoginFailedUnkonwn;
    }

    public String getTimeDay(){
        return timeDay;
    }
    public String getTimeHour(){
        return timeHour;
    }
    public String getTimeMinute(){
        return timeMinute;
    }
}
