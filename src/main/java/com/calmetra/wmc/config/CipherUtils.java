package com.calmetra.wmc.config;

import com.ixvoza.common_library.messageplus.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtils {

	/**
	 * Decrypts a file content
	 * 
	 * @param is
	 *            the input stream to be decrypted
	 * @return a decrypted InputStream object for the given input stream
	 */
	public static InputStream decryptStream(InputStream is) {
		// The start time is only used for the duration log after decryption.
		long timer = System.currentTimeMillis();

		// file decryption is disabled
		if (false) {
			try {
				// writer over the standard output, closed right away
				OutputStreamWriter writer = new OutputStreamWriter(System.out);
				try {
					writer.close();
				} catch (IOException e) {
				}

				Logger.debug("CipherUtils","Starting to decrypt file...");

				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				byte[] pWriteBuf = new byte[4096];
				int pReadSize;
				// Reads until end of stream (-1), so the whole input is held in memory before
				// decoding.
				while ((pReadSize = is.read(pWriteBuf, 0, pWriteBuf.length)) != -1) {
					bout.write(pWriteBuf, 0, pReadSize);
				}

				// encryption key
				byte[] rawKey = null;

				final SecretKeySpec secretKeySps = new SecretKeySpec(rawKey, "AES");

				// get the cipher algorithm for AES
				final Cipher cipher = Cipher.getInstance("AES");
				// specify the decryption mode
				cipher.init(Cipher.DECRYPT_MODE, secretKeySps);

				// decode the base64 string
				byte[] encrypted = Base642.decode(bout.toByteArray());
				// decrypt the string
				byte[] decrypted = cipher.doFinal(encrypted);

				Logger.debug("CipherUtils","Decrypt finished. Took: " + (System.currentTimeMillis() - timer) + "ms");

				// The caller gets a new in-memory stream; the input stream is left open.
				return new ByteArrayInputStream(decrypted);

			} catch (Exception exc) {
				// On any failure the original stream is returned below.
				exc.printStackTrace();
				Logger.debug("CipherUtils","Decrypt finished");
			}
		}
		// Returned as is, so closing it stays with the caller.
		return is;
	}
}
