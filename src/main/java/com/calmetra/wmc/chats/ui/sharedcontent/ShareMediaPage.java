/*
 * Base for the shared-content pages: it holds the activity, image fetcher, inflater, share
 * callback and conversation URI that subclasses use to build and update one page. Callers build
 * the page view with instantiateItem, then use refresh, setRecyclerViewSwipeEnabled and
 * setGroupChatSubject, and release it with destroyItem.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.storage.cache.ImageFetcher;

/**
 * Abstract class that represents a page
 *
 */
public abstract class ShareMediaPage {

    protected Activity mActivity;
    protected ImageFetcher mImageFetcher;
    protected LayoutInflater mInflater;
    protected IShareAction mShareAction;
    protected URI mUri;
    /**
     * Stays empty until a subclass sets it; it is shown in the empty-state text for group chats.
     */
    protected String mGroupChatSubject = "";

    protected ShareMediaPage(Activity activity, ImageFetcher imageFetcher, IShareAction shareAction, URI uri){
        mActivity = activity;
        mImageFetcher = imageFetcher;
        // The inflater is derived from the activity once, so subclasses inflate with the
        // activity's context.
        mInflater = LayoutInflater.from(activity);
        mShareAction = shareAction;
        mUri = uri;
    }

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem();

    public abstract void refresh();

    public abstract void setRecyclerViewSwipeEnabled(boolean enabled);

    public abstract void setGroupChatSubject(String subject);

}
