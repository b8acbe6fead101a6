/*
 * Checks that ObjectConverter parses good text and reports bad text or objects as
 * ObjectConversionException, and that an empty string becomes a blank character.
 */
package com.obnotra.karmadbi.format.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ObjectConverterTest {

	@Test
	void badValuesAreReportedAsConversionErrors() throws Exception {
		assertEquals(42, ObjectConverter.getInt("42"));
		ObjectConversionException e = assertThrows(ObjectConversionException.class, () -> ObjectConverter.getInt("4x2"));
		// getClass is compared exactly, so the cause must be a NumberFormatException itself.
		assertEquals(NumberFormatException.class, e.getCause().getClass());
		assertThrows(ObjectConversionException.class, () -> ObjectConverter.getLong(new Object()));
		assertEquals(' ', ObjectConverter.getChar(""));
	}
}
