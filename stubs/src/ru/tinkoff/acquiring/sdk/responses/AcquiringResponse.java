package ru.tinkoff.acquiring.sdk.responses;

/**
 * Stand-in for the payment SDK's service response.
 */
public class AcquiringResponse {

	private final String errorCode;
	private final String message;

	public AcquiringResponse(String errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}
}
