package ru.tinkoff.acquiring.sdk;

/**
 * Stand-in for the payment SDK's error.
 */
public class AcquiringSdkException extends RuntimeException {

	public AcquiringSdkException(String message) {
		super(message);
	}

	public AcquiringSdkException(Throwable cause) {
		super(cause);
	}
}
