/*
 * Symmetric cipher that always uses AES/CBC/PKCS5Padding. encrypt, decrypt and
 * generateSecretKeyBytes refuse to run until isInitialized() reports true. encrypt draws a random
 * IV per message and returns the bytes of the text base64(iv)|base64(ciphertext), with '+', '/'
 * and '=' mapped to '-', '_' and '.'. decrypt undoes that mapping, splits on the first '|', and
 * falls back to the fixed field IV when there is no '|'. Keys are passed in as raw bytes on each
 * call rather than held by the object.
 */
package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.CannotPerformOperationException;
import com.esri.secure.crypto.SymmetricCrypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptographerImpl extends BaseCryptoImpl implements SymmetricCrypto {
    
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * '|' is neither a Base64 character nor one of the substitutes, so decrypt's indexOf finds the
     * real boundary.
     */
    private static final char IV_DELIMITER = '|';

    // the IV of messages that do not carry their own before the delimiter
    private final byte[] _iv = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10 };

    private final String _algorithmName = "AES";
    private final String _algorithmTransformation = "AES/CBC/PKCS5Padding";

	/**
	 * Set by init and read only by generateSecretKeyBytes; for example, 128 yields a 16-byte key.
	 */
	private int _keyBitSize;

    public AESCryptographerImpl() { }
	
    public void init( final String cryptoKey, final String version,
    		final String algorithmName, final String algorithmTransformation,
    		final int keyBitSize, final int ivByteSize ) {
    			
		// Requires a positive multiple of 8. For example, 128 and 256 pass, while 0 and 100 (100 %
		// 8 = 4) throw.
		if( keyBitSize <= 0 || keyBitSize % 8 != 0 ) {
			throw new IllegalArgumentException("The 'keyByteSize' must be a value divisible by 8 - 8, 16, 32, 64, 128, etc.");
		}

		// the configured algorithm name and transformation are ignored; AES/CBC is always used
		super.init(cryptoKey, version, _algorithmName, _algorithmTransformation);

		_keyBitSize = keyBitSize;

    }

	public byte [] encrypt(final byte[] clearBytes, final byte[] keyBytes) {
	    final boolean isInitialized = isInitialized();
	    if( !isInitialized ) {
	    	throw new java.lang.IllegalStateException("The crypto has not been initialized.  Call init(...).");
	    }
	    
		if( clearBytes == null || clearBytes.length == 0 ) {
			throw new IllegalArgumentException("The parameter 'clearText' must not be null or empty.");
		}
		
		if( keyBytes == null || keyBytes.length == 0 ) {
			throw new IllegalArgumentException("The parameter 'secretKeyBytes' must not be null or empty.");
		}

		// a fresh random IV for each message; it is written before the encrypted bytes
		final byte[] iv = new byte[_iv.length];
		// The IV length comes from the 16-byte field array, which matches the AES block size that
		// CBC mode requires.
		SECURE_RANDOM.nextBytes(iv);

    	final IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
	   	final SecretKeySpec key = new SecretKeySpec(keyBytes, getAlgorithmName());
	   	Cipher encryptCipher = null;
		try {
			encryptCipher = Cipher.getInstance(getAlgorithmTransformation());
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		} catch(final Exception ex) {
			// Any setup failure, such as a key length AES rejects, surfaces as an unchecked
			// SecurityException carrying only the cause's message.
			throw new java.lang.SecurityException("Could not initialize Cryptographer: " + ex.getMessage());
		}
		
		String base64 = null;
	   	try {
			// Encrypt
			final byte[] enc = encryptCipher.doFinal(clearBytes);

			// Encode the IV and the bytes to base64 to get a string: iv|encrypted
			final byte[] bytes = Base64.encode(enc);
			final StringBuffer buffer = new StringBuffer(bytes.length);
			buffer.append(new String(Base64.encode(iv))).append(IV_DELIMITER);
			// Each encoded byte is appended as one char, which leaves ASCII Base64 output
			// unchanged.
			for( int i=0; i < bytes.length; i++ ) {
				buffer.append((char)bytes[i]);
			}
			base64 = buffer.toString();
			// Makes the text URL-friendly. With standard padding, a 16-byte IV encodes to 24
			// characters ending in '==', which become '..'.
			base64 = base64.replace('+','-');
			base64 = base64.replace('/','_');
			base64 = base64.replace('=','.');
			
			return base64.getBytes();

	   	} catch(final Exception ex) {
	   		throw new java.lang.SecurityException("Could not encrypt: " + ex.getMessage());
	   	}
	    	    
	}
	
	public byte[] decrypt(final byte[] encryptedBytes, final byte[] keyBytes) {
	    final boolean isInitialized = isInitialized();
	    if( !isInitialized ) {
	    	throw new java.lang.IllegalStateException("The crypto has not been initialized.  Call init(...).");
	    }

	    if( encryptedBytes == null || encryptedBytes.length == 0 ) {
			throw new IllegalArgumentException("The parameter 'encryptedBytes' must not be null or empty.");
		}
		
		if( keyBytes == null || keyBytes.length == 0 ) {
			throw new IllegalArgumentException("The parameter 'secretKeyBytes' must not be null.");
		}
	
		// Reverses encrypt's mapping before decoding, so the '.' padding turns back into '='.
		String encrypted = new String(encryptedBytes);
		encrypted = encrypted.replace('_','/');
		encrypted = encrypted.replace('-','+');
		encrypted = encrypted.replace('.','=');
		final int ivEnd = encrypted.indexOf(IV_DELIMITER);
		// With no delimiter, ivEnd is -1, so the fixed IV is used and substring(ivEnd + 1) becomes
		// substring(0), the whole text.
		final byte[] iv = ivEnd < 0 ? _iv : Base64.decode(encrypted.substring(0, ivEnd).getBytes());

		final IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
	   	final SecretKeySpec key = new SecretKeySpec(keyBytes, getAlgorithmName());
		Cipher decryptCipher = null;
	   	try {
			decryptCipher = Cipher.getInstance(getAlgorithmTransformation());
			decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		} catch(final Exception ex) {
			throw new java.lang.SecurityException("Could not initialize Cryptographer: " + ex.getMessage());
		}

		// Decoding and padding failures from doFinal end here as an unchecked SecurityException,
		// not InvalidEncryptionException.
		try { 
		  // Decode base64 to get bytes
		  final byte[] base64 = Base64.decode(encrypted.substring(ivEnd + 1).getBytes());

		  // Decrypt
		  final byte[] utf8 = decryptCipher.doFinal(base64);
		
		  return utf8;
	    } catch(final Exception ex) {
	   		throw new java.lang.SecurityException("Could not decrypt: " + ex.getMessage());
	    }
	}
	
	public byte[] generateSecretKeyBytes() {
	    final boolean isInitialized = isInitialized();
	    if( !isInitialized ) {
	    	throw new java.lang.IllegalStateException("The crypto has not been initialized.");
	    }
	    // Generate an AES key of the configured bit size
	    final String keyName = getAlgorithmName();
		try {
			final KeyGenerator keyGen = KeyGenerator.getInstance(keyName);
		    // The configured bit size goes straight to the AES KeyGenerator, which accepts 128,
		    // 192 or 256; only NoSuchAlgorithmException is caught below.
		    keyGen.init(_keyBitSize);
		    final SecretKey secKey = keyGen.generateKey();
		    final byte[] secKeyBytes = secKey.getEncoded();
		    return secKeyBytes;
		} catch( final NoSuchAlgorithmException ex ) {
			throw new CannotPerformOperationException(
					"Error: In generateSecretKeyBytes, KeyGenerator.getInstance resulted" +
					" in error.", ex);
		}
	}
		
}
