package com.dortatra.wcl.sync.live;

/**
 * Encryption of the live databases' content: a key pair under an alias, used with a fixed padding.
 */
public interface IDbCrypt {

    void setupCrypto();

    String getAlias();

    String getPadding();

    byte[] encrypt(byte[] decrypted);

    byte[] decrypt(byte[] encrypted);
}
