package ru.calbeto.maximaclient.payments.tinkoff;

import ru.calbeto.utils.StringUtils;

/**
 * Хранит настройки интеграции с Тинькофф.
 */
public class TinkoffSettings {

	/**
	 * Признак доступности
	 */
	static boolean enabled;

	/**
	 * Идентификатор терминала
	 */
	public static String terminalKey = "";

	/**
	 * Пароль (secret key)
	 */
	public static String password = "";

	/**
	 * Публичный ключ
	 */
	public static String publicKey = "";

	/**
	 * Выставляет значения настроек интеграции
	 * @param enabled признак доступности
	 * @param terminalKey идентификатор терминала
	 * @param password пароль (secret key)
	 * @param publicKey публичный ключ
	 */
	public static void configure(boolean enabled, String terminalKey, String password, String publicKey) {
		// Overwrites all four values together; enabling with an empty terminal key still leaves
		// the integration unavailable.
		TinkoffSettings.enabled = enabled;
		TinkoffSettings.terminalKey = terminalKey;
		TinkoffSettings.password = password;
		TinkoffSettings.publicKey = publicKey;
	}

	/**
	 * Возвращает признак доступности интеграции или нет
	 * @return если {@code true} - Тинькофф-интеграция доступна и может использоваться
	 */
	public static boolean isAvailable() {
		// An empty terminal key makes this false even when enabled is true, so both must be set
		// for use.
		return enabled && !StringUtils.isEmpty(terminalKey);
	}
}
