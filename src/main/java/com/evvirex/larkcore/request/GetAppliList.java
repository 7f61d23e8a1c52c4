/*
 * Fetches one page of the cloud application list and hands the parsed items to a Callback.
 * getAppliList or getAppliListSync builds the URL from the current mPage and mPageSize plus the
 * app type and app key, then passes it to the inherited get. Outcomes arrive through the
 * overridden onFailure and onResponse. A successful HTTP reply goes to onGetStartAppInfo, which
 * reports changed page metadata through onPageInfoChange and then the items through onSuccess. The
 * page sent is whatever mPage holds, and mPageInfo carries the last reported metadata from one
 * request to the next.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取云应用列表
 */
final public class GetAppliList extends Base {

    /**
     * Not final, and mPageSize copies it when an instance is constructed, so reassigning it only
     * affects instances created afterwards.
     */
    public static int DEFAULT_PAGE_SIZE = 20;
    public static final String METHOD_GET_APPLIST = "/appli/getAppliList";
    public static final String TAG = GetAppliList.class.getSimpleName();

    /**
     * onFail covers transport errors, HTTP errors, JSON errors and non-OK result codes.
     * onPageInfoChange fires only when the page metadata differs from the previous reply, and
     * onSuccess carries the items.
     */
    public interface Callback {
        void onSuccess(List<AppListItem> data);
        void onFail(String errorMessage);
        void onPageInfoChange(PageInfo pageInfo);
    }
    
    public Callback mCallback;
    /**
     * Sent as-is in the page parameter; nothing here checks it, so 0 or negative values reach the
     * server.
     */
    public int mPage = 1;
    public int mPageSize = DEFAULT_PAGE_SIZE;

    /**
     * The last PageInfo reported to the callback; each new reply is compared against it to decide
     * whether onPageInfoChange fires.
     */
    public PageInfo mPageInfo;

    public GetAppliList(Callback callback){
        mCallback = callback;
    }

    public void getAppliList() {
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        if (null != urlBuilder) {
            urlBuilder.addPathSegments(METHOD_GET_APPLIST).
                    addQueryParameter("appliType", CloudlarkManager.get().getAppType())
                    .addQueryParameter("page", String.valueOf(mPage))
                    .addQueryParameter("pageSize", String.valueOf(mPageSize));

            // 配置appKey
            Util.useAppKey(urlBuilder);

            get(urlBuilder.build(), METHOD_GET_APPLIST, null, false);
        }
    }

    /**
     * Builds the same query as getAppliList and differs only in passing true as get's last
     * argument.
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

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(TAG, "call start appinfo failed." + e.getLocalizedMessage());

        if (null != mCallback) {
            mCallback.onFail(e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object or has no records array;
     * getListData turns that null into an empty list.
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
     * Drops any entry that is not an object or that AppListItem.fromJson rejects. For example,
     * three records whose second fails yield two items in their original order.
     */
    public final List<AppListItem> getListData(JSONArray response) {
        List<AppListItem> itemList = new ArrayList<AppListItem>();
        if (null != response && response.length() > 0) {
            for (int i = 0; i < response.length(); ++i) {
                AppListItem item = null;
                try {
                    item = AppListItem.fromJson(response.getJSONObject(i));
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
     * Page metadata is compared and reported before onSuccess, so a listener sees the new PageInfo
     * before that page's items. A JSONException thrown in this try block ends in onFail, and then
     * no list is delivered.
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
        if (response.isSuccessful()) {

            // string reads the whole body and closes it, so it cannot be read twice. A null body
            // ends the call with no callback at all.
            ResponseBody body = response.body();
            if (null != body) {
                String resStr = body.string();
                onGetStartAppInfo(resStr);
            }
        } else {
            // Closes the unread response before reporting its status, e.g. "/appli/getAppliList
            // http request failed 404".
            response.close();
            if (null != mCallback) {
                mCallback.onFail("/appli/getAppliList http request failed " + response.code());
            }
        }
    }

    public int getPage() {
        return mPage;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
    }
}
