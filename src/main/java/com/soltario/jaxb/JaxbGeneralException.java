/*
 * Unchecked exception that JaxbTemplate uses to wrap failures in creating JAXB contexts,
 * marshallers and unmarshallers, and in loading or saving objects.
 */
package com.soltario.jaxb;

public class JaxbGeneralException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public JaxbGeneralException() {
		super();
	}

	public JaxbGeneralException(String message) {
		super(message);
	}

	public JaxbGeneralException(Throwable cause) {
		super(cause);
	}

	public JaxbGeneralException(String message, Throwable cause) {
		super(message, cause);
	}	

}
