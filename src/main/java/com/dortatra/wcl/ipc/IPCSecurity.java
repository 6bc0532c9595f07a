/*
 * Decides whether the app behind a binder caller's uid may use the service. isWhitelisted maps the
 * uid to its packages and collects the signing certificates of the first package as strings. It
 * hands them to hasValidSignature, which scans the bundled comlib/ipc.xml asset for entry text
 * equal to one of them. A parsing, asset or package lookup error yields false.
 */
package com.dortatra.wcl.ipc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helper class that manages IPC security validations.
 */
public class IPCSecurity {

    private static final String TAG = "IPCSecurity";

    private static final boolean DISABLE_SECURITY = true;

    /**
     * Text is checked only inside an entry element, where packageName is non-null. The match is on
     * the text alone; the packageName attribute only gates which text is checked and names the
     * entry in the log. Parsing stops at the first match.
     */
    private static boolean hasValidSignature(ArrayList<String> signatureList) {
        boolean result;

        try {
            // Only a calling app whose signature is listed in the configuration is accepted
            result = false;

            // Get client signature from XML
            InputStream is = COMLib.getContext().getAssets().open("comlib/ipc.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");
            int eventType = parser.getEventType();

            boolean signatureFound = false;
            String packageName = null;
            while (!signatureFound && eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("entry".equals(parser.getName())) {
                            packageName = parser.getAttributeValue(null, "packageName");
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if ("entry".equals(parser.getName())) {
                            packageName = null;
                        }
                        break;

                    // Matching uses exact string equality, so whitespace around a signature breaks
                    // it: an entry whose text is a newline, the signature and a newline yields
                    // that whole string, which equals no list element.
                    case XmlPullParser.TEXT:
                        if(packageName == null){
                            // Skip
                            break;
                        }

                        // Look for signature in calling app
                        if (signatureList.contains(parser.getText())) {
                            ReportManagerAPI.info(TAG, "match found | packageName=" + packageName);
                            signatureFound = true;   // found matching
                        }

                        break;
                }

                eventType = parser.next();
            }

            is.close();

            result = signatureFound;

            // Each rejected signature is logged at debug level, so the value to put in ipc.xml can
            // be read from the log.
            if(!signatureFound) {
                for (String signature : signatureList) {
                    ReportManagerAPI.debug(TAG, "Signature not found:\n" + signature);
                }
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "hasValidSignature", e);
            result = false;
        }

        return result;
    }

    /**
     * Returns false when the uid has no packages, when package info cannot be found, or when no
     * signature matches. Only packages[0] is examined.
     */
    public static boolean isWhitelisted(Context context, int callingUid) {
        boolean result = false;

        // Try to get app names associated with the calling uid.
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(callingUid);
        if(packages == null || packages.length < 1){
            return result;
        }

        for(String pkg : packages){
            ReportManagerAPI.debug(TAG, "Application found: " + pkg);
        }

        // TODO: What do we do when more than one app came with the same uid?
        // Validate from client's signature.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packages[0], PackageManager.GET_SIGNATURES);
            ArrayList<String> signatureList = new ArrayList<String>(packageInfo.signatures.length);
            for(Signature sig : packageInfo.signatures){
                // toCharsString renders the certificate bytes as hexadecimal text, the form the
                // ipc.xml entries must use.
                signatureList.add(sig.toCharsString());
            }

            result = hasValidSignature(signatureList);
        }catch(PackageManager.NameNotFoundException e){
            ReportManagerAPI.error(TAG, "Failed to obtain package info", e);
        }

        return result;
    }
}
