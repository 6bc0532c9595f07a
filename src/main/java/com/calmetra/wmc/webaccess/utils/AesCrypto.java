package com.calmetra.wmc.webaccess.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to encrypt and decrypt strings using AES.
 */
public class AesCrypto {

    private static String toHex(byte[] buf) {
        if (buf == null) {
            return null;
        }

        int len = buf.length;
        StringBuilder result = new StringBuilder(2 * len);
        for (byte b : buf)
            result.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt(b & 0x0F));
        return result.toString();
    }

    private static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return result;
    }

    private static SecretKeySpec createKey(String key) {
        byte[] bytes = key.getBytes();
        return new SecretKeySpec(bytes, "AES");
    }

    /**
     * Encrypts a plain text with the provided key.
     *
     * @param plainText The plain text message to be encrypted
     * @param key       The key to be used in the encryption
     * @return The cipher text message as hex, or null if the text is shorter than 3 characters or encryption fails
     */
    public static String encrypt(String plainText, String key) {
        if (plainText == null || plainText.length() < 3) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, createKey(key));
            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
            return toHex(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String decrypt(String cipherText, String key) {
        String result = null;

        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, createKey(key));
            byte[] decrypted = cipher.doFinal(fromHex(cipherText));
            result = new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
