/*
 * Case-insensitive checks of an order status string against active and waiting; a blank status
 * gives false.
 */
package ru.calbeto.maximaclient.app;

import ru.calbeto.utils.StringUtils;

public class OrderStatus {

	public static boolean isActive(String status) {
		return !StringUtils.isBlank(status) && status.equalsIgnoreCase("active");
	}

	public static boolean isWaiting(String status) {
		return !StringUtils.isBlank(status) && status.equalsIgnoreCase("waiting");
	}

}
