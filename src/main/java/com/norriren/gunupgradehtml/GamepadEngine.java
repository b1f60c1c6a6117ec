/*
 * Records controller input and lets the page poll it. onKey() and onMotion() write from the input
 * thread, while get_button() and get_axis() read from the page's thread, so both collections are
 * synchronized wrappers. Each handler returns false for events it does not claim, so the caller
 * can offer them elsewhere.
 */
package com.norriren.gunupgradehtml;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the state of gamepad and joystick buttons and axes for the page, registered as
 * "JSGamepadEngine".
 */
public class GamepadEngine
{
    private final Set<Integer> buttonsDown = Collections.synchronizedSet(new HashSet<Integer>()); // Buttons held down
    private final Map<Integer, Float> axisValues = Collections.synchronizedMap(new HashMap<Integer, Float>()); // Last axis values

    // Record a gamepad or joystick button under its remapped key code
    boolean onKey(int keyCode, KeyEvent k)
    {
        int s = k.getSource();
        // Source flags share class bits, so each full mask must be present; an event has to carry
        // all the bits of gamepad or all the bits of joystick.
        if ((s & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD && (s & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
        {
            return false;
        }
        if (k.getAction() == KeyEvent.ACTION_DOWN)
        {
            buttonsDown.add(keyCode);
        }
        else if (k.getAction() == KeyEvent.ACTION_UP)
        {
            buttonsDown.remove(keyCode);
        }
        // Actions other than down and up change nothing but still count as handled.
        return true;
    }

    // Record a joystick's axis values
    boolean onMotion(MotionEvent m)
    {
        if ((m.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || m.getActionMasked() != MotionEvent.ACTION_MOVE)
        {
            return false;
        }
        int axes[] =
                {
                        MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
                        MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER,
                        MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS
                }; // Sticks, hat and triggers
        // Every listed axis is written on each move, so the stored values always reflect the
        // latest event.
        for (int axis : axes)
        {
            axisValues.put(axis, m.getAxisValue(axis));
        }
        return true;
    }

    @JavascriptInterface
    public double get_button(double keyCode)
    {
        return buttonsDown.contains((int) keyCode) ? 1.0 : 0.0;
    }

    @JavascriptInterface
    public double get_axis(double axis)
    {
        Float value = axisValues.get((int) axis);
        // An axis that was never reported reads as 0.0, the same as a centred stick.
        return value == null ? 0.0 : value;
    }
}
