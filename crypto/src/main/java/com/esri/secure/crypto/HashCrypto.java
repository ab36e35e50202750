package com.esri.secure.crypto;

/**
 * Represents an immutable cryptographic method for performing one-way hashing.
 * Each object that uses the <code>HashCrypto</code> interface must be 
 * initialized before use.  Calling <code>hash</code> should not have any side
 * effects.
 * 
 *
 */
public interface HashCrypto {

	public String getCryptoKey();
	public String getVersion();
	public String getAlgorithmTransformation();
	
	public byte[] hash(final byte[] clearBytes);
	public boolean verify(final byte[] clearBytes, final byte[] hashCipherBytes) throws InvalidHashException;
	public byte[] getHashedValue(final byte[] hashCipherBytes) throws InvalidHashException;
	public byte[] getHashedBase64Value(final byte[] hashCipherBytes) throws InvalidHashException;
}
