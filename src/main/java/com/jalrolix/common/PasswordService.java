package com.jalrolix.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Turns a password into the one-way digest that a client sends at login and that
 * <code>ClientInfor</code> holds on the server.
 */
public class PasswordService {

	private static final PasswordService instance = new PasswordService();

	private PasswordService() {
	}

	public static PasswordService getInstance() {
		return instance;
	}

	/**
	 * @param plaintext the password
	 * @return the SHA-256 digest of the password, Base64 encoded
	 */
	public String encrypt(String plaintext) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Same input always gives the same digest, so a stored digest can be compared with a
			// freshly computed one. UTF-8 keeps the result independent of the platform charset. A
			// null plaintext throws NullPointerException.
			return Base64.getEncoder().encodeToString(md.digest(plaintext.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide SHA-256, so this is not expected to happen in
			// practice.
			throw new IllegalStateException(ex);
		}
	}
}
