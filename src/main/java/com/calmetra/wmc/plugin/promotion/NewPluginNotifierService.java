package com.calmetra.wmc.plugin.promotion;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.ixvoza.common_library.messageplus.Logger;

/**
 * New plugins available handler. Notification for new plugins is currently disabled, so this service only logs.
 *
 */
public class NewPluginNotifierService extends JobIntentService {

  /**
   * Each job is only logged. The intent is ignored and no notification is shown.
   */
  @Override
  protected void onHandleWork(final Intent intent) {
    Logger.debug("NewPluginNotifierService", "onHandleIntent");
    Logger.debug("NewPluginNotifierService", "notification for new plugins disabled");
  }
}
