/*
 * Checked exception, so callers must catch or declare it; the tests expect it when verify or
 * getHashedValue gets a malformed hash payload.
 */
package com.esri.secure.crypto;

public class InvalidHashException extends Exception {

	public InvalidHashException(String message) {
		super(message);
	}
	
	public InvalidHashException( String message, Throwable source ) {
		super(message, source);
	}
	
	private static final long serialVersionUID = 3918472650148392761L;

}
