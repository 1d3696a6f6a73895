/*
 * Callback that receives each new position as a GeoPoint2.
 */
package ru.calbeto.utils.maps;

import ru.calbeto.maximaclient.app.model.GeoPoint2;

public interface LocationListener2 {

	public void onLocationChanged(GeoPoint2 l);
	
}
