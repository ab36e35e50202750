package com.esri.secure.crypto;

/**
 * Represents an immutable cryptographic method for performing encryption and 
 * decryption of text data.  Each object that uses the <code>SymmetricCrypto</code>
 * interface must be initialized before use.  Calling <code>encrypt</code> and / or
 * <code>decrypt</code> should not have any side effects on the object.
 * 
 *
 */
public interface SymmetricCrypto {
	
	public String getCryptoKey();
	public String getVersion();
	public String getAlgorithmTransformation();
	public String getAlgorithmName();
		
	public void init( final String cryptoKey, final String version, final String algorithmName, final String algorithmTransformation, final int keyByteSize, final int ivByteSize);
	
	public byte[] encrypt( final byte[] clearText, final byte[] secretKeyBytes );
	public byte [] decrypt( final byte[] encryptedBytes, byte[] secretKeyBytes ) throws InvalidEncryptionException;
	
	public byte[] generateSecretKeyBytes();
	
}
