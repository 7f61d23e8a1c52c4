package com.evvirex.lib_sr;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.evvirex.lib_sr.render.WMRender;
import com.evvirex.lib_sr.request.Base;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 *
 * TODO 聚合模式，待移除
 *
 * **/

@Deprecated
public final class CloudlarkManager {

    /**
     * Every init and update replaces the shared instance with a new one instead of changing fields
     * in place.
     */
    public static String APP_TYPE_NV_AR = "NVAR";
    public static String APP_TYPE_PXY_AR = "PXYAR";
    public static String APP_TYPE_VR = "VR";
    public static String APP_TYPE_AR = "AR";
    public static String APP_TYPE_SR = "SIM";
    private String mAppType = APP_TYPE_SR;
    private String mAppkey = "";
    private String mAppSecret = "";
    private Locale mCurrentLocale;
    private static String TAG = "CloudlarkManager";

    /**
     * Null key or secret becomes "", and a null type keeps "SIM", so the getters never return
     * null.
     */
    private CloudlarkManager(String appType,String appKey,String appSecret){
        if(appType != null){
           mAppType = appType;
        }

        if(appKey != null){
           mAppkey = appKey;
        } else {
            mAppkey = "";
        }

        if(appSecret != null){
           mAppSecret = appSecret;
        } else {
            mAppSecret = "";
        }

    }

    private static CloudlarkManager sInstance;

    static {
        // Created at class load, so get() returns an instance before any init. After release(),
        // get() makes a default one with empty keys and does not read the files.
        sInstance = new CloudlarkManager(APP_TYPE_SR,"","");
    }

    public static CloudlarkManager get(){
        if(sInstance == null){
            sInstance = new CloudlarkManager(APP_TYPE_SR,"","");
        }

        return sInstance;
    }

    private static void initSystemInfo(boolean purge) {
    }

    /**
     * 同步初始化
     * @param context 上下文
     * @param appType 应用类别的类型
     */
    public static void init(Context context, String appType){
        init(context, appType,false);
    }

    /**
     * 获取存放appKey和appSecret文件的目录，优先使用外部存储
     */
    private static String initKeyFilePath(Context context){
        String keyFilePath="";
        if ("mounted".equals(android.os.Environment.getExternalStorageState())) {
            // 先判断SDcard是否存在
            File rootFile = context.getExternalFilesDir("/larksr/");
            if(rootFile!=null){
                keyFilePath = rootFile.getAbsolutePath();
            }
        } else {
            // The trailing "/" plus the separator added in initKeyFile gives "//", which
            // java.io.File collapses.
            keyFilePath = context.getFilesDir().getAbsolutePath() + "/larksr/";
        }
        return keyFilePath;
    }

    /**
     * 获取目录下的文件，目录或文件不存在时创建
     */
    private static File initKeyFile(String keyFilePath,String keyFileName){
        // Returns null only if an exception is thrown. A false result from mkdirs or createNewFile
        // is ignored.
        File keyFile=null;
        try {
            File file = new File(keyFilePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            keyFile=new File(keyFilePath + File.separator+keyFileName);
            if (!keyFile.exists()) {
                keyFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyFile;
    }

    /**
     * 仅传入上下文和应用类别的类型，appKey和appSecret从文件中读取
     * @param context
     * @param appType
     */
    public static void init(Context context, String appType, boolean purge){
        // Only the first line of each file is read. An empty file gives null from readLine, which
        // the constructor turns into "".
        String keyFilePath=initKeyFilePath(context);
        File appkeyfile=initKeyFile(keyFilePath,"certificate_appkey.txt");
        File appsecretfile=initKeyFile(keyFilePath,"certificate_appsecret.txt");

        String appKey="";
        String AppSecret="";
        if(appkeyfile!=null){
            try {
                BufferedReader br =new BufferedReader(new FileReader(appkeyfile));
                appKey=br.readLine();
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(appsecretfile!=null){
            try {
                BufferedReader br =new BufferedReader(new FileReader(appsecretfile));
                AppSecret=br.readLine();
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG,"init with file. type:" + appType +";appKey:"+ appKey);
        sInstance = new CloudlarkManager(appType,appKey,AppSecret);
        initSystemInfo(purge);
    }

    /**
     * 使用默认类型初始化，清空已保存的appkey和appsecret
     * @param context 上下文
     */
    public static void init(Context context){
        // Both files are overwritten with "", so a later init(context, appType) reads empty
        // credentials.
        saveToFile(context, "", "");
        sInstance = new CloudlarkManager(APP_TYPE_SR, "", "");
        initSystemInfo(false);
    }

    /**
     *
     * 仅该appkey的初始化启动Lark SDK
     * appkey: 认证APP密钥
     * */
    public static void init(Context context, String appType, String appKey){
        // Saving "" clears any stored secret.
        String AppSecret = "";

        saveToFile(context, appKey, AppSecret);
        sInstance = new CloudlarkManager(appType,appKey, AppSecret);
        initSystemInfo(false);
    }

    /**
     * 使用appkey和appsecret初始化启动Lark SDK
     * @param context 上下文
     * @param appType 应用类型
     * @param appKey 认证APP的appKey
     * @param appSecret 认证APP的appSecret
     */
    public static void init(Context context, String appType, String appKey, String appSecret){
        saveToFile(context, appKey, appSecret);
        sInstance = new CloudlarkManager(appType, appKey, appSecret);
        initSystemInfo(false);
    }


    /**
     * 除appkey外重新启动Lark SDK,使用仅对AppType进行更新
     * @param context
     * @param appType
     */
    public static void update(Context context, String appType){

        if(sInstance == null) {
            // The key and secret stored by an earlier init are read back, not cleared.
            init(context, appType, false);
        } else {

            // The current key and secret are carried over and written back to the files unchanged.
            String appKey = sInstance.getAppKey();
            String appSecret = sInstance.getAppSecret();

            saveToFile(context, appKey, appSecret);

            sInstance = new CloudlarkManager(appType, appKey, appSecret);
        }

    }

    /**
     * 更新AppType、appkey和appsecret
     * @param context 上下文
     * @param appType 应用类型
     * @param appKey 认证APP的appKey
     * @param appSecret 认证APP的appSecret
     */
    public static void update(Context context, String appType, String appKey, String appSecret){
        if(sInstance == null) {
            init(context, appType, appKey, appSecret);
            return;
        }
        saveToFile(context, appKey, appSecret);
        sInstance = new CloudlarkManager(appType, appKey, appSecret);
    }

    /**
     * 将appkey和appsecret写入到文件中
     * @param context 上下文
     * @param appKey key
     * @param appSecret secret
     */
    private static void saveToFile(Context context, String appKey, String appSecret) {
        // A null value leaves that file's contents as they were, while the constructor stores "".
        // An IOException on the key file skips writing the secret.
        String keyFilePath=initKeyFilePath(context);
        File appkeyfile =initKeyFile(keyFilePath,"certificate_appkey.txt");
        File appsecretfile =initKeyFile(keyFilePath,"certificate_appsecret.txt");
        try {
            if(appKey!=null){
                BufferedWriter bw =new BufferedWriter(new FileWriter(appkeyfile));
                bw.write(appKey);
                bw.close();
            }
            if(appSecret!=null) {
                BufferedWriter bw =new BufferedWriter(new FileWriter(appsecretfile));
                bw.write(appSecret);
                bw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放资源
     */
    public static void releaseResource() {
        // After this, get() returns a fresh default instance.
        CloudlarkManager.release();
        Base.releaseUrl();
    }

    /**
     * SDK 授权是否成功，始终返回true
     */

    public static boolean isSdkAuthSuccess() {
        return true;
    }

    /**
     * 检测Lark Core授权，始终返回true
     * @param context 上下文
     * @param appKey 认证APP的appKey
     * @throws LarkSdkAuthorizationException:异常
     */
    public static boolean initSdkAuthorization(Context context,String appKey) throws LarkSdkAuthorizationException{
        Util.getLocalMacAddress(context);
        context.getFilesDir().getAbsolutePath();
        Util.VersionString(context);
        return true;
    }

    /**
     * 检测Lark Core授权，始终返回true
     * @param context 上下文
     * @param appType 应用类型
     * @param appKey 认证APP的appKey
     * @param appSecret 认证APP的appSecret
     * @throws LarkSdkAuthorizationException:异常
     */
    public static boolean initSdkAuthorization(Context context, String appType, String appKey, String appSecret) throws LarkSdkAuthorizationException{
        Util.getLocalMacAddress(context);
        context.getFilesDir().getAbsolutePath();
        Util.VersionString(context);
        return true;
    }

    /**
     * 移除資料來源
     * {@link #sInstance}
     */
    public static void release(){
        sInstance = null;
    }

    /**
     * 獲取app的appkey
     * @return (String)appkey
     */
    public String getAppKey(){
        return mAppkey;
    }

    /**
     * 獲取app的appsecret
     * @return (String)appsecret
     */
    public String getAppSecret(){
        return mAppSecret;
    }

    /**
     * 獲取app的app類型
     * @return (String)app類型
     */
    public String getAppType(){
        return mAppType;
    }

    /**
     * 更新當前系統語言
     * @param context 上下文
     */
    public void updateLocal(Context context){
        Configuration config = context.getResources().getConfiguration();
        // API 24+ reads the first entry of the locale list. Older versions read the single
        // config.locale.
        this.mCurrentLocale = Build.VERSION.SDK_INT >=Build.VERSION_CODES.N? config.getLocales().get(0): config.locale;
    }

    /**
     * 獲取當前的系統語言
     * @return
     */
    public Locale getCurrentLocal(){
        return mCurrentLocale;
    }

    /**
     * 判斷當前系統語言是否為非中文
     * @return
     */
    public boolean isCurrentIsEn(){
        // Only the language is compared, so every Chinese locale (zh_CN, zh_HK, zh-Hans-CN...)
        // returns false. With no locale set yet the result is false.
        boolean isEn = false;
        if (mCurrentLocale != null) {
            isEn = !mCurrentLocale.getLanguage().equals(Locale.CHINESE.getLanguage());
        }

        return isEn;
    }

    /**
     * app是否使用 appkey
     * @return true:app使用 appkey | false：app没有使用appkey
     */
    public boolean useAppkey(){
        return  !mAppkey.isEmpty();
    }

    /**
     * app是否使用 appsecret
     * @return true:app使用 appsecret | false：app没有使用appsecret
     */
    public boolean useAppSecret(){
        // True only when both the key and the secret are non-empty.
        return  !mAppkey.isEmpty() && !mAppSecret.isEmpty();
    }


    /**
     * Extends Throwable, not Exception, so catch (Exception e) does not catch it.
     */
    public static class LarkSdkAuthorizationException extends Throwable{

        private final int mLarkEventCode;

        public LarkSdkAuthorizationException(int code,String msg){
            super(msg);
            mLarkEventCode = code;
        }

        public int getLarkEventCode() {
            return mLarkEventCode;
        }
    }

    /**
     * Set loading background bitmap  to show
     * before opening render and playing video
     * @param bitmap the bitmap  to show
     */
    public static void setLoadingBgBitmap(Bitmap bitmap) {
        WMRender.SetBgBitmap(bitmap);
    }


}
