/*
 * Hashes a password with SHA-256 over its UTF-8 bytes and returns 64 lowercase hex characters.
 */
package com.dalratec.app.common;

import java.security.MessageDigest;

/**
 * 密码加密：发送前把密码换成 SHA-256 摘要（小写十六进制）
 */
public class CipherUtil {

	public static String generatePassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// "& 0xff" maps negative bytes to 0–255 and %02x pads to two digits: -1 gives
				// "ff", 10 gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// SHA-256 and UTF-8 are standard on the platform, so a failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
