/*
 * Text view that switches to the platform's default bold typeface after the superclass has applied
 * its XML attributes.
 */
package com.priroza.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's bold font.
 */
public class CustomBoldTextView extends TextView {

    public CustomBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.DEFAULT_BOLD);
    }
}
