package ru.calbeto.maximaclient.ui.controls.wheel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Items of a wheel taken from an array. Each row is the item resource, its text in the view with
 * the item text id or else in its root; without an item resource, a plain centred TextView.
 */
public class ArrayWheelAdapter<T> {

    protected final Context context;
    protected final List<T> items;
    private int itemResource;
    private int itemTextResource;

    public ArrayWheelAdapter(Context context, T[] items) {
        this(context, Arrays.asList(items));
    }

    protected ArrayWheelAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public int getItemsCount() {
        return items.size();
    }

    /**
     * An index outside the items gives an empty row.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (itemResource != 0) {
                convertView = LayoutInflater.from(context).inflate(itemResource, parent, false);
            } else {
                convertView = new TextView(context);
                ((TextView) convertView).setGravity(Gravity.CENTER);
            }
        }
        TextView text = (TextView) (itemTextResource != 0 ? convertView.findViewById(itemTextResource) : convertView);
        text.setText(index >= 0 && index < items.size() ? String.valueOf(items.get(index)) : "");
        return convertView;
    }
}
