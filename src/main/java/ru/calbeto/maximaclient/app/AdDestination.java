/*
 * Four fixed constants, Unknown first, with no fields or methods.
 */
package ru.calbeto.maximaclient.app;

public enum AdDestination {
	Unknown,
	Twitter,
	FB,
	VK
}
