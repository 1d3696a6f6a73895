/*
 * Modes that AddressItem.getDisplayName switches on to choose name, fullName or both.
 */
package ru.calbeto.maximaclient.app;

public enum AddressItemNameMode {
		Default,
		Name,
		FullName,
		Name_FullName
	}
