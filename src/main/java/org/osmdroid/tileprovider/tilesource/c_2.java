package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;

/**
 * Describes a tile source: its zoom range, tile size, name and the URL of each tile.
 */
public interface c_2 {
    // Minimum zoom level
    int d();
    // Maximum zoom level
    int e();
    // Tile size in pixels
    int f();
    // Name of the tile source
    String a();
    // URL of the given tile
    String a(MapTile mapTile);
    Drawable a(String name);
    int a(int size);
}
