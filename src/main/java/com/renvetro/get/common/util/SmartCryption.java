package com.renvetro.get.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the passwords stored in the config and transport files, kept there as the Base64 of
 * their UTF-8 text.
 */
public final class SmartCryption {

	private SmartCryption() {
	}

	/**
	 * @return the plain text of a stored password, or null for null
	 */
	public static String decryptText(String text) {
		// A null password gives null, not an exception.
		if (text == null) {
			return null;
		}
		// Surrounding whitespace from the file is trimmed first. Text that is not valid Base64
		// throws IllegalArgumentException.
		return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
	}
}
