/*
 * Holds one endorser's RSA public key, built from a Base64 modulus and exponent. createFromXml
 * reads those two values from an RSAKeyValue element, either from a stream or from an existing
 * XmlPullParser, and passes them to the constructor, which decodes them and generates the
 * PublicKey that ExtensionEndorsement verifies signatures with.
 */
package com.garvivan.extension.library.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.garvivan.extension.library.parser.ExtensionInformations;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExtensionEndorser {

    public String name;

    public String modulus;

    public String exponent;

    /**
     * Generated once in the constructor; changing the modulus or exponent fields afterwards does
     * not change this key.
     */
    public final PublicKey publicKey;

    /**
     * Both strings are Base64 decoded and read as unsigned numbers; values that do not form a
     * valid RSA public key make generatePublic throw InvalidKeySpecException.
     */
    public ExtensionEndorser(final String name,final String modulus,final String exponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.name = name;
        this.modulus = modulus;
        this.exponent = exponent;

        final BigInteger mod = new BigInteger(1, Base64.decode(modulus, Base64.DEFAULT));
        final BigInteger exp = new BigInteger(1, Base64.decode(exponent, Base64.DEFAULT));
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(mod, exp));
    }

    public static ExtensionEndorser createFromXml(final String name,final InputStream xmlInputStream) throws XmlPullParserException, IOException,
            InvalidKeySpecException, NoSuchAlgorithmException {

        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

        final XmlPullParser parser = factory.newPullParser();

        // The reader uses the platform default charset, and the stream is not closed here, so the
        // caller still owns it.
        parser.setInput(new InputStreamReader(xmlInputStream));

        return createFromXml(name, parser);
    }

    /**
     * Scans to END_DOCUMENT, picking up Modulus and Exponent only inside an RSAKeyValue start tag,
     * in an inner loop that runs until the next END_TAG event; if the values appear more than
     * once, the last one read wins.
     */
    public static ExtensionEndorser createFromXml(final String name, final XmlPullParser parser) throws XmlPullParserException, IOException, InvalidKeySpecException,
            NoSuchAlgorithmException {

        String modulus = null;
        String exponent = null;

        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            switch (parser.getEventType()) {

            case XmlPullParser.START_TAG:

                if ("RSAKeyValue".equals(parser.getName())) {

                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if ("Modulus".equals(parser.getName())) {
                                modulus = ExtensionInformations.getText(parser, null);
                            } else if ("Exponent".equals(parser.getName())) {
                                exponent = ExtensionInformations.getText(parser, null);
                            }
                        }
                    }
                }
                break;
            }
        }

        // A missing or empty value, for example XML with no Exponent element, fails here before
        // any Base64 decoding or key generation.
        if (TextUtils.isEmpty(modulus) || TextUtils.isEmpty(exponent)) {
            throw new IllegalArgumentException("Invalid certificate XML");
        }

        return new ExtensionEndorser(name, modulus, exponent);
    }
}
