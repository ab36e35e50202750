package com.esri.secure.crypto;

/**
 * Represents an immutable cryptographic method for performing one-way hashing.
 * Each object that uses the <code>HashCrypto</code> interface must be 
 * initialized before use.  Calling <code>hash</code> should not have any side
 * effects.
 * 
 *
 */
public interface PasswordHashCrypto extends HashCrypto {

	public void init( final String cryptoKey, final String version,
			final String algorithmTransformation, final int saltByteSize,
			final int hashByteSize, final int iterations );
	
	public byte[] hash(final byte[] saltBytes, final byte[] clearTextBytes);	
	public byte[] getSaltedValue(final byte[] hashCipherBytes) throws InvalidHashException;
	public byte[] getSaltedBase64Value(final byte[] hashCipherBytes) throws InvalidHashException;

}
