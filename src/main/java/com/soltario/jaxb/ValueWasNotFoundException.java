/*
 * JaxbGeneralException subtype that JaxbTemplate throws when a file to load is not found and
 * valueRequired is set, instead of returning null.
 */
package com.soltario.jaxb;

public class ValueWasNotFoundException extends JaxbGeneralException {

	private static final long serialVersionUID = 1L;

	public ValueWasNotFoundException() {
		super();
	}

	public ValueWasNotFoundException(String message) {
		super(message);
	}

	public ValueWasNotFoundException(Throwable cause) {
		super(cause);
	}

	public ValueWasNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
