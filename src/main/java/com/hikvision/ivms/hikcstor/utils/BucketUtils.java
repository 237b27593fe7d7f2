/*
 * Provides the hashing and encoding steps of request signing: HMAC-SHA1 over the string to sign,
 * Base64 of the result, and lowercase hex MD5 of body text or bytes.
 */
package com.hikvision.ivms.hikcstor.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名用的编码与散列方法
 */
public class BucketUtils {
	/**
	 * 散列值名称
	 */
	private final static String MAC_NAME = "HmacSHA1";
	/**
	 * 加密编码
	 */
	private final static String ENCODING = "UTF-8";

	/**
	 * Base64 编码
	 */
	public static byte[] base64Encode(byte[] data) {
		// Produces standard Base64 with padding, returned as ASCII bytes; the tests wrap the
		// result in new String to compare it as text.
		return Base64.getEncoder().encode(data);
	}

	/**
	 * 以 key 为密钥，对 data 的 UTF-8 字节取 HMAC-SHA1
	 */
	public static byte[] HmacSHA1Encrypt(String data, String key) throws Exception {
		Mac mac = Mac.getInstance(MAC_NAME);
		mac.init(new SecretKeySpec(key.getBytes(ENCODING), MAC_NAME));
		return mac.doFinal(data.getBytes(ENCODING));
	}

	/**
	 * 字符串 UTF-8 字节的 MD5，小写十六进制
	 */
	public static String MD5(String data) {
		return MD5(data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 字节的 MD5，小写十六进制
	 */
	public static String MD5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// Applied to a byte, %02x prints the unsigned value in two digits, so -1 gives ff
				// and 10 gives 0a. The result is always 32 characters long.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so wrapping the checked exception in an
			// unchecked one keeps it out of the method signatures.
			throw new IllegalStateException(e);
		}
	}
}
