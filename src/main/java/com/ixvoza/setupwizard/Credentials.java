package com.ixvoza.setupwizard;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.kryptonite.Kryptonite;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Credentials parameter object for auto-login.
 */
public class Credentials implements Parcelable {
	private String msisdn;
	private String token;
	private String email;
	private String pin;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(msisdn);
		dest.writeString(token);
		dest.writeString(email);
		dest.writeString(pin);
	}

	/**
	 * Creates an instance of credentials object.
	 *
	 * @param in {@code Parcel} from which the credentials will be acquired.
	 */
	private Credentials(Parcel in) {
		this.msisdn = decrypt(in.readString());
		this.token = decrypt(in.readString());
		this.email = decrypt(in.readString());
		this.pin = decrypt(in.readString());
	}

	/**
	 * @return Phone number.
	 */
	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * @return Token for registration.
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @return Email used for login.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return Pin for registration.
	 */
	public String getPin() {
		return pin;
	}

	/**
	 * Decrypt an encrypted parameter.
	 *
	 * @param encryptedData Encrypted parameter value.
	 *
	 * @return Decrypted value of the parameter.
	 */
	private String decrypt(String encryptedData) {
		String param = null;
		try {
			// Kryptonite
			Kryptonite kryptonite = new Kryptonite();
			String strKey = kryptonite.getValue(2);
			byte[] dKey = decodeHex(strKey);

			SecretKeySpec key = new SecretKeySpec(dKey, "AES");

			// Cipher
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);

			// Decode
			byte[] dEncrypted = decodeHex(encryptedData);

			param = new String(cipher.doFinal(dEncrypted));
		} catch (Exception e) {
			Logger.debug("Credentials", "Failed to decrypt");
			Logger.debug("Credentials", e.toString());
		}

		return param;
	}

	/**
	 * Converts a String to byte array.
	 *
	 * @param s String for conversion.
	 *
	 * @return Array of bytes.
	 */
	private static byte[] decodeHex(String s) {
		s = s.toLowerCase();
		byte[] b = new byte[(s.length() + 1) / 2];
		String conv = "0123456789abcdef";

		int nibHi = -1;
		int idx = 0;
		for (int i = 0; i < s.length(); i++) {
			int nib = conv.indexOf(s.charAt(i));
			if (nib >= 0) {
				if (nibHi < 0) {
					nibHi = nib;
				} else {
					b[idx++] = (byte) ((nibHi << 4) + nib);
					nibHi = -1;
				}
			}
		}
		if (nibHi >= 0)
			b[idx++] = (byte) (nibHi << 4);

		if (idx < b.length) {
			byte[] newB = new byte[idx];
			System.arraycopy(b, 0, newB, 0, idx);
			b = newB;
		}
		return b;
	}

	/**
	 * Parcelable creator. Used for creation of {@code Credentials} from {@code Parcel}.
	 */
	public static final Parcelable.Creator<Credentials> CREATOR = new Parcelable.Creator<Credentials>() {
		public Credentials createFromParcel(Parcel in) {
			return new Credentials(in);
		}

		public Credentials[] newArray(int size) {
			return new Credentials[size];
		}
	};
}
