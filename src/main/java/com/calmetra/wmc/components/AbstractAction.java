package com.calmetra.wmc.components;

/**
 * Abstract action that implements IAction interface.
 *
 * @see IAction
 */
public abstract class AbstractAction implements IAction {

    /**
     * Drawable resource id, returned unchanged by getDrawable.
     */
    private final int mDrawable;

    public AbstractAction(int drawable) {
        mDrawable = drawable;
    }

    @Override
    public int getDrawable() {
        return mDrawable;
    }
}
