package com.obnotra.miniserver.key;

import org.apache.commons.codec.digest.Crypt;

/**
 * One-way salted password hashes. The result carries its salt ($6$salt$hash), so equals can check
 * a plain password against it.
 */
public class JCrypt {

	public static String crypt(String plain) {
		return Crypt.crypt(plain);
	}

	/**
	 * @return true when the plain password hashes to the stored hash; false when either is null.
	 */
	public static boolean equals(String plain, String stored) {
		if (plain == null || stored == null) return false;
		try {
			return Crypt.crypt(plain, stored).equals(stored);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
