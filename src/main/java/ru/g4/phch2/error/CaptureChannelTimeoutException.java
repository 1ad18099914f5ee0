/*
 * Checked, message-only exception that IChannelManager's timed captureChannel declares.
 */
package ru.g4.phch2.error;

public class CaptureChannelTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public CaptureChannelTimeoutException(String message) {
		super(message);
	}
}
