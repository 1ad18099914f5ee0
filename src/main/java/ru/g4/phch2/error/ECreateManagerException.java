/*
 * Checked exception outside the IOException hierarchy, built from a message and optionally a
 * cause.
 */
package ru.g4.phch2.error;

public class ECreateManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ECreateManagerException(String message) {
		super(message);
	}

	public ECreateManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
