package com.soltario.config.data;

/**
 * An object that takes its name from the file it was loaded from.
 */
public interface NamedObject {

	void setName(String name);

}
