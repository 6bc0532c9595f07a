/*
 * Connects the extension library to this app: each request goes to a new BrirotoRequestReceiver,
 * deserializeFile yields a null URI for any input, and the public string fields name the Intent
 * extra keys.
 */
package com.ixvoza.glympseextension.extension;

import android.content.Intent;
import android.net.Uri;

import com.garvivan.extension.library.utils.ExtensionProviderService;
import com.garvivan.extension.library.utils.ExtensionRequestReceiver;

import java.io.InputStream;

public class BrirotoExtensionProviderService extends ExtensionProviderService {

    /**
     * objectReceived reads the invite link from the host extras under this key.
     */
    public static String inviteUrlExtra = "inviteUrl";
    public static String toUriExtra = "toUri";
    public static String subjectExtra = "subject";

    @Override
    public ExtensionRequestReceiver createExtensionRequestReceiver() {
        return new BrirotoRequestReceiver();
    }

    @Override
    public Uri deserializeFile(long id, InputStream in) {
        return null;
    }

    public BrirotoExtensionProviderService(String name) {
        super(name);
    }

    public BrirotoExtensionProviderService() {
        this("BrirotoExtensionProviderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
    }
}
