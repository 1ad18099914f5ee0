package ru.g4.phch2.error;

/**
 * Менеджер каналов не создан; getInstance() ничего не объявляет, поэтому ошибка непроверяемая
 */
public class InitManagerError extends Error {

	private static final long serialVersionUID = 1L;

	public InitManagerError(String message, Throwable cause) {
		super(message, cause);
	}
}
