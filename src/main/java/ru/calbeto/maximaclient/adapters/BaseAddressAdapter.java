/*
 * List adapter for addresses that always ends with one extra "add" row after the items. Each row
 * is typed as first, middle, last or add from its position. getView inflates the add layout or the
 * item layout, attaches delete and address click listeners once per inflated view, and then
 * bindView fills the texts and tags the clickable views with the current position. Because the
 * listeners read that tag at click time, a recycled row always reports its current index.
 * Subclasses decide what the clicks do.
 */
package ru.calbeto.maximaclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;

public abstract class BaseAddressAdapter extends BaseAdapter {

    /**
     * Never null after construction, because a null argument is replaced by an empty vector.
     */
    Vector<AddressItem> items;
    Context context;
    LayoutInflater inflater;

    public final int TYPE_FIRST = 0;
    public final int TYPE_MIDDLE = 1;
    public final int TYPE_LAST = 2;
    public final int TYPE_ADD = 3;
    final int TYPE_COUNT = 4;

    boolean editMode = false;

    public BaseAddressAdapter(Context context, LayoutInflater inflater, Vector<AddressItem> addressItems) {
        super();
        this.context = context;
        this.inflater = inflater;
        this.items  = addressItems != null ? addressItems : new Vector<AddressItem>();
    }

    protected abstract void onAddressClick(int index, AddressItem item);
    protected abstract void onDeleteClick(int index, AddressItem item);

    /**
     * Notifies observers so every row is redrawn after the mode changes.
     */
    public void setEditMode(boolean value) {
        this.editMode = value;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One more than the item count for the trailing add row, so an empty list still shows that
        // row.
        return items.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // The add row has no item: it returns null here and -1 as its id.
        return (i == items.size()) ? null : items.elementAt(i);
    }

    @Override
    public long getItemId(int i) {
        return (i == items.size()) ? -1 : i;
    }

    /**
     * Index 0 is checked before the last index, so a single item is TYPE_FIRST. With three items,
     * positions 0 to 3 give first, middle, last and add.
     */
    public int getItemViewType(int i) {
        return (i == items.size()) ? TYPE_ADD : ((i == 0) ? TYPE_FIRST  :
               ((i == items.size() - 1)) ? TYPE_LAST  : TYPE_MIDDLE);

    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    public void bindView(int position, View view) {
        if (getItemViewType(position) != TYPE_ADD) {
            AddressItem item = (AddressItem) getItem(position);
            ((TextView) view.findViewById(R.id.idAddressName)).setText(item.name);
            ((TextView) view.findViewById(R.id.idAddressFullName)).setText(item.fullName);

            View v = view.findViewById(R.id.delete);
            // Position tags let the shared listeners find the right item after the view is reused
            // for another row.
            if (v != null) v.setTag(Integer.valueOf(position));
            v = view.findViewById(R.id.editItem);
            if (v != null) v.setTag(Integer.valueOf(position));
            v = view.findViewById(R.id.address);
            if (v != null) v.setTag(Integer.valueOf(position));
        }

        // Every row is tagged here, including the add row, so both layouts must contain llContent.
        view.findViewById(R.id.llContent).setTag(Integer.valueOf(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Separate view types ensure an add-layout view is only recycled for the add row, so
            // this choice holds for reused views.
            int layoutId = getItemViewType(position) == TYPE_ADD ?
                           R.layout.address_to_item__add : R.layout.address_to_item_with_swipe_wo_swipe;

            convertView = inflater.inflate(layoutId, parent, false);
            // Listeners are attached only when a view is first inflated. They capture no position
            // and read it from the tag at click time instead.
            if (getItemViewType(position) != TYPE_ADD) {
                View c = convertView.findViewById(R.id.delete);
                if (c != null) c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Any failure, such as a missing tag or an index past the list, is
                            // sent to ErrorReporter rather than thrown.
                            int pos = (Integer) view.getTag();
                            onDeleteClick(pos, items.elementAt(pos));
                        } catch (Exception ex) {
                            ErrorReporter.report(context, ex);
                        }
                    }
                });
                c = convertView.findViewById(R.id.address);
                if (c != null) c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            int pos = (Integer) view.getTag();
                            onAddressClick(pos, items.elementAt(pos));
                        } catch (Exception ex) {
                            ErrorReporter.report(context, ex);
                        }
                    }
                });
            }
        }

        bindView(position, convertView);
        return convertView;
    }

}
