package org.osmdroid.bonuspack.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Stand-in for OSMBonusPack's MarkerInfoWindow (the library is not served here): a view inflated
 * from a layout and placed on the map above its marker. The views named bubble_title and
 * bubble_image, when the layout has them, get the marker's title and image.
 */
public class e {
    final MapView mapView;
    final View view;

    public e(int layoutResId, MapView mapView) {
        this.mapView = mapView;
        view = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
    }

    void open(d marker, GeoPoint position, int offsetY) {
        close();
        View title = find("bubble_title");
        if (title instanceof TextView) ((TextView) title).setText(marker.title);
        View image = find("bubble_image");
        if (image instanceof ImageView) ((ImageView) image).setImageDrawable(marker.image);
        mapView.addView(view, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                position, MapView.LayoutParams.BOTTOM_CENTER, 0, offsetY));
    }

    void close() {
        if (view.getParent() != null) mapView.removeView(view);
    }

    private View find(String name) {
        Context context = mapView.getContext();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id == 0 ? null : view.findViewById(id);
    }
}
