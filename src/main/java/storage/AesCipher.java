/*
 * Encrypts strings with AES into Base64 text without line breaks, and decrypts such text back. The
 * key comes from the constructor or from setKey, and both methods share it. A failure in any
 * method prints its stack trace, and encrypt and decrypt then return an empty string.
 */
package storage;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private SecretKeySpec key;

	public AesCipher() {
		setKey("YOUR_AES_KEY");
	}

	// The AES key is the first 16 bytes of the SHA-1 digest of the passphrase.
	public void setKey(String myKey) {
		try {
			byte[] tmpKey = myKey.getBytes("UTF-8");

			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			tmpKey = sha.digest(tmpKey);
			tmpKey = Arrays.copyOf(tmpKey, 16);
			key = new SecretKeySpec(tmpKey, "AES");
		} catch (Exception e) {
			// On failure, key keeps whatever value it held before.
			e.printStackTrace();
		}
	}

	public String encrypt(String strToEncrypt) {
		// An empty or null input returns "" without using the cipher, so "" can mean either empty
		// input or failure.
		if (TextUtils.isEmpty(strToEncrypt)) return "";
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			// PKCS5 padding rounds up to whole 16-byte blocks, so 5 input bytes become 16, which
			// encode as 24 Base64 characters.
			return Base64.encodeToString(
				cipher.doFinal(strToEncrypt.getBytes("UTF-8")),
				Base64.NO_WRAP);
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public String decrypt(String strToDecrypt) {
		if (TextUtils.isEmpty(strToDecrypt)) return "";
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, key);

			return new String(
				cipher.doFinal(Base64.decode(strToDecrypt, Base64.NO_WRAP)));
		}
		catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
