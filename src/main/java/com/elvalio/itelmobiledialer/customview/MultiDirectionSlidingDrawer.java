/*
 * Adds no behaviour of its own; the context-and-attributes constructor lets layouts inflate it and
 * hands every XML attribute to SlidingDrawer.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The dialpad drawer: the platform drawer, its direction set by android:orientation.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
