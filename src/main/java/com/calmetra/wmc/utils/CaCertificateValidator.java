/*
 * Decides whether a CA certificate file matches one fixed SHA-256 hex digest and, when it does
 * not, can show a persistent warning dialog. isCACertsValid hashes the copy in the app's internal
 * files directory if one exists, falls back to the copy bundled in the assets, and stores the
 * outcome in the static capsValid flag. showSecurityWarning reads that same flag, so it reflects
 * the real check only after isCACertsValid has run; before that the flag is still false and the
 * warning shows.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;
import com.calmetra.wmc.R;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * This class checks the CA certificate
 */
public class CaCertificateValidator {

    private static final String CAPS_CA_SHA256 = "2e8cfe6cf204c8b6bfd86a4d1c60bbe5800502d92009ab25a6b270cbab9ff396";

    // This will cache the valid status of the certs
    public static boolean capsValid = false;

    /**
     * Verifies the integrity of the CA certificate
     *
     * @param context The application context
     */
    public static boolean isCACertsValid(Context context, String certificateName){
        String check = "";

        // Same path that computeFileSha256 opens in internal mode, so the existence test and the
        // read refer to one file.
        File internalStore = new File(context.getFilesDir(), FileStore.filename(FileStoreAsset.create(certificateName)));
        if (internalStore.exists()) {
            check = computeFileSha256(context, certificateName, true);
            // The static flag is overwritten on every call and is what showSecurityWarning later
            // reads.
            capsValid = CAPS_CA_SHA256.equals(check);
            if (!capsValid) {
                // Internal copy does not match, check the one bundled in the assets
                check = computeFileSha256(context, certificateName, false);
                capsValid = CAPS_CA_SHA256.equals(check);
                // Deleting the mismatching internal copy means the next call takes the else branch
                // and hashes only the asset.
                if (capsValid) {
                    // Bundled copy is valid -> delete the internal one
                    internalStore.delete();
                }
            }
        } else {
            check = computeFileSha256(context, certificateName, false);
            capsValid = CAPS_CA_SHA256.equals(check);
        }
        // On failure check holds the last hash computed, which is the asset's, or an empty string
        // if reading it failed.
        if(!capsValid) {
            // invalid SHA -> log
            Logger.error("SecurityUtils", "CA Certificate not valid | sha = " + check);
        }
        return capsValid;
    }

    /**
     * Reads the whole file from internal storage or from the assets, depending on internal, and
     * returns its SHA-256 as lowercase hex; any exception while opening or reading yields an empty
     * string, which never equals the expected digest.
     */
    private static String computeFileSha256(Context context, String filename, boolean internal) {
        int byteRead;
        StringBuilder content = new StringBuilder();
        String shaCode = "";
        MessageDigest md = null;
        InputStream is = null;
        try {
            if (internal) {
                // read from internal storage
                File caCertFile = new File(context.getFilesDir(), FileStore.filename(FileStoreAsset.create(filename)));
                is = new FileInputStream(caCertFile);
            } else {
                is = context.getAssets().open(filename);
            }
            byte[] buffer = new byte[1024];
            StringBuilder buf = new StringBuilder("");
            while ((byteRead = is.read(buffer)) != -1){
                // ISO-8859-1 maps each byte to one char and back, so decoding here and encoding
                // again below reproduces the exact file bytes.
                buf.append(new String(buffer, 0, byteRead, Charset.forName("ISO-8859-1")));
            }
            content.append(buf.toString());
            // The digest is created only after the read succeeds, so a read failure leaves md null
            // and the method returns an empty string.
            md = MessageDigest.getInstance("sha256");
        } catch (Exception e) {
            Logger.error("SecurityUtils", "Exception while getting hash", e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (Exception ignore){
                }
            }
        }

        if (md != null) {
            md.update(content.toString().getBytes(Charset.forName("ISO-8859-1")));
            // Signum 1 makes the digest read as a positive number, so the hex string carries no
            // minus sign; toString drops leading zero digits.
            BigInteger bi = new BigInteger(1, md.digest());
            StringBuilder infos = new StringBuilder(bi.toString(16));
            while (infos.length() < 32) {
                infos.insert(0, "0");
            }
            shaCode = infos.toString();
        }
        return shaCode;
    }

    /**
     * Show a dialog that informs the user that the APK package is not secure.
     * This is only called AFTER the {@link CaCertificateValidator#isCACertsValid(Context, String)}
     */
    public static void showSecurityWarning(Context context){
        // Does nothing once a check has passed; the message text differs for a system-installed
        // app and other installs.
        if (!capsValid) {
            String text;
            if (AppUtils.isSystemApp(context)) {
                text = context.getString(R.string.dialog_security_check_text_embedded_client);
            } else {
                text = context.getString(R.string.dialog_security_check_text_google_play_client);
            }
            DialogManager.createDialog(new DialogConfig.Builder(0, 2)
              .dialogId("security warning")
              .viewType(0)
              .title(context.getString(R.string.dialog_security_check_title))
              .message(text)
              .persistent(true)
              .addButton(context.getString(R.string.dialog_ok), 0, new SelectionListener() {
                  @Override
                  public void onSelection(DialogFragment dialog) {
                      DialogManager.dismissDialog(dialog);
                  }
              }).build());
        }
    }

}
