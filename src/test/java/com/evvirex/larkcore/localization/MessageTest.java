/*
 * Checks that Loader.update switches the texts returned by Loader.getMessage to the language of
 * the context it is given. zh-Hans-CN must give the Chinese texts, while French, which the test
 * expects to have no texts of its own, must give English.
 */
package com.evvirex.larkcore.localization;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /**
     * Copies the application's configuration and changes only the locale, so Loader reads the
     * language from the returned context.
     */
    private static Context withLocale(Locale locale) {
        Context context = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    @Test
    public void messagesFollowTheLocale() {
        Loader.update(withLocale(Locale.forLanguageTag("zh-Hans-CN")));
        assertEquals("登录成功", Loader.getMessage().getVrclientLoginsuccess());
        assertEquals("天", Loader.getMessage().getTimeDay());
        Loader.update(withLocale(Locale.FRANCE));
        assertEquals("Login successful", Loader.getMessage().getVrclientLoginsuccess());
        assertEquals("Minute", Loader.getMessage().getTimeMinute());
    }
}
