package ru.calbeto.utils;

/**
 * Сравнение версий вида "2.12.17".
 */
public class VersionUtils {

	/**
	 * Сравнивает первые levels чисел версий v1 и v2; недостающее или нечисловое место считается 0.
	 */
	public static CompareResult compareVersions(String v1, String v2, int levels) {
		String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
		String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
		for (int i = 0; i < levels; i++) {
			int x = part(a, i), y = part(b, i);
			if (x != y)
				return x < y ? CompareResult.Less : CompareResult.Greater;
		}
		return CompareResult.Equal;
	}

	static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
