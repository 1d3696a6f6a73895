package ru.tinkoff.acquiring.sdk.requests;

/**
 * Stand-in for the payment SDK's cancel request.
 */
public class CancelRequest {

	private long paymentId;

	public long getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(long paymentId) {
		this.paymentId = paymentId;
	}
}
