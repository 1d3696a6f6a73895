/*
 * Maps each AddressItemNameMode to a code from 0 to 3 and back.
 */
package ru.calbeto.maximaclient.app;

public final class AddressItemNameModeConverter {
	static public int toCode(AddressItemNameMode nameMode) {
		switch (nameMode)
		{
			case Default:
				return 0;

			case Name:
				return 1;

			case FullName:
				return 2;

			case Name_FullName:
				return 3;
		}

		return 0;
	}

	static public AddressItemNameMode fromCode(int code) {
		switch (code)
		{
			case 1:
				return AddressItemNameMode.Name;

			case 2:
				return AddressItemNameMode.FullName;

			case 3:
				return AddressItemNameMode.Name_FullName;
		}

		// Every code other than 1, 2 or 3, including 0, gives Name rather than Default.
		return AddressItemNameMode.Name;
	}
}
