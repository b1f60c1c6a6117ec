/*
 * Answers the page's polls and forwards its requests through plain fields. The one-shot get_ calls
 * read a value and reset it, so the page sees each event exactly once. Export and import are
 * handed to BackupActivity, and their outcome arrives in the static pickerActive and
 * importedContent fields, which are set from outside this class. The cursor change is posted to
 * the UI thread, while touch source and hover state are read straight from fields on the hosting
 * activity.
 */
package com.norriren.gunupgradehtml;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.webkit.JavascriptInterface;

/**
 * The page's link to Android, registered as "JSInterface". The page polls the get_ calls; they run
 * off the UI thread.
 */
public class GameBridge
{
    /**
     * Static, so one value is shared by every bridge instance and can be set without holding one;
     * volatile, so the page's thread sees writes made on another thread.
     */
    static volatile double pickerActive = 0; // 1.0 when a file picker opens or an export finishes
    static volatile String importedContent = ""; // Imported save text, or "error"
    private final MainActivity activity; // Activity hosting the game
    private volatile boolean paused = false; // The activity paused the game

    GameBridge(MainActivity activity)
    {
        this.activity = activity;
    }

    // Mark the game as paused
    void pause()
    {
        paused = true;
    }

    // 1.0 once after each pause, else 0.0
    @JavascriptInterface
    public double get_paused()
    {
        if (paused)
        {
            // Reset on read: one pause followed by two polls answers 1.0 and then 0.0.
            paused = false;
            return 1.0;
        }
        return 0.0;
    }

    @JavascriptInterface
    public void export_save(String data, String name, double isSpanish)
    {
        BackupActivity.startExport(data, name, activity, isSpanish);
    }

    @JavascriptInterface
    public void import_save(String name, double isSpanish)
    {
        BackupActivity.startImport(name, activity, isSpanish);
    }

    // Picker state, taken once
    @JavascriptInterface
    public double get_picker_active()
    {
        double active = pickerActive;
        // Taking and clearing the value makes each picker event count once, the same way
        // get_paused() works.
        pickerActive = 0;
        return active;
    }

    // Imported save text, taken once
    @JavascriptInterface
    public String get_imported_content()
    {
        String content = importedContent;
        importedContent = "";
        return content;
    }

    @JavascriptInterface
    public void set_cursor(final double index)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // Pointer icons exist only from Android N
        {
            // Views may only be changed on the UI thread, but the page calls this method from
            // another thread, so the change is posted there.
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    activity.gameView.setCursorIndex(index);
                }
            });
        }
    }

    @JavascriptInterface
    public double get_touch_source()
    {
        return activity.touchSource;
    }

    @JavascriptInterface
    public double get_pointer_inside()
    {
        return activity.pointerInside ? 1.0 : 0.0;
    }

    // Blood restriction offered by RestrictedProfile, on when unset
    @JavascriptInterface
    public double get_blood()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) // Restrictions exist only from Android 4.3
        {
            UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
            // getBoolean defaults to true, so a missing restrictions entry leaves blood on; only
            // an explicit false turns it off.
            if (!userManager.getApplicationRestrictions(activity.getPackageName()).getBoolean("blood", true))
            {
                return 0.0;
            }
        }
        return 1.0;
    }
}
