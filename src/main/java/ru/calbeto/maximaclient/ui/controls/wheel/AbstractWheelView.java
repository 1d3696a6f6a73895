/*
 * Shows the item before the current one, the current one and the one after, and turns touch
 * gestures into item changes. lastPosition and moved carry the drag state from the down event,
 * through the move events, to the up event of one gesture.
 */
package ru.calbeto.maximaclient.ui.controls.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the current item between its two neighbours. Dragging moves the wheel one item per row
 * passed; a tap on a neighbour selects it.
 */
public abstract class AbstractWheelView extends AbstractWheel {

    static final int VISIBLE_ITEMS = 3;

    private float lastPosition;
    private boolean moved;

    public AbstractWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Position of the event along the wheel's axis.
    protected abstract float getMotionPosition(MotionEvent event);

    // Size of one row along the wheel's axis.
    protected abstract int getItemDimension();

    @Override
    protected void rebuildItems() {
        if (viewAdapter == null)
            return;
        for (int i = 0; i < VISIBLE_ITEMS; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            // Existing children are reused, so only the first build adds views. A neighbour index
            // past either end, such as -1 at item 0, gets an empty row from the adapter.
            View v = viewAdapter.getItem(currentItem - 1 + i, old, this);
            v.setAlpha(i == 1 ? 1f : 0.4f);
            if (old == null)
                addView(v);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null)
            return super.onTouchEvent(event);

        // At least 1, so a zero row size cannot divide by zero.
        int step = Math.max(1, getItemDimension());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPosition = getMotionPosition(event);
                moved = false;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                notifyScrollingStarted();
                break;

            case MotionEvent.ACTION_MOVE:
                // Counts whole rows passed, truncated. With step 50, a drag from 200 up to 90
                // gives shift 2, lastPosition becomes 100, and the 10 left over count toward the
                // next row; the new index is clamped to the items.
                int shift = (int) ((lastPosition - getMotionPosition(event)) / step);
                if (shift != 0) {
                    moved = true;
                    lastPosition -= shift * step;
                    int index = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, currentItem + shift));
                    setCurrentItem(index);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only an up with no row change counts as a tap. Position 120 with step 50 picks
                // row 2, the item after the current one; CANCEL only ends scrolling.
                if (!moved && event.getAction() == MotionEvent.ACTION_UP)
                    setCurrentItem(currentItem - 1 + (int) (getMotionPosition(event) / step));
                notifyScrollingFinished();
                break;
        }
        return true;
    }
}
