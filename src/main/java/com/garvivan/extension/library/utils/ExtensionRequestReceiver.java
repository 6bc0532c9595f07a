/*
 * Defines the callbacks an extension implements for requests dispatched by
 * ExtensionProviderService, plus two static helpers that send intents back to that service.
 * createObjectResult finishes the two-step CREATE_OBJECT exchange: it returns the original request
 * extras as a blackbox together with the extension's result and files. sendInitSuccesful triggers
 * the init-finished broadcast.
 */
package com.garvivan.extension.library.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvivan.extension.manager.ExtensionManagerProvider;
import com.garvivan.extension.manager.ManifestParser;

/**
 * Every providerType argument receives the mimetype resolved by the service, either from
 * EXTRA_MIMETYPE or from the package's only extension.
 */
public abstract class ExtensionRequestReceiver {
    private static final String LOGTAG = ExtensionRequestReceiver.class.getName();

    public abstract void showSettings(Context appContext, String providerType);
    public abstract void init(Context appContext, String providerType);
    public abstract void createObject(Context context, String providerType, Bundle extras, String sender, String receiver, long maxObjectSize, String bestMatch);
    public abstract String objectReceived(Context appContext, String providerType, Bundle bundle, String sender, String receiver, Uri[] uris);
    public abstract void closeSession(Context appContext, String providerType, String sessionId);
    public abstract void view(Context appContext, String providerType, String objectId);
    public abstract boolean deleteObject(Context appContext, String providerType, String objectId);
    public abstract void shareObject(Context appContext, String providerType, String objectId);
    public abstract RemoteViews getRemoteView(Context appContext, String providerType, String objectId);
    public abstract boolean deleteAllUserContent(Context context, String providerType, String userId);
    public abstract boolean deleteSession(Context context, String providerType, String sessionId);
    public abstract void dial(Context context, String providerType, String userId);
    public abstract RemoteSession getRemoteSession(Context context, String providerType, String sessionId);

    /**
     * Default channel for the foreground notification shown on Android O and later; subclasses may
     * override it.
     */
    public String getNotificationChannelId(Context context) {
        return "GSMA Extension Library";
    }

    /**
     * incomingBlackboxBundle must be the extras given to createObject. Its EXTRA_ORIGINAL_TYPE
     * becomes the intent type, and its stored result receiver is how the service reaches the
     * original caller.
     */
    public static final ComponentName createObjectResult(Context context, Class<?extends ExtensionProviderService> cls, Bundle incomingBlackboxBundle,
                                                   Bundle blackbox, String mimetype, String title, String text, String objectId, Uri...files) {
        Intent intent = new Intent(context, cls);
        intent.setAction(ExtensionProviderService.ACTION_CREATE_OBJECT);
        String originalType = incomingBlackboxBundle.getString(ExtensionProviderService.EXTRA_ORIGINAL_TYPE);
        intent.setType(originalType);
        intent.putExtra(ExtensionProviderService.EXTRA_BLACKBOX, incomingBlackboxBundle);
        intent.putExtra(ExtensionProviderService.EXTRA_RESULT, blackbox);
        intent.putExtra(ExtensionProviderService.EXTRA_MIMETYPE, mimetype);
        intent.putExtra(ExtensionProviderService.EXTRA_OBJECT_ID, objectId);
        intent.putExtra(ExtensionProviderService.EXTRA_TITLE, title);
        intent.putExtra(ExtensionProviderService.EXTRA_TEXT, text);
        // Null entries are dropped and each remaining file is encoded against this app's provider
        // authority. For example, [a, null, b] becomes a 3-slot array, shrinks to 2 slots at the
        // null, and ends as [enc(a), enc(b)]. When every entry is null, the array becomes null.
        if (files != null && files.length > 0) {
            String mediaProviderAuthority;
            try {
                mediaProviderAuthority = ManifestParser.getProviderAuthority(context);
                Uri[] pruned = new Uri[files.length];
                int i = 0;
                for (int index = 0; index < files.length; index++) {
                    if(files[index] == null) {
                        if(pruned.length == 1) {
                            pruned = null;
                            break;
                        }
                        // Shrinking by one slot per null keeps the final array length equal to the
                        // number of non-null files. The i already-filled entries are copied over.
                        Uri[] newpruned = new Uri[pruned.length-1];
                        if(i > 0)
                            System.arraycopy(pruned, 0, newpruned, 0, i);
                        pruned = newpruned;

                    } else {
                        pruned[i] = ExtensionManagerProvider.encodeFilePath(files[index], mediaProviderAuthority);
                        i++;
                    }
                }
                intent.putExtra(ExtensionProviderService.EXTRA_FILES, pruned);
            } catch (PackageManager.NameNotFoundException e) {
                // When the provider authority cannot be resolved, the intent is still sent, but
                // without EXTRA_FILES.
                Log.e(ExtensionRequestReceiver.class.getName(), "Cannot find the provider");
            }

        }
        // The result goes to this app's own service class, which handles it in its
        // ACTION_CREATE_OBJECT branch.
        return CommunicationHelper.sendIntent(context, intent, true);
    }

    /**
     * Routes an ACTION_INIT_FINISHED intent to the given service class, which broadcasts the
     * init-finished intent carrying this package's name.
     */
    public static final ComponentName sendInitSuccesful(Context context, String mimetype, Class<?extends ExtensionProviderService> cls) {
        Intent intent = new Intent(context, cls);
        intent.setAction(ExtensionProviderService.ACTION_INIT_FINISHED);
        intent.putExtra(ExtensionProviderService.EXTRA_MIMETYPE, mimetype);
        return CommunicationHelper.sendIntent(context, intent, true);
    }
}
