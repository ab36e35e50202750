/*
 * Stand-in for an outside class that no registry serves: encrypts and decrypts text with the
 * crypto toolkit's CryptographerImpl, which needs no key and gives Base64 text.
 */
package com.esri.arcgis.discovery.security;

import com.esri.secure.crypto.impl.CryptographerImpl;

import java.nio.charset.StandardCharsets;

public class Cryptographer {
	private final CryptographerImpl crypto = new CryptographerImpl();

	public Cryptographer() {
		crypto.init("cryptographer", "1", null, null, 0, 0);
	}

	public String encrypt(String clearText) {
		return new String(crypto.encrypt(clearText.getBytes(StandardCharsets.UTF_8), null), StandardCharsets.US_ASCII);
	}

	public String decrypt(String encryptedText) {
		return new String(crypto.decrypt(encryptedText.getBytes(StandardCharsets.US_ASCII), null), StandardCharsets.UTF_8);
	}
}
