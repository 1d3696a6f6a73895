package ru.tinkoff.acquiring.sdk;

import java.io.Serializable;

/**
 * Stand-in for the payment SDK's amount, kept in kopecks.
 */
public class Money implements Serializable {

	private final long coins;

	private Money(long coins) {
		this.coins = coins;
	}

	public static Money ofRubles(double rubles) {
		return new Money(Math.round(rubles * 100));
	}

	public static Money ofRubles(long rubles) {
		return new Money(rubles * 100);
	}

	public long getCoins() {
		return coins;
	}
}
