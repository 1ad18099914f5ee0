package ru.g4.phch2.error;

import java.io.IOException;

/**
 * Ни одна фабрика не знает заданных параметров канала
 */
public class EUnknownChannelError extends IOException {

	private static final long serialVersionUID = 1L;

	public EUnknownChannelError(String message) {
		super(message);
	}
}
