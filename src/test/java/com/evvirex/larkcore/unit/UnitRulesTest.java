/*
 * Checks Positon scaling and validity, and ToJavaBean mapping of JSON onto bean classes through
 * their setters. The mapping covers nested beans, lists of beans, absent and null keys, and a type
 * mismatch that throws JSONException.
 */
package com.evvirex.larkcore.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.request.Bean.GetRunModeBean;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitRulesTest {

    @Test
    public void positionScalesByTruncatingAndRounding() {
        // x and rx scale by 150/100 and y and ry by 50/100: 3 becomes 4.5 and then 4, 10 becomes
        // 5, 2 becomes 3, and 5 becomes 2.5 and then 2.
        Positon scaled = Positon.getScaledAbsPosition(new Positon(3, 10, 2, 5), 150, 50, 100, 100);
        assertEquals(4, scaled.getX());   // 4.5 truncated
        assertEquals(5, scaled.getY());
        assertEquals(3, scaled.getRx());
        assertEquals(2, scaled.getRy());  // 2.5 truncated
        assertEquals(4, scaled.getScaledX()); // already scaled: the ratio is not applied again
        assertTrue(new Positon(0, 0).isValid());
        assertFalse(Positon.createInValidPosition().isValid());
    }

    /**
     * This is a local bean whose list field and nested LineItems class show how a camelCase list
     * key is matched to its element class.
     */
    public static class Order {
        List<LineItems> lineItems;

        public void setLineItems(List<LineItems> lineItems) {
            this.lineItems = lineItems;
        }

        public static class LineItems {
            String name;

            public void setName(String name) {
                this.name = name;
            }
        }
    }

    @Test
    public void toJavaBeanFillsNestedBeansThroughSetters() throws Exception {
        GetRunModeBean mode = ToJavaBean.toJavaBean(
                "{\"code\":1000,\"message\":\"ok\",\"result\":{\"runMode\":\"2\",\"primaryClientId\":\"c\"}}", GetRunModeBean.class);
        assertEquals(1000, mode.getCode());
        assertEquals("2", mode.getResult().getRunMode());

        CredentialBean credentials = ToJavaBean.toJavaBean(
                "{\"total\":\"1\",\"records\":[{\"name\":\"n\",\"instanceMax\":3}],\"orders\":[]}", CredentialBean.class);
        assertEquals("n", credentials.getRecords().get(0).getName());
        assertEquals(3, credentials.getRecords().get(0).getInstanceMax());
        assertNull(credentials.getCurrent()); // absent keys keep the default

        GetRunModeBean nulls = ToJavaBean.toJavaBean("{\"code\":1000,\"message\":null,\"result\":null}", GetRunModeBean.class);
        assertEquals(1000, nulls.getCode());
        assertNull(nulls.getMessage()); // an explicit null keeps the default too
        Order order = ToJavaBean.toJavaBean("{\"lineItems\":[{\"name\":\"a\"},{\"name\":\"b\"}]}", Order.class);
        assertEquals("b", order.lineItems.get(1).name); // a camelCase key finds its nested class

        try {
            // 12.5 cannot fill the integer code, so the mapping throws instead of truncating the
            // value.
            ToJavaBean.toJavaBean("{\"code\":12.5}", GetRunModeBean.class);
            fail();
        } catch (JSONException expected) {
        }
    }
}
