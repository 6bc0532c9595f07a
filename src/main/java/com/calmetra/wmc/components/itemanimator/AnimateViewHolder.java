/*
 * Base ViewHolder for items that run their own add and remove animations: subclasses must supply
 * both, taking a progress listener, and may override the empty pre-animation hooks.
 */
package com.calmetra.wmc.components.itemanimator;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base Class to implement your Animation
 */

public abstract class AnimateViewHolder extends RecyclerView.ViewHolder {

    public AnimateViewHolder(View itemView) {
        super(itemView);
    }

    public void preAnimateAddImpl() {
    }

    public void preAnimateRemoveImpl() {
    }

    public abstract void animateRemoveImpl(ViewPropertyAnimatorListener listener);

    public abstract void animateAddImpl(ViewPropertyAnimatorListener listener);
}
