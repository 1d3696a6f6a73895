package org.osmdroid.bonuspack.a;

import android.content.Context;
import android.graphics.Canvas;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for OSMBonusPack's FolderOverlay (the library is not served here): a group of markers
 * drawn as one overlay.
 */
public class b_2 extends Overlay {
    final ArrayList<Overlay> items = new ArrayList<Overlay>();

    public b_2(Context context) {
        super(context);
    }

    public boolean a(Overlay item) { return items.add(item); }

    public boolean b(Overlay item) { return items.remove(item); }

    public List<Overlay> a() { return items; }

    public void b() { items.clear(); }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        for (Overlay item : items) {
            if (item instanceof f) ((f) item).draw(canvas, mapView, shadow);
        }
    }
}
