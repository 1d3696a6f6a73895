/*
 * Keeps a static list of region polygons loaded from a bundled JSON asset and finds the region
 * that contains a coordinate. loadRegions must run before findRegion; until then regions is null
 * and findRegion throws a NullPointerException. Each item's WKT "bounds" polygon is stripped to a
 * bare coordinate list and parsed in longitude-latitude order.
 */
package ru.calbeto.maximaclient.maps;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegionLocator {

    static Vector<RegionPolygon> regions;

    /**
     * A linear scan returns the first region whose polygon contains the point, so the list order
     * decides between overlapping regions; null means no region matched.
     */
    public static RegionPolygon findRegion(double lat, double lon) {
        for (RegionPolygon region : regions) {
            if (region.contains(lat, lon)) {
                return region;
            }
        }
        return null;
    }

    public static void loadRegions(Context context) throws IOException, JSONException {
        // The list is replaced rather than appended to, so a second call reloads the regions
        // instead of duplicating them.
        regions = new Vector<RegionPolygon>();
        AssetManager assetManager = context.getResources().getAssets();
        BufferedReader data = new BufferedReader(new InputStreamReader(assetManager.open("2gis_regions.json")));
        String line;
        StringBuilder s = new StringBuilder();
        while ((line = data.readLine()) != null) {

            s.append(line).append("\n");
        }

        JSONObject dbraw = new JSONObject(s.toString().trim());
        if (dbraw.has("result")) {
            JSONObject result = dbraw.getJSONObject("result");
            if (result.has("items")) {
                JSONArray items = result.getJSONArray("items");
                for (int i=0; i < items.length(); ++i) {
                    JSONObject region = items.getJSONObject(i);
                    // Делаем из WKT координат список точек региона
                    String wkt = region.getString("bounds");
                    // Only the POLYGON(( … )) wrapper is removed; e.g. "POLYGON((37.1 55.2,37.3
                    // 55.4))" becomes "37.1 55.2,37.3 55.4", which is then split on commas and
                    // then on spaces.
                    wkt = wkt.replace("POLYGON((", "").replace("))", "");
                    // WKT writes longitude before latitude, hence lon_lat.
                    RegionPolygon regionPolygon = new RegionPolygon(wkt, ",", " ", PointMode.lon_lat);
                    regionPolygon.name = region.getString("name");
                    regionPolygon.id = region.getString("id");
                    regions.add(regionPolygon);
                }
            }
        }
    }

}
