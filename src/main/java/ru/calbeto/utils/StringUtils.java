package ru.calbeto.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

/**
 * Строковые утилиты. Значения запросов идут строками key=value\n, поэтому перевод строки внутри
 * значения передаётся знаком "#\#"; в ответах JSON он приходит как "#-#" (см. JsonResponse).
 */
public class StringUtils {

	public static final String LINE_BREAK = "#\\#";

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Число с разделителем sep и не более digits знаков после него, без группировки: 150.0 -> "150".
	 */
	public static String formatDecimal(double value, char sep, int digits) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setDecimalSeparator(sep);
		DecimalFormat format = new DecimalFormat("0", symbols);
		format.setMaximumFractionDigits(digits);
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(value);
	}

	public static String formatDecimal(double value, int digits) {
		return formatDecimal(value, '.', digits);
	}

	public static String formatNumber(double value, char sep, int digits) {
		return formatDecimal(value, sep, digits);
	}

	public static String formatDecimalWithSeparator(double value, char sep, int digits) {
		return formatDecimal(value, sep, digits);
	}

	public static String formatDouble(double value, char sep, int digits) {
		return formatDecimal(value, sep, digits);
	}

	public static String formatTwoDigits(int value) {
		return String.format(Locale.US, "%02d", value);
	}

	public static String twoDigits(int value) {
		return formatTwoDigits(value);
	}

	public static String truncate(String s, int maxLength) {
		return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Заменяет переводы строк на знак lineBreak, чтобы значение уместилось в одну строку запроса.
	 */
	public static String escape(String s, String lineBreak) {
		if (s == null)
			return "";
		return s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", lineBreak);
	}

	public static String escapeComment(String s) {
		return escape(s, LINE_BREAK);
	}

	public static String encode(String s) {
		return escape(s, LINE_BREAK);
	}

	/**
	 * Обратно к encode: знаки перевода строки ("#\#", или "#-#" после JsonResponse) становятся "\n".
	 */
	public static String decode(String s) {
		if (s == null)
			return "";
		return s.replace(LINE_BREAK, "\n").replace("#-#", "\n");
	}

	public static String unescapeText(String s) {
		return decode(s);
	}

	public static String unescapeValue(String s) {
		return decode(s);
	}

	public static String formatText(String s) {
		return decode(s);
	}

	public static String formatMessage(String s) {
		return decode(s);
	}

	public static String normalize(String s) {
		return decode(s).trim();
	}

	/**
	 * Дописывает text, ставя sep перед ним, если что-то уже дописано (needSep). Пустой text
	 * пропускается. Возвращает новый признак needSep.
	 */
	public static boolean appendWithSeparator(StringBuilder sb, String text, String sep, boolean needSep) {
		if (isEmpty(text))
			return needSep;
		if (needSep)
			sb.append(sep);
		sb.append(text);
		return true;
	}

	public static boolean appendDelimited(StringBuilder sb, String text, String sep, boolean needSep) {
		return appendWithSeparator(sb, text, sep, needSep);
	}

	/**
	 * Части s между разделителями sep; при skipEmpty части обрезаются, пустые пропускаются.
	 */
	public static Vector<String> split(String s, String sep, boolean skipEmpty) {
		Vector<String> result = new Vector<>();
		if (isEmpty(s))
			return result;
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf(sep, start);
			if (end < 0)
				end = s.length();
			String part = s.substring(start, end);
			if (skipEmpty)
				part = part.trim();
			if (!skipEmpty || part.length() != 0)
				result.add(part);
			start = end + sep.length();
		}
		return result;
	}
}
