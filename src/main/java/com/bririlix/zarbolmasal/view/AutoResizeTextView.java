/*
 * Adds no behavior to TextView: each constructor passes its arguments to the matching TextView
 * one, and the two-argument form is the one layout inflation calls.
 */
package com.bririlix.zarbolmasal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// TextView of the reader menu layout
public class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
