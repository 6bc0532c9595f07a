package com.dortatra.wcl;

/**
 * Static native bindings. Calling either method before the library that provides them is loaded
 * throws UnsatisfiedLinkError.
 */
public class AESCrypt
{

    /**
     * Duplicates a file, encrypting its contents.
     *
     * @param sourceFilePath
     *            - the path of the file to be encrypted.
     * @param destinationFilePath
     *            - the path indicating where to create the encrypted replica
     * @param passwords
     *            - passwords to be used as the key material for encryption
     * @return - a boolean indicating if encryption was successful
     */
    public native static boolean encryptFile(String sourceFilePath, String destinationFilePath, String passwords);

    /**
     * Obtains the contents of a file, after decrypting them.
     *
     * @param filePath
     *            - the path of the encrypted file
     * @param passwords
     *            - passwords to be used as the key material for decryption
     * @return - the decrypted contents of the file.
     */
    public native static byte[] decryptFileToArray(String filePath, String passwords);
}
