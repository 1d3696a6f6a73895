package org.osmdroid.bonuspack.a;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Stand-in for OSMBonusPack's Marker (the library is not served here): an icon drawn at a point,
 * anchored at a fraction (u, v) of its size, with a title and an image for its info window.
 */
public class d extends f {
    GeoPoint position;
    float anchorU = 0.5f, anchorV = 1.0f;
    Drawable icon;
    BitmapDrawable image;
    String title;

    public d(MapView mapView, ResourceProxy resourceProxy) {
        super(resourceProxy);
    }

    public void a(GeoPoint position) { this.position = position; }

    public void a(float u, float v) { anchorU = u; anchorV = v; }

    public void a(Drawable icon) { this.icon = icon; }

    public void b(BitmapDrawable image) { this.image = image; }

    public void a(String title) { this.title = title; }

    public void a(e infoWindow) { this.infoWindow = infoWindow; }

    /** Opens the info window above the icon. */
    public void c() {
        if (infoWindow != null && position != null)
            infoWindow.open(this, position, icon == null ? 0 : -(int) (anchorV * icon.getIntrinsicHeight()));
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || icon == null || position == null) return;
        Point p = mapView.getProjection().toPixels(position, new Point());
        int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
        int left = p.x - (int) (anchorU * w), top = p.y - (int) (anchorV * h);
        icon.setBounds(left, top, left + w, top + h);
        icon.draw(canvas);
    }
}
