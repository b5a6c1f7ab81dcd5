/*
 * Encrypts UTF-8 text with the key's algorithm in ECB mode with PKCS5 padding, and encodes the
 * result as uppercase hex. Decryption reverses the hex step first and then the cipher. Keys come
 * from createSecretKey, so both directions must use the same algorithm name. Any cipher failure is
 * rethrown as IllegalArgumentException.
 */
package com.zalvavex.powerplate.unit;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptManager 的 DES 加解密（DES/ECB/PKCS5Padding，UTF-8 文本，结果为大写十六进制）。
 * 密钥由固定的 8 字节生成，所以任何实例（以及服务器）都能解开别的实例加密的串。
 */
public class CryptHelper {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * DES needs an 8-byte key, and these 8 ASCII bytes supply it.
	 */
	private static final byte[] KEY = "PwrPlate".getBytes(Charset.forName("US-ASCII"));

	public SecretKey createSecretKey(String algorithm) {
		return new SecretKeySpec(KEY, algorithm);
	}

	public String encryptToDES(SecretKey key, String info) {
		byte[] bytes = run(Cipher.ENCRYPT_MODE, key, info.getBytes(UTF_8));
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking to 0..255 keeps every byte at exactly two hex digits, for example -1 becomes
			// "FF".
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	public String decryptByDES(SecretKey key, String sInfo) {
		// Odd lengths are rejected here. Non-hex pairs make parseInt throw NumberFormatException,
		// which is also an IllegalArgumentException.
		if (sInfo.length() % 2 != 0) {
			throw new IllegalArgumentException("not a hex string: " + sInfo);
		}
		byte[] bytes = new byte[sInfo.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(sInfo.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(run(Cipher.DECRYPT_MODE, key, bytes), UTF_8);
	}

	private static byte[] run(int mode, SecretKey key, byte[] input) {
		try {
			// The transformation is built from the key, for example "DES/ECB/PKCS5Padding". A new
			// Cipher on each call means calls share no cipher state.
			Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			// A wrong key or altered ciphertext, which shows up as bad padding on decrypt, ends up
			// here.
			throw new IllegalArgumentException("DES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed", e);
		}
	}
}
