/*
 * Declares the callbacks a subscriber implements to receive state changes, error messages paired
 * with a dialog action, notification-count changes and navigation requests.
 */
package com.calmetra.wmc;

import android.os.Bundle;

import com.calmetra.wmc.dialogs.ICustomDialogAction;

public interface ISubscriber {

    public void onStateChanged(Object eventObject);

    public void onErrorMessage(Object eventObject, ICustomDialogAction action);

    public void onNotificationCountChanged();

    public void onNavigation(int index, String title, String number, Bundle bundle);
}
