/*
 * Online tile source that builds each URL by filling a randomly chosen host pattern with an API
 * key, a numeric style, the tile size, zoom, x, y, the file ending and a token. The style also
 * sets the cache folder name: a style above 1 is appended to the source name.
 */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class a_2 extends d implements IStyledTileSource<Integer> {
    private static final Logger d = LoggerFactory.getLogger(a_2.class);

    /**
     * Current style; it starts at 1 and setStyle(Integer) can set it to null.
     */
    private Integer e = 1;


    public a_2(final String name, final ResourceProxy.string resID,
               final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels,
               final String aImageFilenameEnding, final String[] aBaseUrl) {
        super(name, resID, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public String pathBase() {
        // Null or 1 keeps the plain name. For a source named "Map", style 7 gives "Map7".
        if ((e != null) && (e > 1)) {
            return mName + e;
        } else {
            return mName;
        }
    }

    @Override
    public String b(final MapTile aTile) {
        final String url = g();
        String apiKey = CloudmadeUtil.getCloudmadeKey();

        // A missing key only logs a warning; the URL is still built with the empty key.
        if (apiKey.length() == 0) {
            d.warn("CloudMade key is not set. You should enter it in the manifest and call CloudmadeUtil.retrieveCloudmadeKey()");
        }

        String apiClient = CloudmadeUtil.getCloudmadeToken();
        // The arguments fill the host pattern in this fixed order, so the pattern's placeholders
        // must follow it.
        return String.format(url, apiKey, e, getTileSizePixels(), aTile.getZoomLevel(),
                aTile.getX(), aTile.getY(), mImageFilenameEnding, apiClient);
    }

    @Override
    public void setStyle(String value) {
        try {
            // A value that is not a number is logged and leaves the current style as it was.
            e = Integer.parseInt(value);
        } catch(NumberFormatException ex) {
            d.error("Error setting integer style: " + value);
        }
    }

    @Override
    public void setStyle(Integer style) {
        e = style;
    }

    @Override
    public Integer getStyle() {
        return e;
    }
}
