package ru.tinkoff.acquiring.sdk;

/**
 * Stand-in for the payment SDK's card status.
 */
public enum CardStatus {
	ACTIVE
}
