/*
 * Fetches one page of cloud terminals and delivers parsed ClientListItem entries to a Callback.
 * dorequest builds a paginated URL signed with an admin key, while getAppliListSync builds an
 * unsigned one carrying the app type; both call the inherited get. onGetStartAppInfo unwraps the
 * JSON envelope, reports changed page metadata through onPageInfoChange and then the items through
 * onSuccess. mPage, mPageSize and mPageInfo persist across calls, so the page requested is
 * whatever mPage holds.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;
import com.evvirex.larkcore.request.Bean.ClientListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询云终端列表
 */
final public class GetClientSearch extends Base {

    public static int DEFAULT_PAGE_SIZE = 20;
    public static final String METHOD_GET_APPLIST = "/client/search";
    public static final String TAG = GetAppliList.class.getSimpleName();

    /**
     * onPageInfoChange fires only when the reply's metadata differs from mPageInfo, and it comes
     * before onSuccess for the same reply.
     */
    public interface Callback {
        void onSuccess(List<ClientListItem> data);
        void onFail(String errorMessage);
        void onPageInfoChange(PageInfo pageInfo);
    }
    
    public Callback mCallback;
    public int mPage = 1;
    public int mPageSize = DEFAULT_PAGE_SIZE;

    public PageInfo mPageInfo;

    public GetClientSearch(Callback callback){
        mCallback = callback;
    }

    /**
     * The signature argument is an input to Util.getSignature, and the computed signature replaces
     * it before sending. The timestamp string is created once, so the value sent is the same one
     * that was signed.
     */
    public void dorequest(String adminKey, String signature) {
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (null != builder) {
            //当前时间戳，参与签名
            String timestamp = String.valueOf(new Date().getTime());
            //获得签名
            signature = Util.getSignature(adminKey,signature,timestamp);
            // Values below 1, e.g. 0 or -2, become 1 and are written back to mPage, so later calls
            // also start from page 1. mPageSize gets no such check.
            if(mPage < 1)
                mPage = 1;
            builder.addPathSegments(METHOD_GET_APPLIST)
                    .addQueryParameter("page", String.valueOf(mPage))
                    .addQueryParameter("pageSize", String.valueOf(mPageSize))
                    .addQueryParameter("adminKey", adminKey)
                    .addQueryParameter("timestamp", timestamp)
                    .addQueryParameter("signature",signature);
            Util.useAppKey(builder);

            get(builder.build(), METHOD_GET_APPLIST, null, false);
        }
    }

    /**
     * Unlike dorequest, this sends appliType and no adminKey, timestamp or signature. It also does
     * not clamp mPage and passes true as get's last argument.
     */
    public void getAppliListSync() {
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        if (null != urlBuilder) {
            urlBuilder.addPathSegments(METHOD_GET_APPLIST).
                    addQueryParameter("appliType", CloudlarkManager.get().getAppType())
                    .addQueryParameter("page", String.valueOf(mPage))
                    .addQueryParameter("pageSize", String.valueOf(mPageSize));

            // 配置appKey
            Util.useAppKey(urlBuilder);

            get(urlBuilder.build(), METHOD_GET_APPLIST, null, true);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "call start appinfo failed." + e.getLocalizedMessage());

        if (null != mCallback) {
            mCallback.onFail(e.getMessage());
        }
    }

    /**
     * Returns null when the result text is not a JSON object or lacks a records array; getListData
     * treats that null as an empty list.
     */
    public final JSONArray parseResult(String result) {
        try {
            JSONObject jo = new JSONObject(result);
            return jo.getJSONArray("records");
        } catch (JSONException e) {
            Log.w(TAG, "CourseListItem parse from json failed:" + e);
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Entries that fail ClientListItem.fromJson are logged and dropped. For example, four records
     * with one bad entry produce three items in their original order.
     */
    public final List<ClientListItem> getListData(JSONArray response) {
        List<ClientListItem> itemList = new ArrayList<ClientListItem>();
        if (null != response && response.length() > 0) {
            for (int i = 0; i < response.length(); ++i) {
                ClientListItem item = null;
                try {
                    item = ClientListItem.fromJson(response.getJSONObject(i));
                    itemList.add(item);
                } catch (JSONException e) {
                    Log.w(TAG, "parse list data failed: " + e);
                    e.printStackTrace();
                }
            }
        }

        return itemList;
    }

    /**
     * A JSONException from Result.fromJsonString or PageInfo parsing ends in onFail, and then no
     * list is delivered.
     */
    public final void onGetStartAppInfo(String jsonResult) {

        try {
            Result result = Result.fromJsonString(jsonResult);

            if (result.getCode() == Result.RESPONSE_OK) {
                PageInfo pageInfo = PageInfo.parseFromJsonString(result.getResult());
                if (null != pageInfo && !pageInfo.equals(mPageInfo)) {
                    mPageInfo = pageInfo;
                    if (null != mCallback) {
                        mCallback.onPageInfoChange(pageInfo);
                    }
                }

                JSONArray jsonData = parseResult(result.getResult());
                if (null != mCallback) {
                    mCallback.onSuccess(getListData(jsonData));
                }
            } else {
                if (null != mCallback) {
                    mCallback.onFail(result.getMessage());
                }
            }

        } catch (JSONException e) {
            if (null != mCallback) {
                mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(TAG, "call start appinfo success." + call.request().url());

        if (response.isSuccessful()) {

            ResponseBody body = response.body();
            if (null != body) {
                // string consumes and closes the body; a null body ends the call without any
                // callback.
                String resStr = body.string();
                onGetStartAppInfo(resStr);
            }
        } else {
            // Closes the unread response before reporting its status, e.g. "/client/search http
            // request failed 500".
            response.close();
            if (null != mCallback) {
                mCallback.onFail("/client/search http request failed " + response.code());
            }
        }
    }

    public int getmPage() {
        return mPage;
    }

    public PageInfo getmPageInfo() {
        return mPageInfo;
    }

    public int getmPageSize() {
        return mPageSize;
    }

    public void setmPage(int mPage) {
        this.mPage = mPage;
    }

    /**
     * Replacing the stored value changes what the next reply is compared against, so a reset can
     * make onPageInfoChange fire again for unchanged metadata.
     */
    public void setmPageInfo(PageInfo mPageInfo) {
        this.mPageInfo = mPageInfo;
    }

    public void setmPageSize(int mPageSize) {
        this.mPageSize = mPageSize;
    }
}
