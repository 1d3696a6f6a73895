/*
 * Adapter that shows news items, newest first, from its own vector, which is filled with a copy of
 * the initial items. addNewMessages puts incoming items that are not already present at the top.
 * setHtmlEnabled chooses between plain text and Html.fromHtml rendering of title and content.
 */
package ru.calbeto.maximaclient.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.org2947.disp2.R;

public class MessageAdapter extends BaseAdapter {
	
	Vector<NewsItem> items;
	Context context;
	boolean html;

	public MessageAdapter(Context _context, Vector<NewsItem> _items) {
		
		// The items are copied into a new vector, so later changes to the caller's vector do not
		// affect the list.
		items = new Vector<NewsItem>();
		
		if (_items != null)
		items.addAll(_items);
		
		context = _context;
	}
	
	public void addNewMessages(Vector<NewsItem> _new_items) {
		
		// Duplicates are removed from a copy, so the caller's vector stays unchanged.
		Vector<NewsItem> news = new Vector<NewsItem>();
		
		news.addAll(_new_items);
		
		int i, j;
		
		NewsItem n;
		
		// The loop walks backward so that removeElementAt(i) does not shift the items still to be
		// checked. Items with id 0 never count as duplicates. Example: existing ids {5, 7} and
		// incoming {7, 8, 0} keep 8 and 0, which gives {8, 0, 5, 7}.
		for (i=news.size()-1; i>=0; i--) {
			
			n = (NewsItem)news.elementAt(i);
			
			for (j=0; j<items.size(); j++) {
			
				if (n.id == ((NewsItem)items.elementAt(j)).id && n.id != 0) {
					news.removeElementAt(i);
					break;
				}
			}
		}
		
		// The list is notified only when at least one item was actually added.
		if (news.size() > 0) {
			items.addAll(0, news);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * There is no notify here; the change takes effect the next time rows are bound.
	 */
	public void setHtmlEnabled(boolean _html) {
		html = _html;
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
		// The row id is the news item id, so items without an id all report 0.
		return ((NewsItem)items.elementAt(i)).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		
		if (view == null) {
        	LayoutInflater li = LayoutInflater.from(context);
        	view = li.inflate(R.layout.list_item__message, viewGroup, false);
        }
                
        NewsItem item = (NewsItem)getItem(position);
        
		if (html) {
			((TextView)view.findViewById(ru.tinkoff.acquiring.sdk.R.id.title)).setText(Html.fromHtml(item.title));
			((TextView)view.findViewById(R.id.content)).setText(Html.fromHtml(item.content));
		} else {
			((TextView)view.findViewById(ru.tinkoff.acquiring.sdk.R.id.title)).setText(item.title);
			((TextView)view.findViewById(R.id.content)).setText(item.content);
		}

        return view;
	}
}
