package com.ixtenix.vessel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The game's text view, used by its layouts.
 */
public class OutlineableTextView extends TextView {

    public OutlineableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
