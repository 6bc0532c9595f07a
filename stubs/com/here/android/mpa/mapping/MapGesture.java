// Stand-in for the HERE maps SDK (not served by any registry here): a plain stand-in with the called members, so the HERE map view compiles and runs; it draws no map.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;

public class MapGesture {
    public interface OnGestureListener {
        void onPanStart();

        void onPanEnd();

        void onMultiFingerManipulationStart();

        void onMultiFingerManipulationEnd();

        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onDoubleTapEvent(PointF point);

        void onPinchLocked();

        boolean onPinchZoomEvent(float scale, PointF point);

        void onRotateLocked();

        boolean onRotateEvent(float angle);

        boolean onTiltEvent(float angle);

        boolean onLongPressEvent(PointF point);

        void onLongPressRelease();

        boolean onTwoFingerTapEvent(PointF point);
    }

    private final List<OnGestureListener> listeners = new ArrayList<>();
    private boolean rotateEnabled = true, tiltEnabled = true;

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    public void setTiltEnabled(boolean enabled) {
        tiltEnabled = enabled;
    }

    public void addOnGestureListener(OnGestureListener listener) {
        listeners.add(listener);
    }
}
