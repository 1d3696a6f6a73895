/*
 * Turns a map-type setting string into a numeric code, matching case-insensitively.
 */
package ru.calbeto.maximaclient.helpers;

public final class MapTypeParser {

    /**
     * "default" and "scheme" give 1, "hybrid" 2, "public" 3, "osm" 4 and "2gis" 5. Any other text
     * falls back to 1. A null argument throws NullPointerException.
     */
    public static final int parseMapType(String mapType) {
        String lowered = mapType.toLowerCase();
        int type = 1;
        if (lowered.equalsIgnoreCase("default")) {
            return 1;
        }
        if (lowered.equalsIgnoreCase("scheme")) {
            type = 1;
        } else if (lowered.equalsIgnoreCase("hybrid")) {
            type = 2;
        } else if (lowered.equalsIgnoreCase("public")) {
            type = 3;
        } else if (lowered.equalsIgnoreCase("osm")) {
            type = 4;
        } else if (lowered.equalsIgnoreCase("2gis")) {
            type = 5;
        }
        return type;
    }
}
