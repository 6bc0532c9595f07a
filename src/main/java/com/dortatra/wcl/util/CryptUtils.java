package com.dortatra.wcl.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for perform common cryptographic operations.
 *
 */
public class CryptUtils
{
    private final static int BASE_16 = 16;
    /**
     * The minimum length of the hash.
     */
    private static final int MIN_LENGTH = 32;

    /**
     * Get the data signature hash using the SHA1 algorithm.
     *
     * @param signature The data signature.
     * @return The signature hash.
     */
    public static String getSHA1(byte[] signature)
    {
        String result = null;
        try
        {
            final MessageDigest digester = MessageDigest.getInstance("SHA1");
            digester.update(signature);
            StringBuilder builder = new StringBuilder(64);
            // Signum 1 reads the digest as unsigned, and toString drops leading zero digits.
            builder.append(new BigInteger(1, digester.digest()).toString(BASE_16));
            // Left-pads with zeros, but only up to MIN_LENGTH characters.
            while (builder.length() < MIN_LENGTH)
            {
                builder.insert(0, '0');
            }
            result = builder.toString().toUpperCase();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Android and standard java platforms support this hash (so ignore exception).
        }
        // Uppercase hex, or null if the SHA1 digest cannot be created.
        return result;
    }
}
