/*
 * A Scroller whose every scroll lasts the duration given at construction, whatever duration the
 * caller passes, so anything driving it moves at a fixed pace.
 */
package com.calmetra.wmc.emoticons;

import android.content.Context;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {

    /**
     * The 5000 initializer is always replaced by the constructor argument.
     */
    private int duration = 5000;

    public FixedDurationScroller(Context context, int duration) {
        super(context);
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration); // ignore passed-in duration
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

}
