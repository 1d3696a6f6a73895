/*
 * Pairs a vehicle status code with its map position and maps status codes to car icon drawables.
 */
package ru.calbeto.maximaclient.app;

import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org2947.disp2.R;

public final class VehicleStatus {
    public int status;
    public GeoPoint2 position;

    /**
     * Status 1 gives the free-car icon, and 2, 3 and 5 give the busy-car icon; any other code
     * returns 0, which is not a drawable id.
     */
    public static final int iconForStatus(int status) {
        switch (status) {
            case 1:
                return R.drawable.carfree;
            case 5:
            case 3:
            case 2:
                return R.drawable.carbusy;

            default:
                return 0;
        }
    }

    public VehicleStatus(int status, double lat, double lng) {
        this.status = status;
        this.position = new GeoPoint2(lat, lng);
    }
}
