package com.evvirex.lib_sr.input;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evvirex.lib_sr.RtcClient;

/**
 * Translates Android gamepad, joystick and D-pad input into XInput-style button, thumb-stick and
 * trigger values and sends them through RtcClient, always as user index 0.
 */
public class WindowsXInputGamepad {
    private static final String TAG = "WindowsXInputGamepad";

    /**
     * Each button is a single bit, so several can be OR-ed into one XInput button mask.
     * XINPUT_UNKNOWN (-1) is the not-mapped result and is never a valid mask.
     */
    public static int XINPUT_GAMEPAD_DPAD_UP = 0x0001;
    public static int XINPUT_GAMEPAD_DPAD_DOWN = 0x0002;
    public static int XINPUT_GAMEPAD_DPAD_LEFT = 0x0004;
    public static int XINPUT_GAMEPAD_DPAD_RIGHT = 0x0008;
    public static int XINPUT_GAMEPAD_START = 0x0010;
    public static int XINPUT_GAMEPAD_BACK = 0x0020;
    public static int XINPUT_GAMEPAD_LEFT_THUMB = 0x0040;
    public static int XINPUT_GAMEPAD_RIGHT_THUMB = 0x0080;
    public static int XINPUT_GAMEPAD_LEFT_SHOULDER = 0x0100;
    public static int XINPUT_GAMEPAD_RIGHT_SHOULDER = 0x0200;
    public static int XINPUT_GAMEPAD_A = 0x1000;
    public static int XINPUT_GAMEPAD_B = 0x2000;
    public static int XINPUT_GAMEPAD_X = 0x4000;
    public static int XINPUT_GAMEPAD_Y = 0x8000;
    public static int XINPUT_UNKNOWN = -1;

    /**
     * These reuse Android's axis ids only as direction tags for
     * getWinThumbValueFromAndroidJoystickAxis, which inverts the value when it sees
     * JOYSTICK_AXIS_Y.
     */
    public static int JOYSTICK_AXIS_X = MotionEvent.AXIS_X;
    public static int JOYSTICK_AXIS_Y = MotionEvent.AXIS_Y;
    /**
     * The thumb range is symmetric, -32767 to 32767, so -32768 is never produced. Triggers span 0
     * to 255.
     */
    public static int JOYSTICK_AXIS_MAX = 0x7FFF;
    public static int JOYSTICK_AXIS_MIN = -0x7FFF;
    public static int JOYSTICK_TRIGGER_MAX = 0xFF;
    public static int JOYSTICK_TRIGGER_MIN = 0x00;


    //判断是不是游戏手柄设备
    public static boolean isGamepadDevice(InputEvent event) {
        // Source constants combine a shared class bit with device bits (keyboard 0x101, D-pad
        // 0x201, gamepad 0x401), so the whole mask must match. For a keyboard, 0x101 & 0x401 is
        // 0x001, which fails this test, whereas a plain non-zero test would pass.
        return ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD);
    }

    //判断是不是摇杆设备
    public static boolean isJoystickDevice(InputEvent event) {
        return ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
    }
    //判断是不是方向键设备
    public static boolean isDpadDevice(InputEvent event) {
        return ((event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD);
    }

    //判断是不是键盘设备
    public static boolean isKeyboardDevice(InputEvent event) {
        return ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD);
    }

    public static boolean isMouseDevice(InputEvent event) {
        return ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE);
    }

    /**
     * One press flag is shared by all devices. handleDpadInput reads it to flag a repeat when two
     * press events arrive without a release between them.
     */
    private static boolean mIsDown = false;
    // The hat button held down by the last press, released when the hat moves back to centre.
    private static int mDpadButton = XINPUT_UNKNOWN;


    /**
     * 将方向键与摇杆的 MotionEvent 转发为 Windows XInput 手柄状态
     *
     * @throws IllegalArgumentException event 为 null 时
     */
    public static boolean processGenericMotionEvent(MotionEvent event, RtcClient client) throws IllegalArgumentException {
        // A null event is a caller error and throws. A null client only means nothing can be sent,
        // so the event is reported as unhandled.
        if (event == null) throw new IllegalArgumentException();
        if (client == null) return false;

        // The D-pad test runs first, so an event whose source carries both D-pad and joystick bits
        // takes the hat-button path and sends no thumb-stick state.
        if (isDpadDevice(event)) {
            return handleDpadInput(client, event);
        }

        if (isJoystickDevice(event)) {
            // Only move events carry stick positions; other joystick actions are left unhandled.
            if (event.getAction() != MotionEvent.ACTION_MOVE) {
                return false;
            }
            // Process all historical movement samples in the batch
            final int historySize = event.getHistorySize();
            // Batched samples are sent oldest first and the current one last, one packet each, so
            // the receiver sees the stick path in time order.
            for (int i = 0; i < historySize; i++) {
                // Process the joystick movement...
                client.sendGamepadJoyStickStates(processJoystickInput(event, i));
            }
            // Process the current movement sample in the batch (position -1)
            client.sendGamepadJoyStickStates(processJoystickInput(event, -1));
            return true;
        }

        return false;
    }


    /**
     * 由左摇杆（无值时取方向帽轴）与右摇杆（Z/RZ 轴）生成 XInput 摇杆状态
     */
    public static ClientInput.GamepadInputJoyStickStates processJoystickInput(MotionEvent event, int historyPos) {
        // The event must have an attached device, because getCenteredAxis reads that device's
        // motion ranges and would throw on null.
        InputDevice device = event.getDevice();
        // Horizontal value from the left control stick, falling back to the hat axis.
        float x = getCenteredAxis(event, device, MotionEvent.AXIS_X, historyPos);
        // The hat axis is used only when the stick reads exactly 0, which includes a stick resting
        // inside its flat zone. A moved stick therefore overrides the hat.
        if (x == 0) {
            x = getCenteredAxis(event, device, MotionEvent.AXIS_HAT_X, historyPos);
        }
        // Vertical value from the left control stick, falling back to the hat axis.
        float y = getCenteredAxis(event, device, MotionEvent.AXIS_Y, historyPos);
        if (y == 0) {
            y = getCenteredAxis(event, device, MotionEvent.AXIS_HAT_Y, historyPos);
        }

        // Z and RZ carry the right stick. RZ goes through the Y conversion and is inverted like
        // the left stick's Y.
        float rx = getCenteredAxis(event, device, MotionEvent.AXIS_Z, historyPos);
        float ry = getCenteredAxis(event, device, MotionEvent.AXIS_RZ, historyPos);
        return new ClientInput.GamepadInputJoyStickStates()
                .setUserIndex(0)
                .setThumbLX(getWinThumbValueFromAndroidJoystickAxis(JOYSTICK_AXIS_X, x))
                .setThumbLY(getWinThumbValueFromAndroidJoystickAxis(JOYSTICK_AXIS_Y, y))
                .setThumbRX(getWinThumbValueFromAndroidJoystickAxis(JOYSTICK_AXIS_X, rx))
                .setThumbRY(getWinThumbValueFromAndroidJoystickAxis(JOYSTICK_AXIS_Y, ry));
    }

    /**
     * 返回指定轴的值，若处于死区间（flat）内则返回 0
     *
     * @param historyPos 历史采样位置，小于 0 时取当前值
     */
    public static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
        // If the device reports no range for this axis on this source, it lacks the axis, and the
        // result is 0.
        final InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range != null) {
            final float flat = range.getFlat();
            final float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
            // Ignore axis values that are within the 'flat' region of the joystick axis center.
            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0.f;
    }


    /**
     * 将 安卓 JoyStick %值 变换为 windows joystick 真实值
     * @param percent 范围 -1.0f -- 1.0f
     * @param direction 方向，0：水平方向  1：垂直方向
     * @return windows 范围 -32767 --- 32767
     */
    public static int getWinThumbValueFromAndroidJoystickAxis(int direction, float percent) {
        // Android reports stick Y as -1 when pushed up, while XInput treats up as positive, so Y
        // is negated: -1.0 gives 32767. The cast truncates toward zero, e.g. X 0.5 gives 16383.
        // Input is not clamped and must already lie within -1.0 to 1.0.
        if (direction == JOYSTICK_AXIS_Y)
            return (int) (-percent * JOYSTICK_AXIS_MAX);
        else
            return (int) (percent * JOYSTICK_AXIS_MAX);
    }

    public static int getWinTriggerValueFromAndroidTrigger(float percent) {
        // The cast truncates: 0.5 gives 127 and 1.0 gives 255.
        return (int) (percent * JOYSTICK_TRIGGER_MAX);
    }

    //安卓keycode
    public static int getWinXinputCodeFromAndroidKeyCode(int androidCode){
        // L2 and R2 are absent because XInput triggers are analog; processKeyInput sends them as
        // trigger values instead.
        int winXinputCode = XINPUT_UNKNOWN;
        switch (androidCode) {
            case KeyEvent.KEYCODE_BUTTON_A: //A
                winXinputCode = XINPUT_GAMEPAD_A;
                break;
            case KeyEvent.KEYCODE_BUTTON_B: //B
                winXinputCode = XINPUT_GAMEPAD_B;
                break;
            case KeyEvent.KEYCODE_BUTTON_X: //X
                winXinputCode = XINPUT_GAMEPAD_X;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y: //Y
                winXinputCode = XINPUT_GAMEPAD_Y;
                break;
            case KeyEvent.KEYCODE_BUTTON_START: //start
                winXinputCode = XINPUT_GAMEPAD_START;
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: //select -- back
                winXinputCode = XINPUT_GAMEPAD_BACK;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: //按下左摇杆
                winXinputCode = XINPUT_GAMEPAD_LEFT_THUMB;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: //按下右摇杆
                winXinputCode = XINPUT_GAMEPAD_RIGHT_THUMB;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1: //LeftShoulder
                winXinputCode = XINPUT_GAMEPAD_LEFT_SHOULDER;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1: //RightShoulder
                winXinputCode = XINPUT_GAMEPAD_RIGHT_SHOULDER;
                break;
            case KeyEvent.KEYCODE_DPAD_UP: //方向键
                winXinputCode = XINPUT_GAMEPAD_DPAD_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN: //方向键
                winXinputCode = XINPUT_GAMEPAD_DPAD_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT: //方向键
                winXinputCode = XINPUT_GAMEPAD_DPAD_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: //方向键
                winXinputCode = XINPUT_GAMEPAD_DPAD_RIGHT;
                break;
            default:
                winXinputCode = XINPUT_UNKNOWN;
                break;
        }
        return winXinputCode;
    }



    //处理方向键信息变化
    public static boolean handleDpadInput(RtcClient client, MotionEvent event){
        // The four press-like actions set the flag, and so does a move that leaves the hat off
        // centre, as a hat-style D-pad reports its presses. Every other action, including
        // ACTION_UP and a move back to centre, counts as a release. repeat is true only when the
        // previous D-pad event was also a press.
        boolean repeat;
        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT ||
                event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_HOVER_MOVE ||
                event.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||
                (event.getAction() == MotionEvent.ACTION_MOVE && (event.getAxisValue(MotionEvent.AXIS_HAT_X) != 0
                        || event.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0))){
            repeat = mIsDown;
            mIsDown = true;
        }
        else {
            repeat = false;
            mIsDown = false;
        }

        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        int button = XINPUT_UNKNOWN;
        // Only exact values of plus or minus 1.0 count; partial hat values select no button. HAT_X
        // is tested before HAT_Y, so a diagonal reports only left or right.
        if (Float.compare(hatX,-1.0f) == 0){
            button = XINPUT_GAMEPAD_DPAD_LEFT;
        }
        else if (Float.compare(hatX,1.0f) == 0){
            button = XINPUT_GAMEPAD_DPAD_RIGHT;
        }
        else if (Float.compare(hatY,-1.0f) == 0){
            button = XINPUT_GAMEPAD_DPAD_UP;
        }
        else if (Float.compare(hatY,1.0f) == 0){
            button = XINPUT_GAMEPAD_DPAD_DOWN;
        }

        // When neither hat axis reads plus or minus 1.0, as on a centred hat, no button is chosen.
        // A move back to centre releases the button that the last press sent; otherwise nothing
        // is sent and the event is reported as unhandled.
        if (button == XINPUT_UNKNOWN && !mIsDown && event.getAction() == MotionEvent.ACTION_MOVE) {
            button = mDpadButton;
            mDpadButton = XINPUT_UNKNOWN;
        }
        if (button != XINPUT_UNKNOWN){
            if (mIsDown) {
                mDpadButton = button;
                client.sendGamepadButtonDown(0,button,repeat);
            } else
                client.sendGamepadButtonUp(0,button);
            return  true;
        }
        else {
            return false;
        }

    }


    //处理游戏手柄（键盘）消息
    public static boolean processKeyInput(KeyEvent event, RtcClient client) throws IllegalArgumentException{
        // The null rules are the same as in processGenericMotionEvent.
        if (event == null)
            throw new IllegalArgumentException();
        if (client == null)
            return false;
        // 摇杆设备，或非方向键的游戏手柄设备
        if (!isJoystickDevice(event) && (isDpadDevice(event) || !isGamepadDevice(event)))
            return false;

        // Digital L2 and R2 become full-scale trigger values: 255 on ACTION_DOWN and 0 on any
        // other action. The boolean argument is true for the left trigger.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2 || //LeftTrigger
            event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2) { //RightTrigger
            int value;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                value = JOYSTICK_TRIGGER_MAX;
            } else {
                value = JOYSTICK_TRIGGER_MIN;
            }
            client.sendGamepadTrigger(0,event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L2, value);
            return true;
        }



        int button = getWinXinputCodeFromAndroidKeyCode(event.getKeyCode());
        if (button == XINPUT_UNKNOWN)
            return false;
        // Any action other than ACTION_DOWN sends a release. A repeat count above 0 marks a key
        // being held.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            client.sendGamepadButtonDown(0,button,event.getRepeatCount() > 0);
        else
            client.sendGamepadButtonUp(0,button);
        return true;
    }
}
