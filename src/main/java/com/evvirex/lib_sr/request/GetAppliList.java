/*
 * Fetches one page of the application list and reports it as AppListItem objects. getAppliList and
 * getAppliListSync both build a GET URL from the product type and the stored page and page size,
 * then pass it to get; they differ only in the last argument. onResponse hands a successful body
 * to onGetStartAppInfo, which reads the paging data and the "list" array from the same result
 * string. The last PageInfo is kept so that onPageInfoChange fires only when the paging data
 * differs from the previous reply.
 */
package com.evvirex.lib_sr.request;

import android.util.Log;

import com.evvirex.larkcore.request.Result;
import com.evvirex.lib_sr.CloudlarkManager;
import com.evvirex.lib_sr.Util;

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

public final class GetAppliList extends Base {
    public static int DEFAULT_PAGE_SIZE = 20;
    private static String METHOD_GET_APPLIST = "getAppliList";
    private static String TAG = "GetAppliList";
    private Callback mCallback;
    private int mPage = 1;
    /**
     * Last PageInfo seen; null until a reply parses, and since equals(null) is false the first
     * valid one always triggers onPageInfoChange.
     */
    private PageInfo mPageInfo;
    private int mPageSize = DEFAULT_PAGE_SIZE;

    public interface Callback {
        void onFail(String reason);

        void onPageInfoChange(PageInfo pageInfo);

        void onSuccess(List<AppListItem> list);
    }

    public GetAppliList(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Items that fail to parse are logged and skipped, so the list can be shorter than the array;
     * a null or empty array gives an empty list.
     */
    private List<AppListItem> getListData(JSONArray items) {
        ArrayList<AppListItem> list = new ArrayList<>();
        if (items != null && items.length() > 0) {
            for (int i = 0; i < items.length(); i++) {
                try {
                    list.add(AppListItem.fromJson(items.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.w(TAG, "parse list data failed: " + e);
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    private void onGetStartAppInfo(String responseBody) {
        try {
            Result result = Result.fromJsonString(responseBody);
            if (result.getCode() == Result.RESPONSE_OK) {
                // A null PageInfo from a failed parse neither replaces the stored one nor stops
                // the list from being delivered.
                PageInfo pageInfo = PageInfo.parseFromJsonString(result.getResult());
                if (pageInfo != null && !pageInfo.equals(this.mPageInfo)) {
                    this.mPageInfo = pageInfo;
                    if (this.mCallback != null) {
                        this.mCallback.onPageInfoChange(pageInfo);
                    }
                }
                // If "list" is missing or unreadable, parseResult returns null and onSuccess still
                // receives an empty list.
                JSONArray items = parseResult(result.getResult());
                if (this.mCallback != null) {
                    this.mCallback.onSuccess(getListData(items));
                }
                return;
            }
            if (this.mCallback != null) {
                this.mCallback.onFail(result.getMessage());
            }
        } catch (JSONException e) {
            if (this.mCallback != null) {
                this.mCallback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }

    private JSONArray parseResult(String result) {
        try {
            return new JSONObject(result).getJSONArray("list");
        } catch (JSONException e) {
            Log.w(TAG, "CourseListItem parse from json failed:" + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends mPage and mPageSize as they are now; setPage or setPageSize alone sends nothing.
     */
    public void getAppliList() {
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder == null) {
            return;
        }
        builder.addPathSegment(METHOD_GET_APPLIST).addQueryParameter("prodType", CloudlarkManager.get().getAppType()).addQueryParameter("page", String.valueOf(this.mPage)).addQueryParameter("pageSize", String.valueOf(this.mPageSize));
        Util.useAppKey(builder);
        get(builder.build(), METHOD_GET_APPLIST, null, false);
    }

    public void getAppliListSync() {
        HttpUrl.Builder builder = getServerUrl().getBuilder();
        if (builder == null) {
            return;
        }
        builder.addPathSegment(METHOD_GET_APPLIST).addQueryParameter("prodType", CloudlarkManager.get().getAppType()).addQueryParameter("page", String.valueOf(this.mPage)).addQueryParameter("pageSize", String.valueOf(this.mPageSize));
        Util.useAppKey(builder);
        get(builder.build(), METHOD_GET_APPLIST, null, true);
    }

    public int getPage() {
        return this.mPage;
    }

    public int getPageSize() {
        return this.mPageSize;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "call start appinfo failed." + e.getLocalizedMessage());
        if (this.mCallback != null) {
            this.mCallback.onFail(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(TAG, "call start appinfo success." + call.request().url());
        // A non-2xx reply is closed and reported with its status code; a successful reply with no
        // body returns without any callback.
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body == null) {
                return;
            }
            onGetStartAppInfo(body.string());
            return;
        }
        response.close();
        if (this.mCallback != null) {
            this.mCallback.onFail(METHOD_GET_APPLIST + " http request failed " + response.code());
        }
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
    }
}
