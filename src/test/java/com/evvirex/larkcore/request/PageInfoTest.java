/*
 * Checks PageInfo parsed from JSON. Neighbouring page numbers are derived from current and pages,
 * equality ignores total, and JSON that has only current parses to null.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageInfoTest {

    @Test
    public void derivesNeighboursAndIgnoresTotalInEquals() {
        PageInfo middle = PageInfo.parseFromJsonString("{\"current\":3,\"size\":10,\"total\":\"45\",\"pages\":5}");
        // Page 3 of 5 gives a previous page of 2, a next page of 4 and a last page of 5.
        assertEquals(2, middle.getPrePage());
        assertEquals(4, middle.getNextPage());
        assertEquals(5, middle.getLastPage());
        PageInfo last = PageInfo.parseFromJsonString("{\"current\":5,\"size\":10,\"total\":\"45\",\"pages\":5}");
        // On the last page, the next page stays at 5 instead of going past the end.
        assertEquals(5, last.getNextPage());
        assertFalse(last.hasNextPage());
        // These two differ only in total (99 against 45) and still compare equal.
        assertEquals(middle, PageInfo.parseFromJsonString("{\"current\":3,\"size\":10,\"total\":\"99\",\"pages\":5}"));
        assertNull(PageInfo.parseFromJsonString("{\"current\":3}"));
    }
}
