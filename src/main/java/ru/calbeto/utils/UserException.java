package ru.calbeto.utils;

/**
 * Ошибка, текст которой предназначен пользователю.
 */
public class UserException extends RuntimeException {

	public UserException(String message) {
		super(message);
	}
}
