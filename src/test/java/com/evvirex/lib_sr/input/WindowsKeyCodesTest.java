/*
 * Checks the mapping from Android KeyEvent codes to Windows virtual-key codes for letters, digits,
 * the number pad, Enter, Home, End and Shift, and that some Android keys map to KEYCODE_UNKNOWN.
 */
package com.evvirex.lib_sr.input;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowsKeyCodesTest {

    @Test
    public void androidKeysMapToWindowsVirtualKeys() {
        assertEquals(0x41, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_A));
        assertEquals(0x30, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_0));
        // Number-pad digits get their own code range, separate from the main-row digit 0x30 above.
        assertEquals(0x60, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_NUMPAD_0));
        assertEquals(0x0D, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_ENTER));
        // Both Enter keys give the same code, 0x0D.
        assertEquals(0x0D, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_NUMPAD_ENTER));
        assertEquals(0x24, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_MOVE_HOME));
        assertEquals(0x23, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_MOVE_END));
        // KEYCODE_HOME gives KEYCODE_UNKNOWN, while KEYCODE_MOVE_HOME gives 0x24.
        assertEquals(WindowsKeyCodes.KEYCODE_UNKNOWN, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_HOME));
        // This overload takes a whole KeyEvent; a key-up of left Shift still gives
        // KEYCODE_SHIFT_LEFT.
        assertEquals(WindowsKeyCodes.KEYCODE_SHIFT_LEFT, WindowsKeyCodes.getWindowsKeycodeFromeKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT)));
        assertEquals(WindowsKeyCodes.KEYCODE_UNKNOWN, WindowsKeyCodes.androidKeyCodeToWindowsKeyCode(KeyEvent.KEYCODE_DPAD_UP));
    }
}
