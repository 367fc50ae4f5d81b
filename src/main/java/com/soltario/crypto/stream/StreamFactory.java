package com.soltario.crypto.stream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the plain file streams that JaxbTemplate reads and writes through.
 */
public class StreamFactory {

	/**
	 * Throws FileNotFoundException when the file is missing or cannot be read.
	 */
	public InputStream createInputStream(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/**
	 * A file that cannot be opened for writing becomes an unchecked IllegalStateException.
	 */
	public OutputStream createOutputStream(String path) {
		try {
			return new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Failed to open " + path + " for writing. Reason: " + e.getMessage(), e);
		}
	}
}
