/*
 * Deletes the default quick messages on every broadcast it receives and reinserts them from the
 * current string resources.
 */
package com.ixvoza.callplus.quickmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocaleChangeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    QuickMessage.resetPredefined(context);
  }

}
