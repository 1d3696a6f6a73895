/*
 * Adapter that lists TitledOption titles from its own copy of the given vector. getItemId returns
 * each option's id, and each row's text view also carries that id as its tag.
 */
package ru.calbeto.maximaclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.option.TitledOption;
import ru.calbeto.maximaclient.org2947.disp2.R;

public class ServiceDeskCategoryAdapter extends BaseAdapter {
	
	/**
	 * The vector is created at declaration, so a null argument to the constructor leaves an empty
	 * list rather than a null one.
	 */
	Vector<TitledOption> items = new Vector<TitledOption>();
	Context context;
	
	public ServiceDeskCategoryAdapter(Context _context, Vector<TitledOption> _items) {
		
		if (_items != null)
		items.addAll(_items);
		
		context = _context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int i) {
		return ((TitledOption)items.elementAt(i)).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		
		if (view == null) {
        	LayoutInflater li = LayoutInflater.from(context);
        	view = li.inflate(R.layout.list_item__service_desk_category_ex, viewGroup, false);
        }
                
        TitledOption item = (TitledOption)getItem(position);
        
        ((TextView)view.findViewById(ru.tinkoff.acquiring.sdk.R.id.text)).setText(
        		item.title);

		// The tag is set again on every bind, so a recycled row carries the id of the option it
		// currently shows.
		view.findViewById(ru.tinkoff.acquiring.sdk.R.id.text).setTag(item.id);
        
        return view;
	}
}
