/*
 * WebView that shows the mouse pointer as an arrow or hides it, driven by one stored cursor value
 * that setCursorIndex writes and onResolvePointerIcon reads whenever the system asks for an icon.
 */
package com.norriren.gunupgradehtml;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.webkit.WebView;

public class CustomWebview extends WebView
{
    private final Context context;
    private double cursorType = 0;
    public CustomWebview(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex)
    {
        if(cursorType == -1)
        {
            return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL);
        }
        else
        {
            return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    void setCursorIndex(double cursorIndex)
    {
        cursorType = cursorIndex;
        // Only -1 and 2 change the icon at once; any other value, such as 1, is stored and shows
        // as an arrow at the next resolve.
        if(cursorType == -1)
        {
            setPointerIcon(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL));
        }
        else if(cursorType == 2)
        {
            setPointerIcon(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW));
        }
    }
}
