/*
 * Checks that CloudlarkManager keeps the app key and secret across release and re-init, and how
 * init overloads with fewer arguments reuse or clear them. It also checks that updateLocal treats
 * a Chinese locale as non-English and a French one as English. tearDown calls the one-argument
 * init, which clears the key, so the next test starts without credentials.
 */
package com.evvirex.lib_sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudlarkManagerTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CloudlarkManager.init(mContext);
    }

    @Test
    public void keysAreSavedAndReadBack() throws Throwable {
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR, "demo-key", "demo-secret");
        // After release, an init call without keys still finds the earlier values, so they outlive
        // the released instance.
        CloudlarkManager.release();
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_VR);
        assertEquals("demo-key", CloudlarkManager.get().getAppKey());
        assertEquals("demo-secret", CloudlarkManager.get().getAppSecret());
        assertEquals("VR", CloudlarkManager.get().getAppType());
        // useAppSecret is true because a secret is stored.
        assertTrue(CloudlarkManager.get().useAppSecret());

        CloudlarkManager.release();
        // update after release reads back the same stored key and secret.
        CloudlarkManager.update(mContext, CloudlarkManager.APP_TYPE_AR);
        assertEquals("demo-key", CloudlarkManager.get().getAppKey());
        assertEquals("demo-secret", CloudlarkManager.get().getAppSecret());
        // A key with no secret is stored, so the key-only init that follows keeps "open-key" and
        // useAppSecret turns false.
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR, "open-key");
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR);
        assertEquals("open-key", CloudlarkManager.get().getAppKey());
        assertFalse(CloudlarkManager.get().useAppSecret());

        // The one-argument init clears the stored key, so the following init reports no app key.
        CloudlarkManager.init(mContext);
        CloudlarkManager.init(mContext, CloudlarkManager.APP_TYPE_SR);
        assertFalse(CloudlarkManager.get().useAppkey());
        assertTrue(CloudlarkManager.initSdkAuthorization(mContext, "demo-key"));
    }

    @Test
    public void everyChineseLocaleAsksForChinese() {
        Configuration config = new Configuration(mContext.getResources().getConfiguration());
        // A Traditional Chinese locale for Hong Kong still counts as Chinese.
        config.setLocale(Locale.forLanguageTag("zh-Hant-HK"));
        CloudlarkManager.get().updateLocal(mContext.createConfigurationContext(config));
        assertFalse(CloudlarkManager.get().isCurrentIsEn());
        config.setLocale(Locale.FRANCE);
        CloudlarkManager.get().updateLocal(mContext.createConfigurationContext(config));
        assertTrue(CloudlarkManager.get().isCurrentIsEn());
    }
}
