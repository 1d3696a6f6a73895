/*
 * Five shared tile source constants, one per map mode as the class comment assigns them; each is
 * built once when the class loads.
 */
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;

/**
 * Tile sources of the map modes (MapTypeParser): a - osm (4), b - scheme (1), c - public (3),
 * d - hybrid (2), e - 2gis (5).
 */
public class e {
    /**
     * Only a is built with g and takes its three server base addresses as an array; b to e are
     * built with f and take two address templates each.
     */
    public static final g a = new g("Mapnik", ResourceProxy.string.mapnik, 0, 18, 256, ".png",
            new String[]{"http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/", "http://c.tile.openstreetmap.org/"});
    /**
     * Each f template carries three %d placeholders, after x=, y= and z= in that order.
     */
    public static final f b = new f("YandexMap", ResourceProxy.string.unknown, 0, 18, 256, ".png",
            "http://vec01.maps.yandex.net/tiles?l=map&x=%d&y=%d&z=%d&lang=ru_RU", "http://vec02.maps.yandex.net/tiles?l=map&x=%d&y=%d&z=%d&lang=ru_RU");
    public static final f c = new f("YandexPublic", ResourceProxy.string.unknown, 0, 18, 256, ".png",
            "http://01.pvec.maps.yandex.net/?l=pmap&x=%d&y=%d&z=%d&lang=ru_RU", "http://02.pvec.maps.yandex.net/?l=pmap&x=%d&y=%d&z=%d&lang=ru_RU");
    /**
     * d is the only source here with a ".jpg" ending; the others use ".png".
     */
    public static final f d = new f("YandexSat", ResourceProxy.string.unknown, 0, 18, 256, ".jpg",
            "http://sat01.maps.yandex.net/tiles?l=sat&x=%d&y=%d&z=%d", "http://sat02.maps.yandex.net/tiles?l=sat&x=%d&y=%d&z=%d");
    public static final f e = new f("2GIS", ResourceProxy.string.unknown, 0, 18, 256, ".png",
            "http://tile0.maps.2gis.com/tiles?x=%d&y=%d&z=%d", "http://tile1.maps.2gis.com/tiles?x=%d&y=%d&z=%d");
}
