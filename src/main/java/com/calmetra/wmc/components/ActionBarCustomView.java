/*
 * A LinearLayout base whose subclasses define how they show and hide themselves; the constructors
 * pass their arguments to LinearLayout unchanged.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ActionBarCustomView extends LinearLayout {
    public ActionBarCustomView(Context context) {
        super(context);
    }

    public ActionBarCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void show();

    public abstract void hide();
}
