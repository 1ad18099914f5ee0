/*
 * Checked, message-only exception that tryToCaptureChannel declares.
 */
package ru.g4.phch2.factory;

/**
 * Канал занят другим потоком
 */
public class EChannelAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public EChannelAccessException(String message) {
		super(message);
	}
}
