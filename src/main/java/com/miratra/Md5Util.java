/*
 * Computes the MD5 digest of a file's contents as a hex string, reading the file in 1024-byte
 * blocks. Returns null when the file is missing or a read fails.
 */
package com.miratra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	//get md5 digest string of a file, or null if it can't be read
	public static String computeMd5(File file) {
		int len = 0;
		byte[] buffer = new byte[1024];
		MessageDigest mdInst = null;
		try {
			mdInst = MessageDigest.getInstance("MD5");
			try (FileInputStream fis = new FileInputStream(file)) {
				while ((len = fis.read(buffer, 0, 1024)) != -1) {
					mdInst.update(buffer, 0, len);
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// An empty file still yields the digest of zero bytes.
		byte[] md5 = mdInst.digest();
		return HexUtils.toHex(md5);
	}
}
