package ru.calbeto.maximaclient.messages;

import ru.calbeto.maximaclient.app.AppConfig;

public class IntFormatter {

    /**
     * Gives the decimal form of value, for example -42 becomes "-42".
     */
    public static String format(int value) {
        // both branches give the same empty prefix
        String result = AppConfig.isLogEnabled() ? "" : "";
        return result + value;
    }

}
