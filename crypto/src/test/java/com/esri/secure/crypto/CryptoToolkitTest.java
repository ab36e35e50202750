/*
 * Exercises the crypto toolkit end to end through its default singleton. The symmetric,
 * asymmetric, hash and signature cryptos are looked up by crypto key and version "1", and the
 * tests check their payload formats, how malformed payloads and empty input are refused, the
 * Base64 helpers, and how a failed load affects the singleton. Payloads are text whose
 * '|'-separated fields begin with crypto key and version, and several tests edit that text to
 * build bad input.
 */
package com.esri.secure.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptoToolkitTest {
	private static final byte[] TEXT = "The quick brown fox".getBytes(StandardCharsets.UTF_8);
	/**
	 * The default instance must already hold the gcm, aes, cryptographer, rsa, sha256, pbkdf2 and
	 * signature cryptos at version 1.
	 */
	private final CryptoToolkit toolkit = CryptoToolkit.getInstance();

	@Test
	public void symmetricCryptosRoundTrip() throws Exception {
		for (String cryptoKey : new String[] { "gcm", "aes", "cryptographer" }) {
			SymmetricCrypto crypto = toolkit.getSymmetricCrypto(cryptoKey, "1");
			byte[] key = crypto.generateSecretKeyBytes();
			byte[] encrypted = crypto.encrypt(TEXT, key);
			// Checks only that the payload is not the plaintext itself; the round trip below is
			// the real check.
			assertNotEquals(new String(TEXT), new String(encrypted));
			assertArrayEquals(cryptoKey, TEXT, crypto.decrypt(encrypted, key));
		}
	}

	@Test
	public void aesTakesAFreshIvAndTheWholeKeyAndReadsFixedIvMessages() throws Exception {
		SymmetricCrypto crypto = toolkit.getSymmetricCrypto("aes", "1");
		// A fixed key of bytes 0 to 15 gives a repeatable 16-byte key for the fixed payload below.
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) i;
		}
		// Two encryptions of the same text under the same key differ, which shows a fresh IV on
		// each call.
		assertNotEquals(new String(crypto.encrypt(TEXT, key)), new String(crypto.encrypt(TEXT, key)));
		// Decrypting a fixed payload checks that messages of a known form stay readable with the
		// same key.
		assertArrayEquals(TEXT, crypto.decrypt("igwkLn9upJTNLBVtUFofw1aE27ciaYNCWnF_Z7wDk68.".getBytes(), key));
		// A 3-byte key is refused with SecurityException rather than padded out.
		assertThrows(SecurityException.class, () -> crypto.encrypt(TEXT, new byte[] { 1, 2, 3 }));
		// The 32-byte key shares its first 16 bytes with the short key, so a wrong result from the
		// short key shows that the whole key is used, not just a prefix.
		byte[] byLongKey = crypto.encrypt(TEXT, Arrays.copyOf(key, 32));
		assertArrayEquals(TEXT, crypto.decrypt(byLongKey, Arrays.copyOf(key, 32)));
		// Both a SecurityException and wrong bytes pass, since which one happens depends on the
		// padding that comes out.
		try {
			assertFalse(Arrays.equals(TEXT, crypto.decrypt(byLongKey, key)));
		} catch (SecurityException refused) {
			// a wrong key mostly fails on the padding
		}
	}

	@Test
	public void gcmRefusesPayloadOfAnotherCryptoKeyOrVersion() throws Exception {
		SymmetricCrypto crypto = toolkit.getSymmetricCrypto("gcm", "1");
		byte[] key = crypto.generateSecretKeyBytes();
		String encrypted = new String(crypto.encrypt(TEXT, key));
		// Three forgeries of the payload text: the leading crypto key swapped, the version field
		// changed from 1 to 2, and the last '|' field cut off; each must throw rather than
		// decrypt.
		for (String forged : new String[] { encrypted.replaceFirst("^gcm", "other"), encrypted.replaceFirst("\\|1\\|", "|2|"),
				encrypted.substring(0, encrypted.lastIndexOf('|')) }) {
			assertThrows(InvalidEncryptionException.class, () -> crypto.decrypt(forged.getBytes(), key));
		}
		// Empty plaintext is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> crypto.encrypt(new byte[0], key));
	}

	@Test
	public void asymmetricEncryptsWithPublicAndDecryptsWithPrivateKey() throws Exception {
		AsymmetricCrypto crypto = toolkit.getAsymmetricCrypto("rsa", "1");
		AsymmetricCrypto.CryptoKeyPair pair = crypto.generateKeyPair();
		byte[] publicKey = pair.getPublicKeyBytes();
		byte[] encrypted = crypto.encrypt(TEXT, publicKey);
		// The payload is text that starts with crypto key and version, here "rsa|1|".
		assertTrue(new String(encrypted).startsWith("rsa|1|"));
		assertArrayEquals(TEXT, crypto.decrypt(encrypted, pair.getPrivateKeyBytes()));
		assertArrayEquals(TEXT, crypto.decrypt(crypto.encrypt(TEXT, publicKey), pair.getPrivateKeyBytes()));
	}

	@Test
	public void hashesVerifyThroughTheToolkitAndReadBack() throws Exception {
		for (String cryptoKey : new String[] { "sha256", "pbkdf2" }) {
			HashCrypto crypto = toolkit.getHashCrypto(cryptoKey, "1");
			byte[] hashed = crypto.hash(TEXT);
			// The toolkit receives only the data and the payload, so the payload alone must lead
			// it to the right crypto.
			assertTrue(cryptoKey, toolkit.verifyHash(TEXT, hashed));
			assertFalse(cryptoKey, toolkit.verifyHash("wrong password".getBytes(), hashed));
			// Both cryptos are configured to produce 32-byte hash values.
			assertEquals(32, crypto.getHashedValue(hashed).length);
			// The Base64 form must decode, through the toolkit helper, to the same raw hash value.
			assertArrayEquals(crypto.getHashedValue(hashed), CryptoToolkit.fromBase64(new String(crypto.getHashedBase64Value(hashed))));
		}
		PasswordHashCrypto pbkdf2 = (PasswordHashCrypto) toolkit.getHashCrypto("pbkdf2", "1");
		byte[] hashed = pbkdf2.hash(TEXT);
		// The pbkdf2 salt is 16 bytes.
		assertEquals(16, pbkdf2.getSaltedValue(hashed).length);
		// The two-argument hash takes the salt first; an explicit salt with other data must not
		// verify against TEXT.
		assertFalse(pbkdf2.verify(TEXT, pbkdf2.hash(new byte[] { 9, 9, 9, 9, 9, 9, 9, 9 }, "other".getBytes())));
		// Rehashing TEXT with the salt taken from an earlier payload verifies, so the salt and the
		// configuration fix the result.
		assertTrue(pbkdf2.verify(TEXT, pbkdf2.hash(pbkdf2.getSaltedValue(hashed), TEXT)));
	}

	@Test
	public void malformedHashPayloadsAreRefused() throws Exception {
		for (String cryptoKey : new String[] { "sha256", "pbkdf2" }) {
			HashCrypto crypto = toolkit.getHashCrypto(cryptoKey, "1");
			// A payload that has only crypto key and version, with no value fields, is malformed.
			assertThrows(InvalidHashException.class, () -> crypto.verify(TEXT, (cryptoKey + "|1").getBytes()));
			// A payload that names another crypto key is refused.
			assertThrows(InvalidHashException.class, () -> crypto.getHashedValue("other|1|a|b".getBytes()));
			assertThrows(IllegalArgumentException.class, () -> crypto.hash(new byte[0]));
		}
		HashCrypto pbkdf2 = toolkit.getHashCrypto("pbkdf2", "1");
		// The right key and version followed by value fields that are not a valid pbkdf2 payload
		// are refused.
		assertThrows(InvalidHashException.class, () -> pbkdf2.verify(TEXT, "pbkdf2|1|AAAA|AAAA".getBytes()));
		// Empty data is refused even when the payload is valid.
		assertThrows(IllegalArgumentException.class, () -> toolkit.verifyHash(new byte[0], pbkdf2.hash(TEXT)));
	}

	@Test
	public void signatureVerifiesOnlyUnchangedData() throws Exception {
		SignatureCrypto crypto = toolkit.getSignatureCrypto("signature", "1");
		// The signing keys come from the rsa crypto's key pair.
		AsymmetricCrypto.CryptoKeyPair pair = toolkit.getAsymmetricCrypto("rsa", "1").generateKeyPair();
		byte[] signature = crypto.sign(TEXT, pair.getPrivateKeyBytes());
		byte[] publicKey = pair.getPublicKeyBytes();
		assertTrue(crypto.verify(TEXT, signature, publicKey));
		// Changed data makes verify return false rather than throw.
		assertFalse(crypto.verify("The quick brown cat".getBytes(), signature, publicKey));
		// Verifying the original again after a failed check still succeeds, so a failed verify
		// leaves no state behind.
		assertTrue(crypto.verify(TEXT, signature, publicKey));
		// A signature payload with only crypto key and version throws InvalidSignatureException.
		assertThrows(InvalidSignatureException.class, () -> crypto.verify(TEXT, "signature|1".getBytes(), pair.getPublicKeyBytes()));
	}

	@Test
	public void helpers() throws Exception {
		byte[] bytes = { (byte) 0xfb, (byte) 0xff, 0x3e };
		// The bits 11111011 11111111 00111110 split into 62, 63, 60 and 62, which give "-_8-", so
		// the toolkit uses the URL-safe alphabet and needs no padding for 3 bytes.
		assertEquals("-_8-", CryptoToolkit.toBase64(bytes));
		assertArrayEquals(bytes, CryptoToolkit.fromBase64("-_8-"));
		assertThrows(IllegalArgumentException.class, () -> CryptoToolkit.toBase64(new byte[0]));
		// An empty crypto key is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> toolkit.getSymmetricCrypto("", "1"));
		assertTrue(toolkit.getSupportedProviders().stream().anyMatch(p -> p.startsWith("SunJCE")));
		assertTrue(toolkit.getSupportedAlgorithms().stream().anyMatch(a -> a.contains("PBKDF2WithHmacSHA256")));
		try (InputStream in = CryptoToolkit.class.getClassLoader().getResourceAsStream("crypto-toolkit.xml")) {
			// getInstance with a stream returns the existing singleton rather than a new one.
			assertSame(toolkit, CryptoToolkit.getInstance(in));
		}
	}

	@Test
	public void aFailedLoadLeavesNoEmptyToolkitBehind() throws Exception {
		URL classes = CryptoToolkit.class.getProtectionDomain().getCodeSource().getLocation();
		// A loader with no parent defines CryptoToolkit afresh, so its static singleton starts
		// empty and is separate from the one the other tests share.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			Class<?> fresh = loader.loadClass(CryptoToolkit.class.getName());
			InputStream notXml = new ByteArrayInputStream("not xml".getBytes());
			// A failed load called through reflection arrives wrapped in
			// InvocationTargetException.
			assertThrows(InvocationTargetException.class, () -> fresh.getMethod("getInstance", InputStream.class).invoke(null, notXml));
			// The no-argument getInstance still yields a working toolkit, so the failed load left
			// no half-built instance behind.
			Object loaded = fresh.getMethod("getInstance").invoke(null);
			assertNotNull(fresh.getMethod("getSymmetricCrypto", String.class, String.class).invoke(loaded, "gcm", "1"));
		}
	}
}
