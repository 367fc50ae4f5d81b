/*
 * JaxbGeneralException subtype that JaxbTemplate.init throws when schemaRequired is set and no
 * file exists at the resolved schema path.
 */
package com.soltario.jaxb;

public class NoSchemaException extends JaxbGeneralException {

	private static final long serialVersionUID = 1L;

	public NoSchemaException() {
		super();
	}

	public NoSchemaException(String message) {
		super(message);
	}

	public NoSchemaException(Throwable cause) {
		super(cause);
	}

	public NoSchemaException(String message, Throwable cause) {
		super(message, cause);
	}	
}
