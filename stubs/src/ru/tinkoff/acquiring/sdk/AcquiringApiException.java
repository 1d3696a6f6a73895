package ru.tinkoff.acquiring.sdk;

import ru.tinkoff.acquiring.sdk.responses.AcquiringResponse;

/**
 * Stand-in for the payment SDK's error answered by the bank service, with its response.
 */
public class AcquiringApiException extends AcquiringSdkException {

	private final AcquiringResponse response;

	public AcquiringApiException(AcquiringResponse response) {
		super(response == null ? null : response.getMessage());
		this.response = response;
	}

	public AcquiringResponse getResponse() {
		return response;
	}
}
