package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

/**
 * Tile source served by several hosts, one of which is picked at random for each request.
 */
public abstract class d extends OnlineTileSourceBase{

    private final String[] d;

    public d(String name, ResourceProxy.string resourceId, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding, String[] baseUrl) {
        super(name, resourceId, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrl);
        this.d = baseUrl;
    }

    public abstract String b(MapTile tile);

    @Override
    public String getTileURLString(MapTile tile) {
        return b(tile);
    }

    protected String g() {
        // The host array must not be empty. Each call can pick a different host, so build one URL
        // from one call's result.
        final int machineNum = random.nextInt(d.length);
        return d[machineNum];
    }
}
