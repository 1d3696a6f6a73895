/*
 * Holds a polygon as an ordered list of GeoPoint2 vertices parsed from a delimited coordinate
 * string and tests whether a point lies inside it. contains() draws a segment from the test point
 * to a point at the same longitude with a latitude below every vertex. It then counts the edges
 * that segment crosses using segmentsIntersect; an odd count means inside. Coordinates are treated
 * as plain planar values.
 */
package ru.calbeto.maximaclient.maps;

import java.util.Vector;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class RegionPolygon {

    Vector<GeoPoint2> points = new Vector<GeoPoint2>();

    public String id;

    public String name;

    /**
     * The z component of the 2D cross product of (x0,y0) and (x1,y1), whose sign gives the turn
     * direction; e.g. (1,0)×(0,1) = 1·1 − 0·0 = 1.
     */
    public static double crossProduct(double x0, double y0, double x1, double y1) {
        return (x0 * y1) - (x1 * y0);
    }

    /**
     * A bounding-box test first rejects segments whose latitude or longitude ranges do not
     * overlap. Two straddle tests then check that te and be lie on opposite sides of line ab–ae,
     * and ab and ae on opposite sides of line te–be. Each test multiplies two cross products; a
     * negative product, or one that NumberUtils.isZero accepts, means opposite sides or touching.
     * So segments that only touch at an endpoint count as intersecting.
     */
    public static boolean segmentsIntersect(GeoPoint2 ab, GeoPoint2 ae, GeoPoint2 te, GeoPoint2 be) {
        Boolean intersects = (Math.max(ab.latitude, ae.latitude) >= Math.min(te.latitude, be.latitude))
                && (Math.max(te.latitude, be.latitude) >= Math.min(ab.latitude, ae.latitude))
                && (Math.max(ab.longitude, ae.longitude) >= Math.min(te.longitude, be.longitude))
                && (Math.max(te.longitude, be.longitude) >= Math.min(ab.longitude, ae.longitude));
        if (!intersects) {
            return false;
        }

        Double cross = crossProduct(te.latitude - ab.latitude, te.longitude - ab.longitude, ae.latitude - ab.latitude, ae.longitude - ab.longitude)
                * crossProduct(be.latitude - ab.latitude, be.longitude - ab.longitude, ae.latitude - ab.latitude, ae.longitude - ab.longitude);
        Boolean result = cross < 0 || NumberUtils.isZero(cross);
        if (!result) {
            return false;
        }

        cross = crossProduct(ab.latitude - te.latitude, ab.longitude - te.longitude, be.latitude - te.latitude, be.longitude - te.longitude)
                * crossProduct(ae.latitude - te.latitude, ae.longitude - te.longitude, be.latitude - te.latitude, be.longitude - te.longitude);
        result = cross < 0 || NumberUtils.isZero(cross);

        return result;
    }

    public static boolean isInside(Vector<GeoPoint2> points, GeoPoint2 test) {
        // The start point sits one degree below the smaller of 0 and the lowest vertex latitude,
        // so it lies below every vertex.
        Double minLatitude = 0.;
        for (GeoPoint2 point : points) {
            if (point.latitude < minLatitude) minLatitude = point.latitude;
        }

        // Луч из точки заведомо вне полигона; нечётное число пересечений значит, что точка внутри
        GeoPoint2 outside = new GeoPoint2(minLatitude - 1 , test.longitude);
        Boolean inside = false;
        int ssc = 0;
        // Edges are consecutive vertex pairs only, so the ring is closed only when the last vertex
        // repeats the first, as WKT polygons do.
        for (int i=0; i < points.size()-1; ++i) {
            // An edge lying exactly on the segment's longitude is skipped, so a collinear edge is
            // not counted as a crossing.
            if (points.elementAt(i).longitude ==  outside.longitude && points.elementAt(i+1).longitude ==  outside.longitude) {
                continue;
            }
            if (segmentsIntersect(points.elementAt(i), points.elementAt(i+1), outside, test)) {
                ssc++;
            }
        }
        // One crossing means inside; zero or two mean outside.
        inside = ssc % 2 == 1;

        return inside;
    }

    public RegionPolygon() {

    }

    /**
     * pointsSeparator splits the text into points and pointLatLonSep splits each point into its
     * two numbers; both are regular expressions because String.split is used. pointMode says which
     * number comes first. Empty pieces and pieces without exactly two parts are skipped. A number
     * that fails to parse clears every point collected so far and stops the loop, leaving an empty
     * polygon.
     */
    public RegionPolygon(String points_wkt, String pointsSeparator, String pointLatLonSep, PointMode pointMode) {
        this();
        if (StringUtils.isEmpty(points_wkt)) {
            return;
        }
        String[] wkt = points_wkt.split(pointsSeparator);
        if (wkt.length <= 0) {
            return;
        }
        for (int i = 0; i < wkt.length; i++) {

            String point = wkt[i];
            if (StringUtils.isEmpty(point)) {
                continue;
            }
            try {
                String[] pointArr = point.split(pointLatLonSep);
                if (pointArr.length == 2) {
                    double p1 = Double.parseDouble(pointArr[0]);
                    double p2 = Double.parseDouble(pointArr[1]);
                    if (pointMode == PointMode.lat_lon) {
                        points.add(new GeoPoint2(p1, p2));
                    }
                    else {
                        points.add(new GeoPoint2(p2, p1));
                    }
                }
            } catch (NumberFormatException ex) {
                LogHelper.logException(ex);
                this.points.clear();
                break;
            }

        }
    }

    public boolean contains(double lat, double lon) {
        // Fewer than three vertices cannot enclose an area, so such polygons, including ones
        // emptied by a parse error, contain nothing.
        if (points.size() <= 2) {
            return false;
        }
        return isInside(points, new GeoPoint2(lat, lon));
    }
}
