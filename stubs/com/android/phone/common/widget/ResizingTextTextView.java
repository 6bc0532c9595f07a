/*
 * Stand-in for the phone app's shared widget library (com.android.phone.common), a host part the
 * smart-cover call screen uses: a plain stand-in. Called members only.
 */
package com.android.phone.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view for names and call states on the small cover screen.
 */
public class ResizingTextTextView extends TextView {

    public ResizingTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
