/*
 * Checked exception with a message and optional cause, declared by SignatureCrypto.verify as its
 * failure path.
 */
package com.esri.secure.crypto;

public class InvalidSignatureException extends Exception {

	private static final long serialVersionUID = 4267799205596279317L;

	public InvalidSignatureException(String message) {
		super(message);
	}
	
	public InvalidSignatureException( String message, Throwable source ) {
		super(message, source);
	}
	    
}
