/*
 * Holds an Android RemoteViews and a URL string together in one object with public, mutable
 * fields.
 */
package com.garvivan.extension.library.utils;

import android.widget.RemoteViews;

public class RemoteSession {
    public RemoteViews remoteViews;
    public String url;
    
    public RemoteSession(RemoteViews rv, String url) {
        this.remoteViews = rv;        
        this.url = url;
    }
}
