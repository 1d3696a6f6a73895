/*
 * Adapter for picking several contacts: each row shows a contact's name and phone, plus a check
 * mark when the contact is in the separate selected vector. toggleSelection adds or removes a
 * contact, redraws the list and hands the selected vector to the listener. clearSelection empties
 * the selection without calling the listener. Membership is decided by contains, so it depends on
 * Contact equality.
 */
package ru.calbeto.maximaclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.contacts.Contact;
import ru.calbeto.maximaclient.org2947.disp2.R;

public class ContactSelectionAdapter extends BaseAdapter {
    private SelectionListener listener;

    public interface SelectionListener {
        void onSelectionChanged(Vector<Contact> selected);
    }

    Context context;
    private List<Contact> items;
    private Vector<Contact> selected;

    public ContactSelectionAdapter(Context _context) {
        this.context = _context;
        selected = new Vector();

        items = new Vector();
    }

    /**
     * Returns the adapter's own vector, so later toggles also show up in what callers hold.
     */
    public Vector<Contact> getSelected() {
        return selected;
    }

    /**
     * The selection is not cleared here, so contacts selected before stay in the selected vector
     * even when the new list no longer contains them.
     */
    public void setItems(List<Contact> items) {
        this.items = items;
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * contains and remove both use Contact equality; the listener receives the live selected
     * vector rather than a snapshot.
     */
    public void toggleSelection(Contact item) {
        if (selected.contains(item)) {
            selected.remove(item);
        } else {
            selected.add(item);
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();
        if (listener != null) {
            listener.onSelectionChanged(selected);
        }
    }

    /**
     * Unlike toggleSelection, this does not notify the SelectionListener.
     */
    public void clearSelection() {
        selected.removeAllElements();
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so it is not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Contact item = (Contact) getItem(position);

        if (view == null) {
            LayoutInflater li = LayoutInflater.from(context);
            view = li.inflate(R.layout.list_item__contact__with_selection, viewGroup, false);
        }

        // The check mark is set on every bind, so recycled rows never keep the state of a previous
        // contact.
        if (selected.contains(item))
            view.findViewById(R.id.check).setVisibility(View.VISIBLE);
        else
            view.findViewById(R.id.check).setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.name)).setText(item.getName());
        ((TextView)view.findViewById(R.id.phone)).setText(item.getPhone());

        return view;
    }
}
