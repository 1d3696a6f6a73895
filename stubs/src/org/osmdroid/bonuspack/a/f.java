package org.osmdroid.bonuspack.a;

import android.graphics.Canvas;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Stand-in for OSMBonusPack's overlay that owns an info window (the library is not served here).
 */
public abstract class f extends Overlay {
    e infoWindow;

    public f(ResourceProxy resourceProxy) {
        super(resourceProxy);
    }

    @Override
    protected abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

    /** Closes the info window when it is open. */
    public void g() {
        if (infoWindow != null) infoWindow.close();
    }
}
