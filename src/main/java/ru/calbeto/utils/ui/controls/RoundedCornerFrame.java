/*
 * Clips its children to a rounded rectangle with 8 dp corners; the shape is rebuilt from the
 * current size on every draw.
 */
package ru.calbeto.utils.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout, содержимое которого обрезается по скруглённым углам.
 */
public class RoundedCornerFrame extends FrameLayout {

	final Path clip = new Path();
	final float radius;

	public RoundedCornerFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts 8 dp to pixels: on a density of 2.0 the corner radius is 16 px.
		radius = 8 * context.getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The path is rebuilt each frame so a size change since the last draw is followed.
		// restoreToCount afterwards removes the clip for whatever the parent draws next.
		clip.reset();
		clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(clip);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(save);
	}

	/**
	 * Перерисовка после смены содержимого.
	 */
	public void refresh() {
		requestLayout();
		invalidate();
	}
}
