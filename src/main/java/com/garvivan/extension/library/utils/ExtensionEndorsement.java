/*
 * Decides whether an installed extension package is endorsed, in two stages.
 * checkExtensionEndorsement first checks the parsed endorsement document against the package: the
 * package name must match, the version code must pass isVersionCodeOk, and the publisher
 * fingerprint must equal the digest that getSignatureFingerprint computes for one of the package's
 * signing certificates. Only when that stage passes does it open the endorsement raw resource
 * inside the package and hand it to checkEndorsement for each supplied ExtensionEndorser, stopping
 * at the first whose RSA key verifies one of the document's SHA-1 signatures. The testEndorsement
 * overloads run the same RSA verification on a given key and signature and only log the outcome.
 */
package com.garvivan.extension.library.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.garvivan.extension.library.parser.Endorser;
import com.garvivan.extension.library.parser.ExtensionInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ExtensionEndorsement {

    public static final String LOGTAG = ExtensionEndorsement.class.getName();

    /**
     * Returns true only when both stages pass; a false result never says which stage failed, only
     * the debug log does.
     */
    public static boolean checkExtensionEndorsement(final PackageManager pm,final String packageName,final ExtensionInfo extension,final Collection<ExtensionEndorser> extensionEndorsers,final boolean printVerboseLogs) {

        // endorsementCheck records stage one (the document matches the installed package) and
        // endorsementOk records stage two (an endorser's key verifies the document); only
        // endorsementOk is returned.
        boolean endorsementCheck = false;
        boolean endorsementOk = false;

        try {
            // GET_SIGNATURES is what fills packageInfo.signatures for the fingerprint loop below;
            // a package that is not installed throws here and lands in the catch, which leaves
            // stage one failed.
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // Check the package name for extension match

            if ((packageName != null) && (extension.endorsementDocument != null) && packageName.equalsIgnoreCase(extension.endorsementDocument.packageName)) {

                // Check the version code for the extension

                if (isVersionCodeOk(extension.endorsementDocument.versionCode, extension.endorsementDocument.maxVersionCode, packageInfo.versionCode,printVerboseLogs)) {

                    // Check the public key match for the extension

                    if (extension.endorsementDocument.publisherFingerprint != null) {

                        String hash = extension.endorsementDocument.hash;

                        // With no digest named in the document, SHA1 is assumed; the name goes
                        // straight to MessageDigest.getInstance, so it must be an algorithm name
                        // the security provider knows.
                        if (TextUtils.isEmpty(hash)) {
                            hash = "SHA1";
                        }

                        if (printVerboseLogs) {
                            Log.v(LOGTAG, "Trying to match publisher fingerprint: \"" + Arrays.toString(extension.endorsementDocument.publisherFingerprint) + "\"");
                        }

                        // A package may carry several signing certificates; one match is enough,
                        // and the loop stops at the first.
                        for (final Signature signature : packageInfo.signatures) {
                            final byte[] fingerprint = getSignatureFingerprint(signature, hash);

                            if (printVerboseLogs) {
                                Log.v(LOGTAG, "---> signature: \"" + Arrays.toString(fingerprint) + "\"");
                            }

                            // Arrays.equals compares contents and is false when fingerprint is
                            // null but publisherFingerprint is not, so a certificate whose digest
                            // could not be computed simply doesn't match.
                            if (Arrays.equals(extension.endorsementDocument.publisherFingerprint, fingerprint)) {
                                endorsementCheck = true;
                                break;
                            }
                        }
                        if (!endorsementCheck) {
                            Log.d(LOGTAG,"Endorsement signature does not match for " + extension.label);
                        }

                    } else {
                        // Publisher fingerprint is null
                        Log.d(LOGTAG,"No endorsement signature for " + extension.label);
                    }

                } else {
                    Log.d(LOGTAG,"Endorsement version code was not ok for " + extension.label);
                }

            } else {
                Log.d(LOGTAG,"Endorsement wrong package name for " + extension.label + ": \"" + packageName + "\" while in the endorsement is \""
                        + (extension.endorsementDocument == null ? null : extension.endorsementDocument.packageName) + "\"");
            }

        } catch (final Throwable t) {
            // Any failure in stage one, including a missing package or a missing document field,
            // is only logged and leaves endorsementCheck false, so stage two is skipped.
            Log.d(LOGTAG,"Verifying endorsement XML for extension " + extension.label, t);
            endorsementCheck = false;
        }

        // Validate the extension (signature, etc.) only if the endorsement was
        // ok

        if (endorsementCheck) {

            InputStream endorsementInput = null;

            try {
                // One 16 KiB buffer is shared by every endorser's check rather than allocated per
                // call.
                final byte[] buffer = new byte[16 * 1024];

                // Resources of the extension package itself, so extension.endorsementResource is
                // resolved against that package's resource table, not the caller's.
                final Resources res = pm.getResourcesForApplication(packageName);

                // Endorsers are tried in the collection's iteration order and the first success
                // wins; with an empty collection endorsementOk stays false.
                for (final ExtensionEndorser extensionEndorser : extensionEndorsers) {

                    // Check if at least one of the endorsers returns true

                    if (checkEndorsement(res, extension.endorsementResource, extension.endorsement, extensionEndorser, buffer,printVerboseLogs)) {
                        endorsementOk = true;
                        break;
                    } else {
                        Log.v(LOGTAG,"Endorsement XML signature does not match for " + extension.label);
                    }
                }

            } catch (final Throwable t) {
                // An exception from checkEndorsement ends the loop at once, so later endorsers are
                // not tried and endorsementOk stays false.
                Log.d(LOGTAG,"Verifying endorsement signature for extension " + extension.label, t);
            } finally {
                try {
                    endorsementInput.close();
                } catch (final Throwable ex) {
                }
            }

        } else {
            Log.d(LOGTAG,"Endorsement document was not ok for extension " + extension.label);
        }

        return endorsementOk;
    }

    /**
     * Zero or negative limits count as unset. A positive minimum alone requires an exact match; a
     * positive minimum and maximum allow the inclusive range; a positive maximum alone allows any
     * version up to it; neither accepts every version. Example: min 10, max 20 passes 15 and fails
     * 21; min 10, max 0 passes only 10.
     */
    private final static boolean isVersionCodeOk(final int endorsementVersionCode,final int endorsementMaxVersionCode,final int packageVersionCode,final boolean printVerboseLogs) {

        boolean result = false;

        if (endorsementVersionCode > 0) {
            // Equality is tested before the range, so min 10, max 5 still passes package version
            // 10.
            if (endorsementVersionCode == packageVersionCode) {
                result = true;
            } else if (endorsementMaxVersionCode > 0) {
                if ((packageVersionCode <= endorsementMaxVersionCode) && (packageVersionCode >= endorsementVersionCode)) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else if (endorsementMaxVersionCode > 0) {
            if (packageVersionCode <= endorsementMaxVersionCode) {
                result = true;
            } else {
                result = false;
            }

        } else {
            result = true;
        }

        if (printVerboseLogs) {
            Log.v(LOGTAG, "Version code check: endorsementVersionCode: " + endorsementVersionCode + " endorsementMaxVersionCode: " + endorsementMaxVersionCode + " packageVersionCode: "+ packageVersionCode + " result: " + result);
        }

        return result;
    }

    /**
     * Parses the signature bytes as an X.509 certificate and digests the certificate's whole DER
     * encoding with the named algorithm, so the result is a certificate fingerprint, not a digest
     * of the key alone. Returns null when the algorithm is unknown or the certificate cannot be
     * encoded.
     */
    private final static byte[] getSignatureFingerprint(Signature signature, String hash) {

        byte[] publicKey = null;
        byte[] cert = signature.toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        try {
            MessageDigest md = MessageDigest.getInstance(hash);
            publicKey = md.digest(c.getEncoded());
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * For each Endorser entry whose hash is "sha1" (case-insensitive), streams the raw resource
     * into a SHA1withRSA verifier keyed with this endorser's public key and checks the entry's
     * hashValue as the signature, returning true at the first that verifies. Entries naming any
     * other hash are logged and skipped, and checked exceptions propagate to the caller.
     */
    private final static boolean checkEndorsement(final Resources res,
            final int endorsementResource, final List<Endorser> extensionEndorsements,
            final ExtensionEndorser extensionEndorser, final byte[] buffer, final boolean printVerboseLogs) throws NoSuchAlgorithmException, InvalidKeyException,
            IOException, SignatureException, InvalidKeySpecException {

        boolean result = false;

        InputStream endorsementInput = null;

        try {

            if (printVerboseLogs) {
                Log.v(LOGTAG, "Checking extension with endorser " + extensionEndorser.name + ", public key: " + Arrays.toString(extensionEndorser.publicKey.getEncoded()));
            }

            final java.security.Signature signature = java.security.Signature.getInstance("SHA1withRSA");

            for (final Endorser endorser : extensionEndorsements) {

                if ("sha1".equalsIgnoreCase(endorser.hash)) {

                    // initVerify resets the shared Signature object, so each entry is verified
                    // against fresh data rather than bytes left over from the previous entry.
                    signature.initVerify(extensionEndorser.publicKey);

                    if (endorsementInput != null) {
                        endorsementInput.close();
                    }

                    // The resource is reopened for each entry because a stream can be read only
                    // once; the previous one is closed just above.
                    endorsementInput = res.openRawResource(endorsementResource);

                    while (endorsementInput.available() != 0) {
                        // Only the first len bytes of buffer are fresh on each pass, hence update
                        // with 0 and len rather than the whole buffer.
                        int len = endorsementInput.read(buffer);
                        signature.update(buffer, 0, len);
                        if (printVerboseLogs) {
                            Log.v(LOGTAG, "Appending to signature: " + new String(buffer, 0, len));
                        }
                    }

                    if (signature.verify(endorser.hashValue)) {
                        result = true;
                        if (printVerboseLogs) {
                            Log.v(LOGTAG, "Signature verified for " + endorser.name + ", signature: " + Arrays.toString(endorser.hashValue));
                        }

                        break;
                    } else {
                        if (printVerboseLogs) {
                            Log.v(LOGTAG, "Extension endorser " + endorser.name + " signature not verified, endorser hashValue: " + Arrays.toString(endorser.hashValue));
                        } else {
                            Log.v(LOGTAG, "Extension endorser " + endorser.name + " signature not verified");
                        }
                    }

                } else {
                    Log.v(LOGTAG,"Extension endorser " + endorser.name + " has invalid hash algorithm " + endorser.hash);
                }
            }

        } finally {
            try {
                endorsementInput.close();
            } catch (final Throwable t) {
            }
        }

        return result;
    }

    /**
     * Takes the signature as a hex string, converted by HexUtils.hexStringToByteArray before
     * delegating to the byte-array overload.
     */
    public final static void testEndorsement(final Resources resources, final int endorsementRawResource,final String modulusString, final String exponentString, final String signatureString) {
        testEndorsement(resources, endorsementRawResource, modulusString, exponentString, HexUtils.hexStringToByteArray(signatureString));
    }

    /**
     * Diagnostic only: verifies the signature twice, first with a key and verifier built directly
     * here, then through ExtensionEndorser and checkEndorsement with a single sha1 Endorser,
     * logging each outcome; nothing is returned and every error is caught and logged.
     */
    public final static void testEndorsement(final Resources resources, final int endorsementRawResource,final String modulusString, final String exponentString, final byte[] signature) {

        // Modulus and exponent arrive as Base64 and are read as unsigned big-endian numbers
        // (signum 1), so a leading high bit does not make them negative.
        final BigInteger modulus = new BigInteger(1, android.util.Base64.decode(modulusString, android.util.Base64.DEFAULT));
        final BigInteger exponent = new BigInteger(1, android.util.Base64.decode(exponentString, android.util.Base64.DEFAULT));

        InputStream endorsementInput = null;

        try {

            final PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));

            endorsementInput = resources.openRawResource(endorsementRawResource);

            final java.security.Signature sign = java.security.Signature.getInstance("SHA1withRSA");

            sign.initVerify(publicKey);

            final byte[] buffer = new byte[16 * 1024];

            while (endorsementInput.available() != 0) {
                int len = endorsementInput.read(buffer);
                sign.update(buffer, 0, len);
                Log.v(LOGTAG, "Appending to signature: " + new String(buffer, 0, len));
            }

            if (sign.verify(signature)) {
                Log.d(LOGTAG, "Extension endorser verified");
            } else {
                Log.d(LOGTAG, "Extension endorser signature not verified");
            }

        } catch (final Throwable t) {
            Log.e(LOGTAG, "Erroreeeeeeeee", t);
        } finally {
            try {
                endorsementInput.close();
            } catch (final Throwable t) {
            }
        }
        // This second check runs the same code path checkExtensionEndorsement uses, so its log
        // line can be compared with the direct check above.
        Log.d(LOGTAG, "Check 2, using extlib methods");
        try {
            // The constructor repeats the Base64 decoding and key generation from above, so a
            // malformed key fails in both checks.
            final ExtensionEndorser extensionEndorser = new ExtensionEndorser("Test endorser", modulusString, exponentString);

            final LinkedList<Endorser> endorserLinkedList = new LinkedList<Endorser>();
            endorserLinkedList.add(new Endorser("test", "sha1", signature));

            if (checkEndorsement(resources, endorsementRawResource, endorserLinkedList, extensionEndorser, new byte[16 * 1024], true)) {
                Log.d(LOGTAG, "Extension endorser verified");
            } else {
                Log.d(LOGTAG, "Extension endorser signature not verified");
            }
        } catch (final Throwable t) {
            Log.e(LOGTAG, "Erroreeeeeeeee", t);
        }
    }
}
