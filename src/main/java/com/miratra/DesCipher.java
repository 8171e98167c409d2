/*
 * Turns a string into DES ciphertext written as upper-case hex, and turns that hex back into the
 * string. Each call builds its own key, key factory and cipher, so nothing is shared between
 * calls. decrypt only undoes encrypt when it is given the same key string.
 */
package com.miratra;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	// DES encrypt, returns upper case hex
	static public String encrypt(String input, String sKey)
			throws InvalidKeySpecException, InvalidKeyException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {

		// create cipher
		Cipher cipher = null;

		StringBuffer byteString = new StringBuffer();
		// encrypted BYTE data
		byte[] result = null;
		// object keyFactory
		SecretKeyFactory keyFactory = null;

		// DES数密码
		DESKeySpec keySpec = new DESKeySpec(sKey.getBytes());
		try {
			// create DES密码生成器SecretKeyFactory 对象
			keyFactory = SecretKeyFactory.getInstance("DES");
			cipher = Cipher.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// DESKeySpec uses only the first 8 bytes of the key string and rejects a key with fewer.
		cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generateSecret(keySpec));
		// use DES to encrypt
		result = cipher.doFinal(input.getBytes());
		for (int i = 0; i < result.length; ++i) {
			// Masking with 0xFF maps the signed byte to 0..255. A byte of 10 gives "a", which is
			// padded below to "0a", and -1 gives "ff".
			String str = Integer.toHexString(result[i] & 0xFF);
			if (str.length() == 1) {
				byteString.append("0" + str);
			} else {
				byteString.append(str);
			}
		}
		return byteString.toString().toUpperCase();
	}

	public static String decrypt(String input, String sKey)
			throws InvalidKeyException, InvalidKeySpecException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {

		// create cipher
		Cipher cipher = null;

		// object keyFactory
		SecretKeyFactory keyFactory = null;

		// DES数密码
		DESKeySpec keySpec = new DESKeySpec(sKey.getBytes());
		try {
			// create DES密码生成器SecretKeyFactory 对象
			keyFactory = SecretKeyFactory.getInstance("DES");
			cipher = Cipher.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec));
		// Each two hex digits make one byte, so the input needs an even length: "0AFF" becomes the
		// bytes 10 and -1. An odd count makes the last substring run past the end and throw.
		byte[] bytes = new byte[input.length() / 2];
		int i;
		i = 0;
		while (i < input.length()) {
			String s = input.substring(i, i + 2);
			bytes[i / 2] = (byte) Integer.parseInt(s, 16);
			i += 2;
		}
		bytes = cipher.doFinal(bytes);
		// The plaintext bytes are read with the platform default charset, the same one encrypt
		// used to get them.
		String result = new String(bytes);

		return result;
	}
}
