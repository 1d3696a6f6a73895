package ru.calbeto.maximaclient.ui.controls.wheel.adapters;

import android.content.Context;

import java.util.Vector;

/**
 * Items of a wheel taken from a vector; the vector is kept, not copied.
 */
public class ArrayWheelAdapter2<T> extends ArrayWheelAdapter<T> {

    public ArrayWheelAdapter2(Context context, Vector<T> items) {
        super(context, items);
    }
}
