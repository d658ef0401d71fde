/*
 * Turns a password into the lowercase hex SHA-256 digest of its UTF-8 bytes, which is always 64
 * characters long.
 */
package com.albedex.apps.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码加密：发送前对密码做SHA-256摘要，结果为64位小写十六进制
 */
public class CipherUtil {

	public static String generatePassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes a negative byte such as -1 print as ff rather than a
				// sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are rethrown unchecked, because Java platforms are required
			// to support SHA-256 and UTF-8.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
