package com.calmetra.wmc.oobe;

import android.content.Context;
import android.view.View;

/**
 * A tour balloon placed by a named position and kind; the OobeTourDialog shows it like any other
 * Balloon.
 */
public class OobeTourBalloon extends Balloon {

    /**
     * Where the balloon points at its view, in Balloon's position codes (0 above, 1 below,
     * 2 centre, 3 above or below by the view's half of the screen).
     */
    public enum BALLOON_RELATIVE_POSITION {
        TOP_CENTER(0),
        BOTTOM_CENTER(1),
        CENTER(2),
        TOP_BOTTOM_CENTER(3);

        final int pos;

        BALLOON_RELATIVE_POSITION(int pos) {
            this.pos = pos;
        }
    }

    /**
     * The balloon kind, in Balloon's type codes (1 separated balloon with a button, 2 clickable
     * balloon).
     */
    public enum BALLOON_TYPE {
        KITKAT(1),
        PARTIAL_DELIVERED(2);

        final int type;

        BALLOON_TYPE(int type) {
            this.type = type;
        }
    }

    public OobeTourBalloon(Context context, String text, View view, BALLOON_RELATIVE_POSITION position) {
        super(context, text, view, position.pos);
    }

    public OobeTourBalloon(Context context, String text, View view, BALLOON_RELATIVE_POSITION position,
                           String preference) {
        super(context, text, view, position.pos, preference);
    }

    public OobeTourBalloon(Context context, String text, View view, BALLOON_RELATIVE_POSITION position, int offset,
                           String preference, BALLOON_TYPE type, View.OnClickListener onClickListener) {
        super(context, text, null, view, position.pos, offset, preference, type.type, onClickListener);
    }

    public OobeTourBalloon(Context context, String text, String subText, View view, BALLOON_RELATIVE_POSITION position,
                           int offset, String preference, BALLOON_TYPE type, View.OnClickListener onClickListener) {
        super(context, text, subText, view, position.pos, offset, preference, type.type, onClickListener);
    }
}
