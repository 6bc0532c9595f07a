/*
 * Plain stand-in for the wearable support library's WatchViewStub (the watch itself is a device
 * that can't be had, and the library is not served). Here the layout holds the watch screen's
 * views directly, so the stub reports them as inflated as soon as a listener is set.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    public WatchViewStub(Context context) {
        super(context);
    }

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }
}
