package ru.calbeto.utils;

/**
 * Место кодека скрытых строк приложения. Он не воссоздаётся: текст возвращается как есть.
 */
public class TextCodec {

	public static String decode(String text) {
		return text;
	}
}
