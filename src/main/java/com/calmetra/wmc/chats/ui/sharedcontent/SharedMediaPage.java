/*
 * Holds the state every shared-media page uses: activity, inflater, image cache, share listener,
 * chat URI, button and readiness flags, and the empty-message argument. It also declares the
 * lifecycle each page implements: build its view into a container, release it, refresh, report
 * whether it can scroll up, react to media readiness, and toggle swiping.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

public abstract class SharedMediaPage {

  protected Activity activity;
  protected LayoutInflater layoutInflater;
  protected ImageDiskCache mediaStorage;
  protected ShareContentListener shareListener;
  protected boolean hideButtons;
  protected URI chatUri;
  protected boolean sharedMediaReady;
  protected String emptyMessageArg = "";

  protected SharedMediaPage(Activity activity, ImageDiskCache mediaStorage,
                            ShareContentListener shareListener, URI chatUri,
                            boolean hideButtons,
                            boolean sharedMediaReady) {
    this.activity = activity;
    this.mediaStorage = mediaStorage;
    // The inflater is taken from the activity once, so subclasses still hold it after destroyItem
    // clears activity.
    this.layoutInflater = LayoutInflater.from(activity);
    this.shareListener = shareListener;
    this.chatUri = chatUri;
    this.hideButtons = hideButtons;
    this.sharedMediaReady = sharedMediaReady;
  }

  public abstract Object instantiateItem(ViewGroup container, int position);

  public abstract void destroyItem();

  public abstract void refresh();

  public abstract boolean canScrollUp();

  public abstract void onSharedMediaReady();

  public abstract void setRecyclerViewSwipeEnabled(boolean enabled);
}
