package com.nortafen.m2m.internal;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A full-screen activity with adjustResize is not resized when the soft keyboard shows. This
 * resizes the content view to the visible part of the window instead.
 */
public class AndroidBug5497WorkAround {
    /**
     * Weak keys: a content view that is gone drops out of the map together with its helper.
     */
    private static final Map<View, AndroidBug5497WorkAround> assisted = new WeakHashMap<>();
    private final View content;
    private int lastVisibleHeight;

    public static void assistActivity(Activity activity) {
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        // The listener is added once per content view, however often the activity starts.
        if (frame != null && frame.getChildCount() > 0 && !assisted.containsKey(frame.getChildAt(0))) {
            assisted.put(frame.getChildAt(0), new AndroidBug5497WorkAround(frame.getChildAt(0)));
        }
    }

    private AndroidBug5497WorkAround(View content) {
        this.content = content;
        // The listener fires on every layout pass; the height check below makes it act only on
        // changes.
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeToVisibleFrame);
    }

    private void resizeToVisibleFrame() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom - visible.top;
        // Without this check the requestLayout below would start another layout pass and resize
        // again.
        if (visibleHeight != lastVisibleHeight && content.getLayoutParams() != null) {
            // Example: root 2000 px, visible 1200 px: the gap 800 exceeds 500, so the content
            // height becomes 1200.
            int fullHeight = content.getRootView().getHeight();
            // A difference of more than a quarter of the screen is the keyboard.
            content.getLayoutParams().height = (fullHeight - visibleHeight > fullHeight / 4)
                    ? visibleHeight : ViewGroup.LayoutParams.MATCH_PARENT;
            content.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }
}
