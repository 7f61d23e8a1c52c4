/*
 * Translates Android key codes into Windows virtual-key codes so that key presses on an Android
 * device can be reported as Windows key input. The int constants hold the Windows values, and
 * androidKeyCodeToWindowsKeyCode picks one of them with a switch over the Android KeyEvent
 * constants. getWindowsKeycodeFromeKeyEvent is a thin entry point that reads the code from an
 * event and hands it to that switch. There is no state, so both methods can be called from any
 * thread in any order, and every Android code without a case comes back as KEYCODE_UNKNOWN.
 */
package com.evvirex.lib_sr.input;

import android.view.KeyEvent;

/**
 * Holds only static constants and static methods, so callers use it without creating an instance.
 */
public class WindowsKeyCodes {
    /**
     * The digit values are contiguous from 0x30 to 0x39 and equal the ASCII codes of '0' to '9',
     * even though KEYCODE_1 is declared before KEYCODE_0.
     */
    public static final int KEYCODE_1 = 0x31;
    public static final int KEYCODE_0 = 0x30;
    public static final int KEYCODE_2 = 0x32;
    public static final int KEYCODE_3 = 0x33;
    public static final int KEYCODE_4 = 0x34;
    public static final int KEYCODE_5 = 0x35;
    public static final int KEYCODE_6 = 0x36;
    public static final int KEYCODE_7 = 0x37;
    public static final int KEYCODE_8 = 0x38;
    public static final int KEYCODE_9 = 0x39;

    /**
     * The letter values equal the ASCII codes of the uppercase letters 'A' to 'Z', so a code
     * carries no case; lowercase versus uppercase depends on a separate Shift key code being held.
     */
    public static final int KEYCODE_A = 0x41;
    public static final int KEYCODE_B = 0x42;
    public static final int KEYCODE_C = 0x43;
    public static final int KEYCODE_D = 0x44;
    public static final int KEYCODE_E = 0x45;
    public static final int KEYCODE_F = 0x46;
    public static final int KEYCODE_G = 0x47;
    public static final int KEYCODE_H = 0x48;
    public static final int KEYCODE_I = 0x49;
    public static final int KEYCODE_J = 0x4A;
    public static final int KEYCODE_K = 0x4B;
    public static final int KEYCODE_L = 0x4C;
    public static final int KEYCODE_M = 0x4D;
    public static final int KEYCODE_N = 0x4E;
    public static final int KEYCODE_O = 0x4F;
    public static final int KEYCODE_P = 0x50;
    public static final int KEYCODE_Q = 0x51;
    public static final int KEYCODE_R = 0x52;
    public static final int KEYCODE_S = 0x53;
    public static final int KEYCODE_T = 0x54;
    public static final int KEYCODE_U = 0x55;
    public static final int KEYCODE_V = 0x56;
    public static final int KEYCODE_W = 0x57;
    public static final int KEYCODE_X = 0x58;
    public static final int KEYCODE_Y = 0x59;
    public static final int KEYCODE_Z = 0x5A;
    /**
     * Punctuation keys use the Windows OEM range and not ASCII, for example comma is 0xBC rather
     * than 0x2C. The '=' key has the value of the Windows plus key, because both symbols share one
     * physical key.
     */
    public static final int KEYCODE_SEMICOLON = 0xBA;
    public static final int KEYCODE_EQUALS = 0xBB;
    public static final int KEYCODE_COMMA = 0xBC;
    public static final int KEYCODE_MINUS = 0xBD;
    public static final int KEYCODE_PERIOD = 0xBE;
    public static final int KEYCODE_SLASH = 0xBF;
    public static final int KEYCODE_GRAVE = 0xC0;
    public static final int KEYCODE_LEFT_BRACKET = 0xDB;
    public static final int KEYCODE_BACKSLASH = 0xDC;
    public static final int KEYCODE_RIGHT_BRACKET = 0xDD;
    public static final int KEYCODE_APOSTROPHE = 0xDE;
    /**
     * Each named key below has a fixed Windows value; Tab (0x09), Backspace (0x08), Enter (0x0D)
     * and Escape (0x1B) happen to match their ASCII control characters.
     */
    public static final int KEYCODE_ESCAPE = 0x1B;
    public static final int KEYCODE_TAB = 0x09;
    public static final int KEYCODE_SPACE = 0x20;
    public static final int KEYCODE_INSERT = 0x2D;
    public static final int KEYCODE_FORWARD_DEL = 0x2E;
    /**
     * Left and right modifiers have separate values, 0xA0 to 0xA5. The generic ALT, CTRL and SHIFT
     * values at 0x10 to 0x12 are never returned by the switch below, which maps only the
     * side-specific Android codes.
     */
    public static final int KEYCODE_ALT_LEFT = 0xA4;
    public static final int KEYCODE_ALT_RIGHT = 0xA5;
    public static final int KEYCODE_CTRL_LEFT = 0xA2;
    public static final int KEYCODE_CTRL_RIGHT = 0xA3;
    public static final int KEYCODE_SHIFT_LEFT = 0xA0;
    public static final int KEYCODE_SHIFT_RIGHT = 0xA1;
    public static final int KEYCODE_DEL = 0x08;
    public static final int KEYCODE_ENTER = 0x0D;
    public static final int KEYCODE_ALT = 0x12;
    public static final int KEYCODE_CTRL = 0x11;
    public static final int KEYCODE_SHIFT = 0x10;

    /**
     * The function keys are contiguous, so Fn equals 0x6F + n; for example, F5 is 0x6F + 5 = 0x74.
     */
    public static final int KEYCODE_F1 = 0x70;
    public static final int KEYCODE_F2 = 0x71;
    public static final int KEYCODE_F3 = 0x72;
    public static final int KEYCODE_F4 = 0x73;
    public static final int KEYCODE_F5 = 0x74;
    public static final int KEYCODE_F6 = 0x75;
    public static final int KEYCODE_F7 = 0x76;
    public static final int KEYCODE_F8 = 0x77;
    public static final int KEYCODE_F9 = 0x78;
    public static final int KEYCODE_F10 = 0x79;
    public static final int KEYCODE_F11 = 0x7A;
    public static final int KEYCODE_F12 = 0x7B;

    /**
     * Keypad digits run from 0x60 to 0x69 and are separate from the top-row digits at 0x30 to
     * 0x39, so a receiver can tell which digit key was used.
     */
    public static final int KEYCODE_NUMPAD_0 = 0x60;
    public static final int KEYCODE_NUMPAD_1 = 0x61;
    public static final int KEYCODE_NUMPAD_2 = 0x62;
    public static final int KEYCODE_NUMPAD_3 = 0x63;
    public static final int KEYCODE_NUMPAD_4 = 0x64;
    public static final int KEYCODE_NUMPAD_5 = 0x65;
    public static final int KEYCODE_NUMPAD_6 = 0x66;
    public static final int KEYCODE_NUMPAD_7 = 0x67;
    public static final int KEYCODE_NUMPAD_8 = 0x68;
    public static final int KEYCODE_NUMPAD_9 = 0x69;
    public static final int KEYCODE_NUMPAD_DIVIDE = 0x6F;
    public static final int KEYCODE_NUMPAD_MULTIPLY = 0x6A;
    public static final int KEYCODE_NUMPAD_SUBTRACT = 0x6D;
    public static final int KEYCODE_NUMPAD_ADD = 0x6B;
    public static final int KEYCODE_NUMPAD_DOT = 0x6E;
    /**
     * This constant shares 0x0D with KEYCODE_ENTER, so the main Enter key and the keypad Enter key
     * produce the same Windows code and cannot be told apart from it.
     */
    public static final int KEYCODE_NUMPAD_ENTER = 0x0D;

    /**
     * KEYCODE_ENDCALL holds 0x23, which is the value the switch returns for Android's End cursor
     * key (KEYCODE_MOVE_END).
     */
    public static final int KEYCODE_PAGE_UP = 0x21;
    public static final int KEYCODE_PAGE_DOWN = 0x22;
    public static final int KEYCODE_HOME = 0x24;
    public static final int KEYCODE_ENDCALL = 0x23;

    public static final int KEYCODE_NUM_LOCK = 0x90;
    public static final int KEYCODE_CAPS_LOCK = 0x14;


    /**
     * By value, the arrows are ordered left 0x25, up 0x26, right 0x27, down 0x28, which differs
     * from the order in which they are declared. The switch has no case that returns them, so
     * Android D-pad key codes come back as KEYCODE_UNKNOWN.
     */
    public static final int KEYCODE_ARROW_LETT = 0x25;
    public static final int KEYCODE_ARROW_RIGHT = 0x27;
    public static final int KEYCODE_ARROW_UP = 0x26;
    public static final int KEYCODE_ARROW_DOWN = 0x28;

    /**
     * 1000 in decimal is the result for any unmapped Android code. It lies above every value in
     * the 0x00–0xFF range that the other constants use, so a caller can compare against it to skip
     * keys that cannot be sent.
     */
    public static final int KEYCODE_UNKNOWN = 0x3E8;




    /**
     * Reads only the key code, ignoring action, meta state and repeat count, so a press and a
     * release of the same key give the same result. The caller must take the direction from the
     * event itself. A null event throws NullPointerException.
     */
    public static int getWindowsKeycodeFromeKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return androidKeyCodeToWindowsKeyCode(keyCode);
    }

    /**
     * 安卓keycode -- Windows virtual keycodes
     * @param androidKeyCode KEYCODE_...
     * @return VK_...
     */
    public static int androidKeyCodeToWindowsKeyCode(int androidKeyCode){
        // The 0 starting value is never returned, because every branch of the switch, including
        // default, assigns winCode.
        int winCode = 0;
        // Each case maps one Android constant to one Windows constant. For example, Android's
        // KeyEvent.KEYCODE_A (29) gives KEYCODE_A = 0x41. The only two inputs that share an output
        // are Enter and keypad Enter.
        switch (androidKeyCode){
            case KeyEvent.KEYCODE_A:
                winCode = KEYCODE_A;
                break;
            case KeyEvent.KEYCODE_B:
                winCode = KEYCODE_B;
                break;
            case KeyEvent.KEYCODE_C:
                winCode = KEYCODE_C;
                break;
            case KeyEvent.KEYCODE_D:
                winCode = KEYCODE_D;
                break;
            case KeyEvent.KEYCODE_E:
                winCode = KEYCODE_E;
                break;
            case KeyEvent.KEYCODE_F:
                winCode = KEYCODE_F;
                break;
            case KeyEvent.KEYCODE_G:
                winCode = KEYCODE_G;
                break;
            case KeyEvent.KEYCODE_H:
                winCode = KEYCODE_H;
                break;
            case KeyEvent.KEYCODE_I:
                winCode = KEYCODE_I;
                break;
            case KeyEvent.KEYCODE_J:
                winCode = KEYCODE_J;
                break;
            case KeyEvent.KEYCODE_K:
                winCode = KEYCODE_K;
                break;
            case KeyEvent.KEYCODE_L:
                winCode = KEYCODE_L;
                break;
            case KeyEvent.KEYCODE_M:
                winCode = KEYCODE_M;
                break;
            case KeyEvent.KEYCODE_N:
                winCode = KEYCODE_N;
                break;
            case KeyEvent.KEYCODE_O:
                winCode = KEYCODE_O;
                break;
            case KeyEvent.KEYCODE_P:
                winCode = KEYCODE_P;
                break;
            case KeyEvent.KEYCODE_Q:
                winCode = KEYCODE_Q;
                break;
            case KeyEvent.KEYCODE_R:
                winCode = KEYCODE_R;
                break;
            case KeyEvent.KEYCODE_S:
                winCode = KEYCODE_S;
                break;
            case KeyEvent.KEYCODE_T:
                winCode = KEYCODE_T;
                break;
            case KeyEvent.KEYCODE_U:
                winCode = KEYCODE_U;
                break;
            case KeyEvent.KEYCODE_V:
                winCode = KEYCODE_V;
                break;
            case KeyEvent.KEYCODE_W:
                winCode = KEYCODE_W;
                break;
            case KeyEvent.KEYCODE_X:
                winCode = KEYCODE_X;
                break;
            case KeyEvent.KEYCODE_Y:
                winCode = KEYCODE_Y;
                break;
            case KeyEvent.KEYCODE_Z:
                winCode = KEYCODE_Z;
                break;
            // The top-row Android digit keys map to 0x30–0x39 and not to the keypad range. For
            // example, KeyEvent.KEYCODE_7 gives 0x37.
            case KeyEvent.KEYCODE_0:
                winCode = KEYCODE_0;
                break;
            case KeyEvent.KEYCODE_1:
                winCode = KEYCODE_1;
                break;
            case KeyEvent.KEYCODE_2:
                winCode = KEYCODE_2;
                break;
            case KeyEvent.KEYCODE_3:
                winCode = KEYCODE_3;
                break;
            case KeyEvent.KEYCODE_4:
                winCode = KEYCODE_4;
                break;
            case KeyEvent.KEYCODE_5:
                winCode = KEYCODE_5;
                break;
            case KeyEvent.KEYCODE_6:
                winCode = KEYCODE_6;
                break;
            case KeyEvent.KEYCODE_7:
                winCode = KEYCODE_7;
                break;
            case KeyEvent.KEYCODE_8:
                winCode = KEYCODE_8;
                break;
            case KeyEvent.KEYCODE_9:
                winCode = KEYCODE_9;
                break;

            // Android F1 to F12 map in order onto 0x70 to 0x7B; no higher function keys are
            // handled, so F13 and above fall to default.
            case KeyEvent.KEYCODE_F1:
                winCode = KEYCODE_F1;
                break;
            case KeyEvent.KEYCODE_F2:
                winCode = KEYCODE_F2;
                break;
            case KeyEvent.KEYCODE_F3:
                winCode = KEYCODE_F3;
                break;
            case KeyEvent.KEYCODE_F4:
                winCode = KEYCODE_F4;
                break;
            case KeyEvent.KEYCODE_F5:
                winCode = KEYCODE_F5;
                break;
            case KeyEvent.KEYCODE_F6:
                winCode = KEYCODE_F6;
                break;
            case KeyEvent.KEYCODE_F7:
                winCode = KEYCODE_F7;
                break;
            case KeyEvent.KEYCODE_F8:
                winCode = KEYCODE_F8;
                break;
            case KeyEvent.KEYCODE_F9:
                winCode = KEYCODE_F9;
                break;
            case KeyEvent.KEYCODE_F10:
                winCode = KEYCODE_F10;
                break;
            case KeyEvent.KEYCODE_F11:
                winCode = KEYCODE_F11;
                break;
            case KeyEvent.KEYCODE_F12:
                winCode = KEYCODE_F12;
                break;

            // Keypad digits map to 0x60–0x69 whether or not Num Lock is on, because the method
            // never looks at the lock state.
            case KeyEvent.KEYCODE_NUMPAD_0:
                winCode = KEYCODE_NUMPAD_0;
                break;
            case KeyEvent.KEYCODE_NUMPAD_1:
                winCode = KEYCODE_NUMPAD_1;
                break;
            case KeyEvent.KEYCODE_NUMPAD_2:
                winCode = KEYCODE_NUMPAD_2;
                break;
            case KeyEvent.KEYCODE_NUMPAD_3:
                winCode = KEYCODE_NUMPAD_3;
                break;
            case KeyEvent.KEYCODE_NUMPAD_4:
                winCode = KEYCODE_NUMPAD_4;
                break;
            case KeyEvent.KEYCODE_NUMPAD_5:
                winCode = KEYCODE_NUMPAD_5;
                break;
            case KeyEvent.KEYCODE_NUMPAD_6:
                winCode = KEYCODE_NUMPAD_6;
                break;
            case KeyEvent.KEYCODE_NUMPAD_7:
                winCode = KEYCODE_NUMPAD_7;
                break;
            case KeyEvent.KEYCODE_NUMPAD_8:
                winCode = KEYCODE_NUMPAD_8;
                break;
            case KeyEvent.KEYCODE_NUMPAD_9:
                winCode = KEYCODE_NUMPAD_9;
                break;

            // The keypad operators' Windows values are not in the same order as the cases:
            // multiply 0x6A, add 0x6B, subtract 0x6D, dot 0x6E, divide 0x6F.
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                winCode = KEYCODE_NUMPAD_DIVIDE;
                break;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                winCode = KEYCODE_NUMPAD_MULTIPLY;
                break;
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                winCode = KEYCODE_NUMPAD_ADD;
                break;
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                winCode = KEYCODE_NUMPAD_SUBTRACT;
                break;
            case KeyEvent.KEYCODE_NUMPAD_DOT:
                winCode = KEYCODE_NUMPAD_DOT;
                break;
            // Goes to 0x0D, the same value as the Enter case further down, so the receiver sees
            // both Enter keys as the main one.
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                winCode = KEYCODE_NUMPAD_ENTER;
                break;

            case KeyEvent.KEYCODE_PAGE_UP:
                winCode = KEYCODE_PAGE_UP;
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                winCode = KEYCODE_PAGE_DOWN;
                break;
            // MOVE_HOME and MOVE_END are Android's cursor Home and End keys. Android's
            // KEYCODE_HOME, the system home button, has no case and returns KEYCODE_UNKNOWN.
            case KeyEvent.KEYCODE_MOVE_HOME:
                winCode = KEYCODE_HOME;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                winCode = KEYCODE_ENDCALL;
                break;

            // Only the key code of a lock key is sent; whether the lock turns on or off is left to
            // the receiving side.
            case KeyEvent.KEYCODE_NUM_LOCK:
                winCode = KEYCODE_NUM_LOCK;
                break;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                winCode = KEYCODE_CAPS_LOCK;
                break;


            // The character in each trailing comment is the key's unshifted symbol; shifted
            // symbols such as ':' come from the same key plus a Shift code.
            case KeyEvent.KEYCODE_SEMICOLON: //;
                winCode = KEYCODE_SEMICOLON;
                break;
            case KeyEvent.KEYCODE_COMMA: //,
                winCode = KEYCODE_COMMA;
                break;
            case KeyEvent.KEYCODE_PERIOD: //.
                winCode = KEYCODE_PERIOD;
                break;
            // Side-specific Android modifier codes keep their side, so left Alt gives 0xA4 and
            // right Alt gives 0xA5.
            case KeyEvent.KEYCODE_ALT_LEFT: //左alt
                winCode = KEYCODE_ALT_LEFT;
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT: //右alt
                winCode = KEYCODE_ALT_RIGHT;
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT: //左shift
                winCode = KEYCODE_SHIFT_LEFT;
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: //右shift
                winCode = KEYCODE_SHIFT_RIGHT;
                break;
            case KeyEvent.KEYCODE_SPACE: //space
                winCode = KEYCODE_SPACE;
                break;
            case KeyEvent.KEYCODE_TAB: //Tab
                winCode = KEYCODE_TAB;
                break;
            case KeyEvent.KEYCODE_ENTER: //Enter
                winCode = KEYCODE_ENTER;
                break;
            // Android's KEYCODE_DEL is the Backspace key and goes to 0x08. Forward delete is a
            // separate case below and goes to 0x2E.
            case KeyEvent.KEYCODE_DEL: //Backspace.
                winCode = KEYCODE_DEL;
                break;
            // The grave key gives 0xC0 and the apostrophe key gives 0xDE. Both are Windows OEM
            // values and not ASCII codes.
            case KeyEvent.KEYCODE_GRAVE: //`
                winCode = KEYCODE_GRAVE;
                break;
            case KeyEvent.KEYCODE_MINUS: //-
                winCode = KEYCODE_MINUS;
                break;
            case KeyEvent.KEYCODE_EQUALS: //=
                winCode = KEYCODE_EQUALS;
                break;
            case KeyEvent.KEYCODE_LEFT_BRACKET: //[
                winCode = KEYCODE_LEFT_BRACKET;
                break;
            case KeyEvent.KEYCODE_RIGHT_BRACKET: //]
                winCode = KEYCODE_RIGHT_BRACKET;
                break;
            case KeyEvent.KEYCODE_BACKSLASH: //反斜杠\
                winCode = KEYCODE_BACKSLASH;
                break;
            case KeyEvent.KEYCODE_SLASH: ///
                winCode = KEYCODE_SLASH;
                break;

            case KeyEvent.KEYCODE_APOSTROPHE: //单引号'
                winCode = KEYCODE_APOSTROPHE;
                break;

            // Control, like Alt and Shift, is reported per side, as 0xA2 for left and 0xA3 for
            // right.
            case KeyEvent.KEYCODE_CTRL_LEFT: //左control
                winCode = KEYCODE_CTRL_LEFT;
                break;
            case KeyEvent.KEYCODE_CTRL_RIGHT: //右control
                winCode = KEYCODE_CTRL_RIGHT;
                break;

            case KeyEvent.KEYCODE_ESCAPE: //esc
                winCode = KEYCODE_ESCAPE;
                break;

            // Android's KEYCODE_FORWARD_DEL is the Delete key and is kept apart from Backspace; it
            // maps to 0x2E.
            case KeyEvent.KEYCODE_FORWARD_DEL: //delete
                winCode = KEYCODE_FORWARD_DEL;
                break;

            case KeyEvent.KEYCODE_INSERT: //insert
                winCode = KEYCODE_INSERT;
                break;


            // Every Android code without a case lands here, such as D-pad arrows, media keys,
            // Page-style system keys and any gamepad button. The result is KEYCODE_UNKNOWN
            // (0x3E8).
            default:
                winCode = KEYCODE_UNKNOWN;
                break;
        }

        // The value returned is always one of this class's constants, either a mapped key or
        // KEYCODE_UNKNOWN.
        return winCode;
    }

}
