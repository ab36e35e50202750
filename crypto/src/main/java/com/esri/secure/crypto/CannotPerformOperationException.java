/*
 * Unchecked exception for a crypto operation that cannot complete; the two-argument form keeps the
 * underlying failure as its cause.
 */
package com.esri.secure.crypto;

public class CannotPerformOperationException extends RuntimeException {

	public CannotPerformOperationException(String message) {
		super(message);
	}
	
	public CannotPerformOperationException( String message, Throwable source ) {
		super(message, source);
	}
	
	private static final long serialVersionUID = 6482036154921784207L;

}
