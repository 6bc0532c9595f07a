package com.calmetra.wmc.components.ticker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that rolls to a new text: each character that changes counts through the character
 * list, from the old character to the new one, over the animation's duration.
 */
public class TickerView extends TextView {

    private char[] mCharacterList = "0123456789".toCharArray();
    private long mAnimationDuration = 350;
    private String mCurrentText = "";
    private ValueAnimator mAnimator;

    public TickerView(Context context) {
        super(context);
    }

    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCharacterList(char[] characterList) {
        mCharacterList = characterList;
    }

    public void setAnimationDuration(int duration) {
        mAnimationDuration = duration;
    }

    public void setText(String text) {
        setText(text, true);
    }

    /**
     * @param animate Roll to the text; false shows it at once
     */
    public void setText(final String text, boolean animate) {
        final String target = text != null ? text : "";
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        final String from = mCurrentText;
        mCurrentText = target;
        if (!animate || from.equals(target)) {
            super.setText(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(mAnimationDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TickerView.super.setText(frame(from, target, animation.getAnimatedFraction()));
            }
        });
        mAnimator.start();
    }

    /**
     * The text part of the way from one text to the other.
     */
    String frame(String from, String to, float fraction) {
        if (fraction >= 1f) {
            return to;
        }
        StringBuilder out = new StringBuilder();
        int length = Math.max(from.length(), to.length());
        for (int i = 0; i < length; i++) {
            // Right aligned, as numbers are
            int fromIndex = from.length() - length + i;
            int toIndex = to.length() - length + i;
            char a = fromIndex >= 0 ? from.charAt(fromIndex) : ' ';
            char b = toIndex >= 0 ? to.charAt(toIndex) : ' ';
            int ia = indexOf(a);
            int ib = indexOf(b);
            if (a == b || ia < 0 || ib < 0) {
                if (fraction < 0.5f ? fromIndex >= 0 : toIndex >= 0) {
                    out.append(fraction < 0.5f ? a : b);
                }
            } else {
                out.append(mCharacterList[ia + Math.round((ib - ia) * fraction)]);
            }
        }
        return out.toString();
    }

    private int indexOf(char c) {
        for (int i = 0; i < mCharacterList.length; i++) {
            if (mCharacterList[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
