/*
 * Base for objects that subscribe to stack events on behalf of an RCSService. Subclasses implement
 * the subscribe and unsubscribe pair, and they use the service's application context for strings,
 * activity starts and toasts.
 */
package com.ixvoza.callplus.utils.stack;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.StringRes;

import com.ixvoza.callplus.communication.RCSService;

public abstract class RCSServiceReceiver {

    protected final RCSService mRcsService;

    public RCSServiceReceiver(RCSService rcsService) {
        this.mRcsService = rcsService;
    }

    /**
     * Returns null when no service was given. The helpers below dereference the result directly,
     * so they need a non-null service.
     */
    public Context getContext() {
        return mRcsService == null ? mRcsService : mRcsService.getApplicationContext();
    }

    public abstract void subscribe();

    public abstract void unsubscribe();

    protected void showToastOnUiThread(String message) {
        mRcsService.showToastOnUiThread(message);
    }

    protected void showToastOnUiThread(int messageId) {
        mRcsService.showToastOnUiThread(messageId);
    }

    protected String getString(@StringRes int id) {
        return getContext().getString(id);
    }

    protected String getString(@StringRes int id, Object... formatArgs) {
        return getContext().getString(id, formatArgs);
    }

    /**
     * Starts from the application context, so the intent cannot rely on an activity task.
     */
    protected void startActivity(Intent intent) {
        getContext().startActivity(intent);
    }

}
