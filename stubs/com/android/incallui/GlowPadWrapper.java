/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The answer control: a ring with an answer and a decline button.
 */
public class GlowPadWrapper extends FrameLayout {

    public interface AnswerListener {
        void onAnswer();

        void onDecline();
    }

    /** The ring around the controls; disabled, it takes no touches. */
    public final View mOuterRing;
    private AnswerListener mAnswerListener;

    public GlowPadWrapper(Context context) {
        super(context);
        mOuterRing = new LinearLayout(context);
        ((LinearLayout) mOuterRing).setGravity(Gravity.CENTER);
        Button answer = new Button(context);
        answer.setText("Answer");
        answer.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        answer.setTextColor(Color.WHITE);
        answer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAnswerListener != null && mOuterRing.isEnabled()) {
                    mAnswerListener.onAnswer();
                }
            }
        });
        Button decline = new Button(context);
        decline.setText("Decline");
        decline.setBackgroundColor(Color.rgb(0xE6, 0x00, 0x00));
        decline.setTextColor(Color.WHITE);
        decline.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAnswerListener != null && mOuterRing.isEnabled()) {
                    mAnswerListener.onDecline();
                }
            }
        });
        ((LinearLayout) mOuterRing).addView(answer);
        ((LinearLayout) mOuterRing).addView(decline);
        addView(mOuterRing, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setAnswerListener(AnswerListener listener) {
        mAnswerListener = listener;
    }
}
