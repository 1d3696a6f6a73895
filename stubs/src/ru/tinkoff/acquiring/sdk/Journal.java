package ru.tinkoff.acquiring.sdk;

/**
 * Stand-in for the payment SDK's debug switch; the stand-in writes no journal.
 */
public class Journal {

	public static void setDebug(boolean debug) {
	}
}
