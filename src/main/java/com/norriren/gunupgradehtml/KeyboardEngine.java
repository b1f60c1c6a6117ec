/*
 * Holds the set of keys reported as down, for the page to poll through get_key(); onKey() writes
 * it while get_key() reads it from the page's thread.
 */
package com.norriren.gunupgradehtml;

import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the state of keyboard keys for the page, registered as "JSKeyboardEngine". System keys are
 * left to Android.
 */
public class KeyboardEngine
{
    private final Set<Integer> keysDown = Collections.synchronizedSet(new HashSet<Integer>()); // Keys held down

    /**
     * Returning false for system keys lets Android handle them; any other action is claimed
     * without changing the set.
     */
    boolean onKey(int keyCode, KeyEvent k)
    {
        if (k.isSystem()) // Back, home, menu, volume...
        {
            return false;
        }
        if (k.getAction() == KeyEvent.ACTION_DOWN)
        {
            keysDown.add(keyCode);
        }
        else if (k.getAction() == KeyEvent.ACTION_UP)
        {
            keysDown.remove(keyCode);
        }
        return true;
    }

    @JavascriptInterface
    public double get_key(double keyCode)
    {
        return keysDown.contains((int) keyCode) ? 1.0 : 0.0;
    }
}
