/*
 * Contract for a configured public/private-key cipher. init records the crypto key, version,
 * algorithm names and key size, after which key pairs can be generated and bytes encrypted or
 * decrypted with raw key bytes.
 */
package com.esri.secure.crypto;

public interface AsymmetricCrypto {

	public String getCryptoKey();
	public String getVersion();
	public String getAlgorithmTransformation();
	public String getAlgorithmName();
	
    public void init( final String cryptoKey, final String version, final String algorithmName, final String algorithmTransformation, final int keyBitSize );
	
    public CryptoKeyPair generateKeyPair();      
	public byte[] encrypt( final byte[] clearBytes, final byte[] keyBytes );
	/**
	 * Unlike encrypt, this declares the checked InvalidEncryptionException, so callers must catch
	 * or rethrow it.
	 */
	public byte[] decrypt( final byte[] cipherBytes, final byte[] keyBytes ) throws InvalidEncryptionException;
	
	public interface CryptoKeyPair {
		public byte[] getPrivateKeyBytes();
		public byte[] getPublicKeyBytes();
	}
	
}
