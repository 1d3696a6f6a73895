/*
 * Supplies osmdroid's ResourceProxy from an Android Context. Screen density comes from the display
 * metrics, every bitmap or drawable request returns the same ic_empty placeholder whatever id is
 * asked for, and a string request returns the enum constant's name.
 */
package ru.calbeto.maximaclient.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.ResourceProxy;

import ru.calbeto.maximaclient.org2947.disp2.R;

public class MapResourceProxy implements ResourceProxy {

	Context context;

	int placeholderIcon = R.drawable.ic_empty;

	public MapResourceProxy(Context context) {
		// Rejects a null context at construction, before any resource lookup can use it.
		if (null == context)
			throw new IllegalArgumentException("Context is NULL");
		this.context = context;
	}

	@Override
	public float getDisplayMetricsDensity() {
		return context.getResources().getDisplayMetrics().density;
	}

	@Override
	public Bitmap getBitmap(bitmap pResId) {
		return BitmapFactory.decodeResource(context.getResources(), placeholderIcon);
	}

	@Override
	public Drawable getDrawable(bitmap pResId) {
		return context.getResources().getDrawable(placeholderIcon);
	}

	@Override
	public String getString(string pResId) {
		return pResId.name();
	}

	@Override
	public String getString(string pResId, Object... formatArgs) {
		// The constant's name serves as the format pattern for formatArgs.
		return String.format(getString(pResId), formatArgs);
	}
}
