/*
 * Callbacks for drag movement, release positions, and raw touch events for velocity.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.view.MotionEvent;

public interface DragListener {

    void onDragRelease(float y, float finalY);

    void onDrag(float x, float y);

    void onProcessVelocity(MotionEvent ev);
}
