package ru.tinkoff.acquiring.sdk.responses;

import ru.tinkoff.acquiring.sdk.PaymentStatus;

/**
 * Stand-in for the payment SDK's answer to a cancel request.
 */
public class CancelResponse extends AcquiringResponse {

	private final PaymentStatus status;

	public CancelResponse(PaymentStatus status) {
		super("0", null);
		this.status = status;
	}

	public PaymentStatus getStatus() {
		return status;
	}
}
