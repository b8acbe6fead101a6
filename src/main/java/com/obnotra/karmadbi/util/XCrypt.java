/*
 * Encrypts text with AES-GCM under a 128-bit key derived from the salt, and decrypts it back.
 * Encrypt and decrypt must be given the same salt.
 */
package com.obnotra.karmadbi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of connection secrets, keyed by a salt. The result is URL-safe Base64
 * text without padding, so it can be stored in XML files and cookies.
 */
public class XCrypt {

	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LEN = 12;

	private static SecretKeySpec key(String salt) throws Exception {
		// The salt is prefixed with "XCrypt:", hashed with SHA-256, and the first 16 bytes are
		// kept for the key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(("XCrypt:" + salt).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static String encrypt(String text, String salt) throws Exception {
		byte[] iv = new byte[IV_LEN];
		// A fresh random IV per call means the same text and salt give a different output each
		// time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(128, iv));
		byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// The layout is the 12-byte IV followed by the ciphertext and its 16-byte tag. For
		// example, 5 bytes of text become 33 bytes, which encode to 44 characters.
		byte[] out = Arrays.copyOf(iv, IV_LEN + enc.length);
		System.arraycopy(enc, 0, out, IV_LEN, enc.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}

	public static String decrypt(String text, String salt) throws Exception {
		byte[] in = Base64.getUrlDecoder().decode(text);
		Cipher cipher = Cipher.getInstance(CIPHER);
		// A wrong salt or altered text fails GCM tag verification and throws, rather than
		// returning altered text.
		cipher.init(Cipher.DECRYPT_MODE, key(salt), new GCMParameterSpec(128, in, 0, IV_LEN));
		return new String(cipher.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
	}
}
