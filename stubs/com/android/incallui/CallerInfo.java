/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.net.Uri;

/**
 * What is known of the other party of a call.
 */
public class CallerInfo {
    public String name;
    public String phoneNumber;
    public Uri contactDisplayPhotoUri;
    public Uri contactRefUri;
    public String lookupKeyOrNull;
    public long contactIdOrZero;
    public boolean contactExists;
}
