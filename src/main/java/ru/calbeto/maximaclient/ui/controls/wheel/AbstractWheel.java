package ru.calbeto.maximaclient.ui.controls.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Vector;

import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ArrayWheelAdapter;

/**
 * A picker of one item out of the adapter's items. Holds the current item and the listeners;
 * subclasses show the items and move the wheel by touch.
 */
public abstract class AbstractWheel extends LinearLayout {

    protected ArrayWheelAdapter<?> viewAdapter;
    protected int currentItem;

    private final Vector<OnWheelChangedListener> changingListeners = new Vector<OnWheelChangedListener>();
    private final Vector<WheelScrollListener> scrollingListeners = new Vector<WheelScrollListener>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        viewAdapter = adapter;
        currentItem = 0;
        removeAllViews();
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index outside the adapter's items is ignored. A change is reported to the changing
     * listeners.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem)
            return;
        int old = currentItem;
        currentItem = index;
        rebuildItems();
        for (OnWheelChangedListener l : changingListeners)
            l.onChanged(this, old, index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    protected void notifyScrollingStarted() {
        for (WheelScrollListener l : scrollingListeners)
            l.onScrollingStarted(this);
    }

    protected void notifyScrollingFinished() {
        for (WheelScrollListener l : scrollingListeners)
            l.onScrollingFinished(this);
    }

    protected abstract void rebuildItems();
}
