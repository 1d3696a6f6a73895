package ru.tinkoff.acquiring.sdk;

/**
 * Stand-in for the payment SDK's payment-form result listener.
 */
public interface OnPaymentListener {

	void onSuccess(long paymentId);

	void onError(Exception e);

	void onCancelled();
}
