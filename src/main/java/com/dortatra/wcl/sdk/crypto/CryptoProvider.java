/*
 * Manages per-alias keys: an RSA key pair in the Android Keystore and a random AES key kept in app
 * preferences under the same alias. The AES key is stored only after being encrypted with the RSA
 * public key. generateRSAandAESKeys or regenerateRSAandAESKeys creates the keys, and
 * xcryptPrivateAES later unwraps the AES key with the RSA private key and applies it to caller
 * data. Every method shares one static KeyStore, which initKeyStore loads lazily. The RSA pair
 * must exist before generateRandomAES runs, because wrapping needs its certificate.
 */
package com.dortatra.wcl.sdk.crypto;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.util.COMLibPreferences;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Key management and encryption backed by the Android Keystore.
 */
public class CryptoProvider {
	/**
	 * The constant used to log messages
	 */
	static private final String TAG = "COMLib." + CryptoProvider.class.getSimpleName();

	/**
	 * Provider name used both to open the keystore and to generate key pairs inside it, so
	 * generated pairs appear under their alias.
	 */
	private static final String AKS = "AndroidKeyStore";
	
	
	/**
	 * AndroidKeyStore structure
	 */
	private static KeyStore keyStore = null;

	/**
	 * Opens and loads the keystore once, and load(null, null) must run before any lookup. On
	 * failure the error is logged and keyStore stays null, so the next call tries again.
	 */
	private synchronized static void initKeyStore() {
		if (keyStore == null) {
			try {
				keyStore = KeyStore.getInstance(AKS);
				keyStore.load(null, null);
			} catch (Exception e) {
				ReportManagerAPI.error(TAG, "initKeyStore", e);
			}
		}
	}
	
	/**
	 * Fills in only what is missing for the alias. An entry without a certificate cannot supply a
	 * public key, so the pair is regenerated. Any stored AES key is then dropped, because it was
	 * wrapped with the old pair and the new private key cannot unwrap it. Finally an AES key is
	 * created if none is stored.
	 */
	public static void generateRSAandAESKeys(String alias, String padding) throws Exception {
		if(!exists(alias)) {
			generate(alias, "RSA", 2048);
		}
		else {
			if(!existsCacert(alias)) {
				ReportManagerAPI.warn(TAG, "generateRSAandAESKeys | cacert not found for alias, generate new");
				generate(alias, "RSA", 2048);
				if(existsAES(alias)) {
					deleteAES(alias);
				}
			}
		}
		if(!existsAES(alias)) {
			generateRandomAES(alias, padding);
		}
	}

	/**
	 * Always replaces both keys, so data encrypted with the previous AES key can no longer be
	 * decrypted through xcryptPrivateAES.
	 */
	public static void regenerateRSAandAESKeys(String alias, String padding) throws Exception {
		initKeyStore();
		generate(alias, "RSA", 2048);
		if(existsAES(alias)) {
			deleteAES(alias);
		}
		generateRandomAES(alias, padding);
	}
	
	public static boolean exists(String alias) {
		initKeyStore();
		boolean ret = false;
		try {
			ret = keyStore.containsAlias(alias);
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "exists", e);
		}
		return ret;
	}
	
	/**
	 * True only when the alias has a certificate; KeyStore.getCertificate returns null for a
	 * missing alias.
	 */
	public synchronized static boolean existsCacert(String alias) {
		boolean ret = false;
		initKeyStore();
		try {
			if(keyStore.getCertificate(alias) != null)
				ret = true;
		}
		catch(Exception e) {
			ReportManagerAPI.error(TAG, "existsCacert", e);
		}
		return ret;
	}

	/**
	 * Creates a key pair of the given algorithm under the alias and returns false, after logging,
	 * if generation fails. From API 23 the spec allows encrypt, decrypt, sign and verify with many
	 * digests and paddings. Randomized encryption is switched off there, so unpadded and PKCS#1
	 * encryption are accepted. Older versions get a self-signed certificate with subject CN=alias
	 * and serial 1, valid from now for one year.
	 */
	@TargetApi(23)
	public static boolean generate(String alias, String encryptionType, int keySize) {
		boolean ret = true;
		initKeyStore();
		AlgorithmParameterSpec spec = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
					| KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY;
			spec = new KeyGenParameterSpec.Builder(alias, purposes)
					.setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_MD5, KeyProperties.DIGEST_SHA1,
							KeyProperties.DIGEST_SHA224, KeyProperties.DIGEST_SHA256,
							KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE,
							KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
							KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
					.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
					.setRandomizedEncryptionRequired(false)
					.setKeySize(keySize)
					.build();
		} else {
			// Build Keystore spec
			Calendar end = Calendar.getInstance();
			end.add(Calendar.YEAR, 1);
			spec = new KeyPairGeneratorSpec.Builder(COMLibApp.getContext())
					.setAlias(alias)
					.setSubject(new X500Principal("CN=" + alias))
					.setSerialNumber(BigInteger.ONE)
					.setStartDate(Calendar.getInstance().getTime())
					.setEndDate(end.getTime())
					.setKeySize(keySize)
					.build();
		}
		// Create key
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(encryptionType, AKS);
			kpg.initialize(spec);
			kpg.generateKeyPair();
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "generate | failed to generate key pair", e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Generates an AES key at the largest of 256, 192 or 128 bits that the generator accepts. The
	 * key is wrapped with the alias's RSA public key using the given transformation and stored
	 * Base64-encoded without line wraps in preferences under the alias. The raw key is also
	 * returned.
	 */
	public static byte[] generateRandomAES(String alias, String padding) throws Exception {
		SecureRandom rng = new SecureRandom();
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
		
		try {
			generator.init(256, rng);
		}
		catch(Exception e) {
			try {
				generator.init(192, rng);
			}
			catch (Exception e1) {
				generator.init(128, rng);
			}
		}
		
		byte[] aes = generator.generateKey().getEncoded();
		// An empty encoding is neither wrapped nor stored, so existsAES stays false for the alias.
		if (aes.length > 0) {
			byte[] aesCrypt = xcryptPrivate(alias, aes, padding, true);
			String aesCrypt64 = new String(Base64.encode(aesCrypt, Base64.NO_WRAP));
			COMLibPreferences.putString(COMLibApp.getContext(), alias, aesCrypt64);
		}
		
		return aes;
	}

	public static void deleteAES(String alias) {
		COMLibPreferences.remove(COMLibApp.getContext(), alias);
	}

	/**
	 * @brief   Checks is the AES key exists, encrypted, in the shared preferences
	 * @param	alias The alias associated with the store entry.
	 * @return  boolean result. Returns false by default.
	 */
	public static boolean existsAES(String alias) {
		String aesCrypt64 = COMLibPreferences.getString(COMLibApp.getContext(), alias, null);
		// Null and empty stored strings both count as absent.
		return !TextUtils.isEmpty(aesCrypt64);
	}
	
	/**
	 * Returns the encoded public key from the alias's certificate. When the alias has no
	 * certificate, the resulting exception is caught and logged and null is returned.
	 */
	public static byte[] getPublicKey(String alias) {
		initKeyStore();
		byte[] ret = null;
		try {
			ret = keyStore.getCertificate(alias).getPublicKey().getEncoded();
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "getPublicKey", e);
		}
		return ret;
	}
	
	/**
	 * Sign a byte-array with a key contained in the Android Keystore
	 * @param alias The alias associated with the store entry
	 * @param in The data to be signed
	 * @param signatureType Signature algorithm, e.g. "SHA1withRSA"
	 * @return the signature, or null on failure
	 */
	private static byte[] sign(String alias, byte[] in, String signatureType) {
		initKeyStore();
		byte[] ret = null;
		try {
			Signature s = Signature.getInstance(signatureType);
			// Android Keystore keys take no password, so null is passed.
			s.initSign((PrivateKey) keyStore.getKey(alias, null));
			s.update(in);
			ret = s.sign();
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Imports a key pair by storing the first X.509 certificate in cert and a PKCS#8 RSA private
	 * key under the alias. Returns true only if the alias exists afterwards; any parse or store
	 * failure gives false.
	 */
	private static boolean storeKeyPair(String alias, byte[] cert, byte[] privkey) {
		boolean ret = false;
		initKeyStore();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate c = cf.generateCertificates(new ByteArrayInputStream(cert)).iterator().next();

			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey prk = kf.generatePrivate(new PKCS8EncodedKeySpec(privkey));
			keyStore.setKeyEntry(alias, prk, null, new Certificate[]{c});
			ret = exists(alias);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * paddingType is a full Cipher transformation string. Encryption uses the public key from the
	 * alias's certificate and decryption uses the private key, so only the same key pair can
	 * restore the data. Before API 23 the AndroidOpenSSL provider is requested explicitly.
	 */
	public static byte[] xcryptPrivate(String alias, byte[] data, String paddingType, boolean encrypt) throws Exception {
		initKeyStore();
		Cipher cipherer;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			cipherer = Cipher.getInstance(paddingType, "AndroidOpenSSL");
		} else {
			cipherer = Cipher.getInstance(paddingType);
		}
		if(encrypt) {
			Key key = keyStore.getCertificate(alias).getPublicKey();
			cipherer.init(Cipher.ENCRYPT_MODE, key);
		} else {
			Key key = keyStore.getKey(alias, null);
			cipherer.init(Cipher.DECRYPT_MODE, key);
		}
		return cipherer.doFinal(data);
	}
	
	public static byte[] xcryptPrivateAES(String alias, byte[] data, String paddingType, boolean encrypt) throws Exception {
		// Null or empty input is returned unchanged without touching any key.
		if (data==null || data.length==0) return data;
		initKeyStore();

		// The stored AES key is unwrapped with the RSA private key on every call. paddingType has
		// to be the transformation used when the key was wrapped; otherwise decryption fails and
		// the exception propagates.
		String aesCrypt64 = COMLibPreferences.getString(COMLibApp.getContext(), alias, null);
		byte[] aesCrypt = Base64.decode(aesCrypt64, Base64.NO_WRAP);
		byte[] aes = xcryptPrivate(alias, aesCrypt, paddingType, false);

		Cipher c = Cipher.getInstance("AES");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"));
		data = c.doFinal(data);
		
		return data;
	}
}
