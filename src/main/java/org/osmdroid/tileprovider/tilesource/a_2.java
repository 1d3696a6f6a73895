package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class a_2 extends d implements b_2<Integer> {
    private static final Logger d = LoggerFactory.getLogger(a_2.class);

    private Integer e = 1;


    public a_2(final String name, final ResourceProxy.string resID,
               final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
               final String aImageFilenameEnding, final String[] aBaseUrl) {
        super(name, resID, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String b() {
        // A null style or style 1 (the default) returns the value unchanged; any other style is
        // appended to it, e.g. style 7 appends "7".
        if ((e != null) && (e > 1)) {
            return a + e;
        } else {
            return a;
        }
    }

    @Override
    public String b(final MapTile aTile) {
        final String url = g();
        String apiKey = org.osmdroid.tileprovider.b.a_2.a();

        // An empty key only logs a warning; the URL is still built with the empty key.
        if (apiKey.length() == 0) {
            d.c("CloudMade key is not set. You should enter it in the manifest and call CloudmadeUtil.retrieveCloudmadeKey()");
        }

        String apiClient = org.osmdroid.tileprovider.b.a_2.b();
        // The argument order must match the positional placeholders in the picked base URL.
        return String.format(url, apiKey, e, f(), aTile.a(),
                aTile.b(), aTile.c(), b, apiClient);
    }

    @Override
    public void b(String value) {
        try {
            // A non-numeric value is logged and the current style is kept.
            e = Integer.parseInt(value);
        } catch(NumberFormatException ex) {
            d.b("Error setting integer style: " + value);
        }
    }
}
