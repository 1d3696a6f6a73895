package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class f extends g {

    public f(String name, ResourceProxy.string resourceId, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding, String... hosts) {
        super(name, resourceId, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, hosts);
    }


    @Override
    public String b(MapTile tile) {
        // Here each host string is a format pattern, filled with x, y and zoom level in that order.
        return String.format(g(),tile.getX(), tile.getY(), tile.getZoomLevel());
    }
}
