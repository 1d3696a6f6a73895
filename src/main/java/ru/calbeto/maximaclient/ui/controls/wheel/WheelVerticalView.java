package ru.calbeto.maximaclient.ui.controls.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The wheel used in layouts: items stacked top to bottom, moved by vertical drags.
 */
public class WheelVerticalView extends AbstractWheelView {

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected float getMotionPosition(MotionEvent event) {
        return event.getY();
    }

    @Override
    protected int getItemDimension() {
        return getChildCount() > 0 ? getHeight() / getChildCount() : 0;
    }
}
