package ru.calbeto.utils;

/**
 * Имена файлов кэша (фото водителей).
 */
public class FileNames {

	/**
	 * Имя файла для ключа: недопустимые знаки заменяются на '_', добавляется ".png".
	 */
	public static String fileNameFor(String key) {
		return key.replaceAll("[^A-Za-z0-9_.-]", "_") + ".png";
	}
}
