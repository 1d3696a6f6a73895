package ru.tinkoff.acquiring.sdk;

/**
 * Stand-in for the payment SDK's payment status.
 */
public enum PaymentStatus {
	CANCELLED
}
