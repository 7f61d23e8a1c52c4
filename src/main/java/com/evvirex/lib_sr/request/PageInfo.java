/*
 * Holds the paging details of one list reply as read from JSON. parseFromJsonString is the only
 * way to create an instance, and it either fills every field or returns null. equals and hashCode
 * use the same seventeen numeric and flag fields and leave out total and navigatepageNums.
 * GetAppliList therefore treats two replies that differ only in those two as unchanged. There are
 * no setters; values are exposed through getters.
 */
package com.evvirex.lib_sr.request;

import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {
    private static String TAG = "PageInfo";
    private int mEndRow;
    private int mFirstPage;
    private boolean mHasNextPage;
    private boolean mHasPreviousPage;
    private boolean mIsFirstPage;
    private boolean mIsLastPage;
    private int mLastPage;
    private int mNavigateFirstPage;
    private int mNavigateLastPage;
    private int mNavigatePages;
    private JSONArray mNavigatepageNums;
    private int mNextPage;
    private int mPageNum;
    private int mPageSize;
    private int mPages;
    private int mPrePage;
    private int mSize;
    private int mStartRow;
    /**
     * Read with getString, which also accepts a JSON number and returns its text.
     */
    private String mTotal;

    private PageInfo() {
    }

    /**
     * All nineteen keys are required: invalid JSON, a missing key or a value of the wrong type
     * (for example a non-boolean isFirstPage) logs and returns null instead of a partly filled
     * object.
     */
    public static PageInfo parseFromJsonString(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            PageInfo pageInfo = new PageInfo();
            pageInfo.mPageNum = json.getInt("pageNum");
            pageInfo.mPageSize = json.getInt("pageSize");
            pageInfo.mSize = json.getInt("size");
            pageInfo.mStartRow = json.getInt("startRow");
            pageInfo.mEndRow = json.getInt("endRow");
            pageInfo.mTotal = json.getString("total");
            pageInfo.mPages = json.getInt("pages");
            pageInfo.mPrePage = json.getInt("prePage");
            pageInfo.mNextPage = json.getInt("nextPage");
            pageInfo.mIsFirstPage = json.getBoolean("isFirstPage");
            pageInfo.mIsLastPage = json.getBoolean("isLastPage");
            pageInfo.mHasPreviousPage = json.getBoolean("hasPreviousPage");
            pageInfo.mHasNextPage = json.getBoolean("hasNextPage");
            pageInfo.mNavigatePages = json.getInt("navigatePages");
            // Keeps the JSONArray object itself; getNavigatepageNums returns that same object, so
            // changes made through it are seen here.
            pageInfo.mNavigatepageNums = json.getJSONArray("navigatepageNums");
            pageInfo.mNavigateFirstPage = json.getInt("navigateFirstPage");
            pageInfo.mNavigateLastPage = json.getInt("navigateLastPage");
            pageInfo.mLastPage = json.getInt("lastPage");
            pageInfo.mFirstPage = json.getInt("firstPage");
            return pageInfo;
        } catch (JSONException e) {
            Log.w(TAG, "page info parse failed." + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PageInfo pageInfo = (PageInfo) obj;
        // total and navigatepageNums are not compared, so pages that differ only in those count as
        // equal.
        return this.mPageNum == pageInfo.mPageNum && this.mPageSize == pageInfo.mPageSize && this.mSize == pageInfo.mSize && this.mStartRow == pageInfo.mStartRow && this.mEndRow == pageInfo.mEndRow && this.mPages == pageInfo.mPages && this.mPrePage == pageInfo.mPrePage && this.mNextPage == pageInfo.mNextPage && this.mIsFirstPage == pageInfo.mIsFirstPage && this.mIsLastPage == pageInfo.mIsLastPage && this.mHasPreviousPage == pageInfo.mHasPreviousPage && this.mHasNextPage == pageInfo.mHasNextPage && this.mNavigatePages == pageInfo.mNavigatePages && this.mNavigateFirstPage == pageInfo.mNavigateFirstPage && this.mNavigateLastPage == pageInfo.mNavigateLastPage && this.mFirstPage == pageInfo.mFirstPage && this.mLastPage == pageInfo.mLastPage;
    }

    public int getEndRow() {
        return this.mEndRow;
    }

    public int getFirstPage() {
        return this.mFirstPage;
    }

    public int getLastPage() {
        return this.mLastPage;
    }

    public int getNavigateFirstPage() {
        return this.mNavigateFirstPage;
    }

    public int getNavigateLastPage() {
        return this.mNavigateLastPage;
    }

    public int getNavigatePages() {
        return this.mNavigatePages;
    }

    public JSONArray getNavigatepageNums() {
        return this.mNavigatepageNums;
    }

    public int getNextPage() {
        return this.mNextPage;
    }

    public int getPageNum() {
        return this.mPageNum;
    }

    public int getPageSize() {
        return this.mPageSize;
    }

    public int getPages() {
        return this.mPages;
    }

    public int getPrePage() {
        return this.mPrePage;
    }

    public int getSize() {
        return this.mSize;
    }

    public int getStartRow() {
        return this.mStartRow;
    }

    public String getTotal() {
        return this.mTotal;
    }

    public boolean hasNextPage() {
        return this.mHasNextPage;
    }

    public boolean hasPreviousPage() {
        return this.mHasPreviousPage;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal objects get equal hash codes.
        return Objects.hash(this.mPageNum, this.mPageSize, this.mSize, this.mStartRow, this.mEndRow, this.mPages, this.mPrePage, this.mNextPage, this.mIsFirstPage, this.mIsLastPage, this.mHasPreviousPage, this.mHasNextPage, this.mNavigatePages, this.mNavigateFirstPage, this.mNavigateLastPage, this.mFirstPage, this.mLastPage);
    }

    public boolean isFirstPage() {
        return this.mIsFirstPage;
    }

    public boolean isLastPage() {
        return this.mIsLastPage;
    }
}
