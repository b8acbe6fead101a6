/*
 * Tests one-way password hashing through JCrypt and reversible encryption of connection secrets
 * through KarmaDBiTool.
 */
package com.obnotra.karmadbi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnotra.karmadbi.KarmaDBiTool;
import com.obnotra.miniserver.key.JCrypt;
import org.junit.jupiter.api.Test;

class CryptTest {

	@Test
	void passwordChecksAgainstItsOwnHashOnly() {
		String stored = JCrypt.crypt("s3cret&<pw>");
		// The stored hash must hold none of the quote, angle-bracket or ampersand characters, even
		// though the password does.
		assertFalse(stored.matches(".*[\"<>&].*"), stored);
		assertTrue(JCrypt.equals("s3cret&<pw>", stored));
		assertFalse(JCrypt.equals("s3cret", stored));
		assertFalse(JCrypt.equals(null, stored));
		assertFalse(JCrypt.equals("s3cret&<pw>", null));
		// Hashing the same password twice must give different strings, so checks go through
		// JCrypt.equals rather than string comparison.
		assertNotEquals(stored, JCrypt.crypt("s3cret&<pw>"));
	}

	@Test
	void connectionSecretRoundTripsAsUrlAndXmlSafeText() {
		String enc = KarmaDBiTool.encrypt("pa ss&<wörd>");
		assertTrue(enc.matches("_PENC_[A-Za-z0-9_-]+"), enc);
		assertEquals("pa ss&<wörd>", KarmaDBiTool.decrypt(enc));
		assertEquals("plain", KarmaDBiTool.decrypt("plain"));
	}
}
