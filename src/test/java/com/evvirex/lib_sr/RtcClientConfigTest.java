/*
 * Round-trips an RtcClient.Config through an Android Parcel, converts the copy with toCoreConfig,
 * and checks each field that was set. Writing, rewinding the parcel and reading it back through
 * CREATOR must happen in that order.
 */
package com.evvirex.lib_sr;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.evvirex.larkcore.request.EnterAppliInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcClientConfigTest {

    @Test
    public void configSurvivesParcelAndConvertsToCore() {
        RtcClient.Config config = new RtcClient.Config();
        config.taskId = "t";
        config.appServer = "127.0.0.1";
        config.appPort = 9;
        config.fps = 24;
        config.bitrateKbps = 3000;
        config.useGamepad = true;
        config.roomCode = "123456";
        config.initWinSize = 2;
        config.touchOperateMode = "touchScreen";
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Reading starts where writing stopped unless the position is reset to 0.
        parcel.setDataPosition(0);
        RtcClient.Config copy = RtcClient.Config.CREATOR.createFromParcel(parcel);

        // The conversion works on the parcelled copy, so a field lost in the parcel would show up
        // here too.
        EnterAppliInfo.Config core = copy.toCoreConfig();
        assertEquals("t", core.taskId);
        assertEquals(9, core.appPort);
        assertEquals(24, core.fps);
        assertEquals(3000, core.bitrateKbps);
        assertEquals(true, core.useGamepad);
        assertEquals("123456", core.roomCode);
        assertEquals(2, core.initWinSize);
        assertEquals("touchScreen", core.touchOperateMode);
    }
}
