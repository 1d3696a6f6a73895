/*
 * Builds tile URLs by appending zoom/x/y and the file ending to a randomly picked host. For zoom
 * 5, x 10, y 12 and ending ".png" the result is host + "5/10/12.png", so each host must end with
 * its own separator.
 */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class g extends d {
    public g(String name, ResourceProxy.string resourceId, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding, String[] hosts) {
        super(name, resourceId, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, hosts);
    }


    @Override
    public String b(MapTile tile) {
        return g() + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + mImageFilenameEnding;
    }

}
