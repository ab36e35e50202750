/*
 * Checked exception with a message and optional cause, declared by decrypt in AsymmetricCrypto and
 * SymmetricCrypto.
 */
package com.esri.secure.crypto;

public class InvalidEncryptionException extends Exception {

	public InvalidEncryptionException(String message) {
		super(message);
	}
	
	public InvalidEncryptionException( String message, Throwable source ) {
		super(message, source);
	}
	
	private static final long serialVersionUID = 2185643927032349165L;

}
