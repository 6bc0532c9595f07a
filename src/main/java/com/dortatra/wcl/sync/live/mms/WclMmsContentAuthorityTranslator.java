/*
 * Rewrites content URIs whose authority is the literal "mms" or "mms-sms" so they point at the
 * authorities that Telephony.WMms and Telephony.WMmsWSms report for the app context, keeping the
 * scheme, path and query. Any other URI, including a null one, is handed back as it came in.
 */
package com.dortatra.wcl.sync.live.mms;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;

import wit.android.database.sqlite.IContentAuthorityTranslator;
import wit.android.provider.Telephony;

/**
 * This class provides MMS content authority translation from Google's references to WIT's
 * references.
 */
public class WclMmsContentAuthorityTranslator implements IContentAuthorityTranslator {

    private static final String TAG = "COMLib.Sync.Live.WclMmsContentAuthorityTranslator";

    /*-----------    Translation Methods     ----------*/

    @Override
    public Uri translate(Uri uri) {
        Uri translatedUri = null;

        if (uri == null) {
            ReportManagerAPI.warn(TAG, "translate | invalid uri");
            uri = null;
        } else {
            String scheme = uri.getScheme();
            // Only content-scheme URIs with a non-empty authority are considered; a file or http
            // URI is returned untouched.
            if (!TextUtils.isEmpty(scheme) && TextUtils.equals(ContentResolver.SCHEME_CONTENT, scheme)) {
                String authority = uri.getAuthority();
                if (!TextUtils.isEmpty(authority)) {
                    if (TextUtils.equals("mms", authority)) {
                        String mmsAuthority = Telephony.WMms.authority(COMLibApp.getContext());
                        translatedUri = uri.buildUpon()
                            .authority(mmsAuthority)
                            .build();

                    } else if (TextUtils.equals("mms-sms", authority)) {
                        String threadsAuthority = Telephony.WMmsWSms.authority(COMLibApp.getContext());
                        translatedUri = uri.buildUpon()
                            .authority(threadsAuthority)
                            .build();
                    }

                    // Authorities other than the two known ones leave translatedUri null, so the
                    // input URI is kept.
                    if (translatedUri == null) {
                        translatedUri = uri;
                    }
                    uri = translatedUri;
                }
            }
        }

        return uri;
    }

}
