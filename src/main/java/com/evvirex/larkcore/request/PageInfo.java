/*
 * Holds paging metadata parsed from a JSON object and derives navigation values from it.
 * parseFromJsonString reads four keys (current, size, total and pages). From them it computes the
 * previous and next page, their availability flags, and the first and last page. The other fields
 * are not set by it and keep Java defaults. equals and hashCode use only the int and boolean
 * fields, so mTotal and mNavigatepageNums never affect equality.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {

    public static String TAG = PageInfo.class.getSimpleName();

    public int mPageNum;
    public int mPageSize;
    /**
     * Filled from the "size" key; mPageSize is a separate field that parsing leaves at 0.
     */
    public int mSize;
    public int mStartRow;
    public int mEndRow;
    /**
     * Stored as text because it is read with getString, which org.json coerces, so a numeric total
     * arrives as its string form.
     */
    public String mTotal;
    public int mPages;
    public int mPrePage;
    public int mNextPage;
    public boolean mIsFirstPage;
    public boolean mIsLastPage;
    public boolean mHasPreviousPage;
    public boolean mHasNextPage;
    public int mNavigatePages;
    public JSONArray mNavigatepageNums;
    public int mNavigateFirstPage;
    public int mNavigateLastPage;
    public int mFirstPage;
    public int mLastPage;

    // 如果解析成功，返回非空对象，否则解析失败，返回null
    public static PageInfo parseFromJsonString(String jsonString) {
        PageInfo pageInfo = null;
        try {
            // A string that is not a JSON object throws JSONException here and the method returns
            // null.
            JSONObject json = new JSONObject(jsonString);

            pageInfo = new PageInfo();

            // The key "current" feeds mPageNum. getInt throws when any of the four keys is missing
            // or not numeric, which ends in the catch.
            pageInfo.mPageNum = json.getInt("current");
            pageInfo.mSize = json.getInt("size");
            pageInfo.mTotal = json.getString("total");
            pageInfo.mPages = json.getInt("pages");

            // Example: current 3 of 5 pages gives hasPrevious true, prePage 2, hasNext true,
            // nextPage 4. Current 1 of 1 page gives both flags false and prePage = nextPage = 1,
            // so the neighbours clamp to the current page rather than leaving the range.
            pageInfo.mHasPreviousPage = pageInfo.mPageNum > 1;
            pageInfo.mHasNextPage = (pageInfo.mPageNum < pageInfo.mPages);
            pageInfo.mPrePage = pageInfo.mHasPreviousPage ? pageInfo.mPageNum - 1 : pageInfo.mPageNum;
            pageInfo.mNextPage = pageInfo.mHasNextPage ? pageInfo.mPageNum + 1 : pageInfo.mPageNum;
            // Pages are 1-based; lastPage mirrors pages, so it is 0 when the server reports no
            // pages.
            pageInfo.mFirstPage = 1;
            pageInfo.mLastPage = pageInfo.mPages;

        } catch (JSONException e) {
            Log.w(TAG, "page info parse failed." + e.getLocalizedMessage());
            e.printStackTrace();
            // Reset because a partly filled object already exists when a later key fails.
            pageInfo = null;
        }

        return pageInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageInfo pageInfo = (PageInfo) o;
        // Lists the same fields in the same order as hashCode, so equal objects hash equally.
        return mPageNum == pageInfo.mPageNum && mPageSize == pageInfo.mPageSize && mSize == pageInfo.mSize && mStartRow == pageInfo.mStartRow && mEndRow == pageInfo.mEndRow && mPages == pageInfo.mPages && mPrePage == pageInfo.mPrePage && mNextPage == pageInfo.mNextPage && mIsFirstPage == pageInfo.mIsFirstPage && mIsLastPage == pageInfo.mIsLastPage && mHasPreviousPage == pageInfo.mHasPreviousPage && mHasNextPage == pageInfo.mHasNextPage && mNavigatePages == pageInfo.mNavigatePages && mNavigateFirstPage == pageInfo.mNavigateFirstPage && mNavigateLastPage == pageInfo.mNavigateLastPage && mFirstPage == pageInfo.mFirstPage && mLastPage == pageInfo.mLastPage;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPageNum, mPageSize, mSize, mStartRow, mEndRow, mPages, mPrePage, mNextPage, mIsFirstPage, mIsLastPage, mHasPreviousPage, mHasNextPage, mNavigatePages, mNavigateFirstPage, mNavigateLastPage, mFirstPage, mLastPage);
    }

    public int getEndRow() {
        return mEndRow;
    }

    public int getFirstPage() {
        return mFirstPage;
    }

    public int getLastPage() {
        return mLastPage;
    }

    public int getNavigateFirstPage() {
        return mNavigateFirstPage;
    }

    public int getNavigateLastPage() {
        return mNavigateLastPage;
    }

    public int getNavigatePages() {
        return mNavigatePages;
    }

    public JSONArray getNavigatepageNums() {
        return mNavigatepageNums;
    }

    public int getNextPage() {
        return mNextPage;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public int getPages() {
        return mPages;
    }

    public int getPrePage() {
        return mPrePage;
    }

    public int getSize() {
        return mSize;
    }

    public int getStartRow() {
        return mStartRow;
    }

    /**
     * The total is returned as text; callers needing a number must convert it themselves.
     */
    public String getTotal() {
        return mTotal;
    }

    public boolean hasNextPage() {
        return mHasNextPage;
    }

    public boolean hasPreviousPage() {
        return mHasPreviousPage;
    }

    public boolean isFirstPage() {
        return mIsFirstPage;
    }

    public boolean isLastPage() {
        return mIsLastPage;
    }
}
