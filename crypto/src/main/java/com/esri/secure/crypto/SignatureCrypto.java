/*
 * Contract for a configured signature scheme. After init sets the key, version and algorithm
 * names, sign builds signature bytes from data and key bytes.
 */
package com.esri.secure.crypto;

/**
 * Represents a immutable cryptographic method for utilizing signature methods.
 * 
 *
 */
public interface SignatureCrypto {
	
	public String getCryptoKey();
	public String getVersion();
	public String getAlgorithmTransformation();
	public String getAlgorithmName();

	public void init( final String cryptoKey, final String version,
			final String algorithmName, final String algorithmTransformation );

	public byte[] sign( final byte[] clearBytes, final byte[] keyBytes );
	/**
	 * Returns the check as a boolean, and also declares the checked InvalidSignatureException as a
	 * separate failure path.
	 */
	public boolean verify( final byte[] clearBytes,	final byte[] signatureBytes, final byte[] keyBytes ) throws InvalidSignatureException;

}
