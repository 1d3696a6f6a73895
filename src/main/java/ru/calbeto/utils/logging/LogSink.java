/*
 * Single-method contract for a destination that accepts a piece of log text.
 */
package ru.calbeto.utils.logging;

public interface LogSink {
	public void write(String text);
}
