/*
 * Builds the preferences step of order creation as one list. The list holds extra options from the
 * create-order process, a time heading, an "as soon" radio item and a date-time wheel editor. Each
 * row is an OptionItem that knows its layout, view type and how to bind itself. OptionsAdapter
 * shows visible items, and a click goes through isClickable, which for several items also flips
 * their own state. onItemSelected then pushes the choice into the CreateOrderProcess, either
 * clearing the date or saving the wheel selection, and redraws the list. The Next button stops the
 * current workflow step.
 */
package ru.calbeto.maximaclient.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import ru.calbeto.maximaclient.app.options.BoolOption;
import ru.calbeto.maximaclient.app.options.ListOption;
import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheelView;
import ru.calbeto.maximaclient.ui.controls.wheel.OnWheelChangedListener;
import ru.calbeto.maximaclient.ui.controls.wheel.WheelScrollListener;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ArrayWheelAdapter2;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class PreferencesFragment extends BaseFragment {

	/**
	 * Calendar date for one date wheel entry; bindView compares it field by field with
	 * selectedDate to find the wheel position.
	 */
	class DateValue
	{
		public DateValue(int y, int m, int d) {
			year = y; month = m; day =d;
		}
		
		public int year, month, day;
	}
	
	/**
	 * Row with a text label; textId names the TextView inside layoutId that receives the text.
	 * View type 0 is shared with the plain OptionItem.
	 */
	class TextOptionItem extends OptionItem {
		String text;
		int textId;
		
		public TextOptionItem(String text, int layoutId, int textId) {
			super(layoutId);
			this.text = text;
			this.textId = textId;
		}
		
		@Override
		public void bindView(View v) {
			super.bindView(v);
			
			TextView tv = (TextView)v.findViewById(textId);
			tv.setText(text);
		}

		@Override
		public int getViewType() {
			return 0;
		}
	}

	/**
	 * Row for a list option, showing its name and, in selectedItem, its current display value. A
	 * click opens the extra list through the process, and onItemSelected returns before the
	 * adapter refresh.
	 */
	class ListOptionItem extends TextOptionItem {
		ListOption option;
		
		public ListOptionItem(ListOption option) {
			super(option.getUname(), R.layout.list_item__list, R.id.text);
			this.option = option;
		}

		@Override
		public void bindView(View v) {
			super.bindView(v);
			TextView tv = (TextView)v.findViewById(R.id.selectedItem);
			tv.setText(option.getDisplayValue());
		}

		@Override
		public boolean isClickable() {
			return true;
		}

		@Override
		public int getViewType() {
			return 4;
		}
	}
	
	/**
	 * Row for a yes/no option whose icon shows the on or off picture for the current value.
	 */
	class BooleanOptionItem extends TextOptionItem {
		BoolOption option;
		
		public BooleanOptionItem(BoolOption option) {
			super(option.getUname(), R.layout.list_item__check_button, R.id.text);
			this.option = option;
		}
		
		@Override
		public void bindView(View v) {
			super.bindView(v);
			
			ImageView iv = (ImageView)v.findViewById(R.id.icon);
			
			//fill icons
			int resId = option.isValue() ? R.drawable.turnon : R.drawable.turnoff;
			Drawable img = getResources().getDrawable(resId);
			iv.setImageDrawable(img);
		}

		@Override
		public int getViewType() {
			return 1;
		}

		/**
		 * Asking for clickability toggles the option as a side effect, so every call flips the
		 * value. onItemSelected calls it once per click and then refreshes the list, which redraws
		 * the icon.
		 */
		@Override
		public boolean isClickable() {
			option.setValue(!option.isValue());
			return true;
		}
	}
	
	/**
	 * Three wheels (date, hour, minute) for choosing an order time no earlier than a computed
	 * earliest moment. enabled tells whether the timed choice is active, and wheel changes are
	 * written to the process only then. selectedDate holds {year, 1-based month, day, hour,
	 * minute} between binds.
	 */
	class DateTimeEditorItem extends OptionItem {		
		boolean enabled;
		/**
		 * Wheels are looked up and filled on the first bind only; later binds just move them to
		 * selectedDate.
		 */
		boolean initialized = false;
		int[] selectedDate;
		
		int year, month, day;
		int hour, hourIndex;
		int minute, minuteIndex;
		
		/**
		 * A wheel position is an index into these lists: the hour index equals the hour value, and
		 * the minute index is the minute divided by five.
		 */
		final Vector<String> hours = new Vector<String>(Arrays.asList(new String[] { "0", "1", "2", "3", "4", "5", "6", "7", 
				"8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23" }));
		final Vector<String> minutes = new Vector<String>(Arrays.asList(new String[] { "00", "05", "10", "15", "20",
				"25", "30", "35", "40", "45", "50", "55" }));
		
		private AbstractWheelView dateWheel;
		private AbstractWheelView hourWheel;
		private AbstractWheelView minuteWheel;
		
		/**
		 * Parallel lists: dayLabels[i] is the text on the date wheel and dates[i] is the date it
		 * stands for.
		 */
		Vector<String> dayLabels;
		Vector<DateValue> dates;
		
		/**
		 * With "as soon" selected, wheel moves stay on the wheels and are not saved to the
		 * process.
		 */
		private final void onWheelChanged() {
			if (!enabled)
				return;
			
			saveSelection();
		}
		
		private void initWheels() {
			dayLabels = new Vector<String>();
			dates = new Vector<DateValue>();
			
			// The earliest selectable time is found this way. The current minute is moved up to
			// the next multiple of five and 20 minutes are added, e.g. 14:07 becomes 14:10 and
			// then 14:30, and 14:05 becomes 14:30. Calendar carries any overflow into the hour
			// and date.
			Calendar c = Calendar.getInstance();
			int today = c.get(Calendar.DAY_OF_MONTH);
			int min = c.get(Calendar.MINUTE);
			int z = min%5;
			c.add(Calendar.MINUTE, 5-z);
			c.add(Calendar.MINUTE, 20);
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
			// If rounding pushed past midnight, the earliest date is tomorrow, so shift labels
			// index 0 as tomorrow and starts dates at index 1. For example 23:50 gives 23:55, then
			// 00:15 the next day, so shift is 1.
			int shift = (day != today) ? 1 : 0;
			hour = c.get(Calendar.HOUR_OF_DAY);
			// hourIndex and minuteIndex mark the earliest allowed time on date index 0 (the earliest date).
			// The listeners below keep the wheels from going earlier.
			hourIndex = hours.indexOf("" + hour);
			// After rounding, the minute is a multiple of five from 0 to 55, the range the minutes
			// list covers.
			minute = c.get(Calendar.MINUTE);
			minuteIndex = minutes.indexOf(StringUtils.twoDigits(minute));
			
			// cc starts at the earliest moment and the loop below advances it one day per entry.
			Calendar cc = new GregorianCalendar();
			cc.set(Calendar.YEAR, year);
			cc.set(Calendar.MONTH, month);
			cc.set(Calendar.DATE, day);
			cc.set(Calendar.HOUR_OF_DAY, hour);
			cc.set(Calendar.MINUTE, minute);
	        
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
			// 32 entries from the earliest date, each one day after the last: "today", "tomorrow",
			// then dates formatted as dd.MM.yyyy.
			for (int i = 0; i < 32; ++i)
			{
				if (i + shift == 0)
					dayLabels.add(getString(R.string.today));
				else if (i + shift == 1)
					dayLabels.add(getString(R.string.tomorrow));
				else
					dayLabels.add(formatter.format(cc.getTime()));
				
				// Adding one turns Calendar's 0-based month into the month kept in DateValue.
				dates.add(new DateValue(cc.get(Calendar.YEAR), cc.get(Calendar.MONTH)+1, cc.get(Calendar.DAY_OF_MONTH)));
				cc.add(Calendar.DATE, 1);
			}
			
	        //set up adapters
	        ArrayWheelAdapter2<String> dateAdapter = new ArrayWheelAdapter2<String>(getActivity(), dayLabels);
	        dateAdapter.setItemResource(R.layout.wheel_item);
	        dateAdapter.setItemTextResource(R.id.text);
	        dateWheel.setViewAdapter(dateAdapter);
	        
	        ArrayWheelAdapter2<String> hourAdapter = new ArrayWheelAdapter2<String>(getActivity(), hours);
	        hourAdapter.setItemResource(R.layout.wheel_item);
	        hourAdapter.setItemTextResource(R.id.text);
	        hourWheel.setViewAdapter(hourAdapter);
	        
	        ArrayWheelAdapter2<String> minuteAdapter = new ArrayWheelAdapter2<String>(getActivity(), minutes);
	        minuteAdapter.setItemResource(R.layout.wheel_item);
	        minuteAdapter.setItemTextResource(R.id.text);
	        minuteWheel.setViewAdapter(minuteAdapter);
	                 
	        // Start at the earliest allowed moment; bindView may move the wheels again right after
	        // this.
	        dateWheel.setCurrentItem(0);
	        hourWheel.setCurrentItem(hourIndex);
	        minuteWheel.setCurrentItem(minuteIndex);
	        
	        // When the date wheel comes back to the earliest date, hour and minute are raised to
	        // the earliest time. For example, with 14:30 earliest, 09:15 becomes 14:30 and 14:10
	        // becomes 14:30.
	        dateWheel.addChangingListener(new OnWheelChangedListener() {
				
				@Override
				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
					try {
						if (newValue == 0) {
							if (hourWheel.getCurrentItem() < hourIndex) {
								hourWheel.setCurrentItem(hourIndex);
								minuteWheel.setCurrentItem(minuteIndex);
							}
							if (hourWheel.getCurrentItem() == hourIndex && minuteWheel.getCurrentItem() < minuteIndex)
								minuteWheel.setCurrentItem(minuteIndex);	
						}
						
						onWheelChanged();
					} catch (Exception ex) {
						LogHelper.logException(ex);
					}
				}
			});

	        // Hour and minute are checked only when scrolling ends, so the wheels can pass through
	        // earlier times while moving and then snap back. The hour is reset with hour as the
	        // item index, which works because each hours entry sits at the index of its own value.
	        hourWheel.addScrollingListener(new WheelScrollListener() {
				
				@Override
				public void onScrollingStarted(AbstractWheel wheel) {
				}
				
				@Override
				public void onScrollingFinished(AbstractWheel wheel) {
					try {
						int wheelHour = wheel.getCurrentItem();
						if (dateWheel.getCurrentItem() == 0 && wheelHour < hourIndex) {
							hourWheel.setCurrentItem(hour);	
							minuteWheel.setCurrentItem(minuteIndex);
						}
						
						if (dateWheel.getCurrentItem() == 0 && hourWheel.getCurrentItem() == hourIndex && minuteWheel.getCurrentItem() < minuteIndex)
							minuteWheel.setCurrentItem(minuteIndex);
						
						onWheelChanged();
					} catch (Exception ex) {
						LogHelper.logException(ex);
					}
				}
			});
			
	        // On the earliest date and hour, a minute below minuteIndex is raised to it. In every
	        // case the position is then saved if the editor is enabled.
	        minuteWheel.addScrollingListener(new WheelScrollListener() {
				
				@Override
				public void onScrollingStarted(AbstractWheel wheel) {
				}
				
				@Override
				public void onScrollingFinished(AbstractWheel wheel) {
					try {
						int wheelMinute = wheel.getCurrentItem();
						if (dateWheel.getCurrentItem() == 0 && hourWheel.getCurrentItem() == hourIndex && wheelMinute < minuteIndex)
							minuteWheel.setCurrentItem(minuteIndex);
						
						onWheelChanged();	
					} catch (Exception ex) {
						LogHelper.logException(ex);
					}
				}
			});
		}
			
		public DateTimeEditorItem(boolean enabled) {
			super(R.layout.list_item__datetimeeditor);
			this.enabled = enabled;
		}
		
		@Override
		public void bindView(View v) {
			super.bindView(v);
			
			//initialize wheels
			if (!initialized)
			{
				dateWheel = (AbstractWheelView) v.findViewById(R.id.wvDate);
				hourWheel = (AbstractWheelView) v.findViewById(R.id.wvHour);
				minuteWheel = (AbstractWheelView) v.findViewById(R.id.wvMinute);
				
				initWheels();
				
				initialized = true;
			}
			
			// With nothing remembered, the process's stored date parts are used; they are null
			// when no date is set.
			if (selectedDate == null)
				selectedDate = getOrderProcess().getDateTimeParts();
			if (selectedDate != null) {
				int year = selectedDate[0];
				int month = selectedDate[1];
				int day = selectedDate[2];
				int hour = selectedDate[3];
				int minute = selectedDate[4];
	
				// A date outside the 32 listed days matches no entry and leaves the date wheel
				// where it was.
				for (int i = 0; i < dates.size(); ++i)
				{
					DateValue date  = dates.elementAt(i);
					if (date.year == year && date.month == month && date.day == day)
					{
						dateWheel.setCurrentItem(i);
						break;
					}
				}
	
				hourWheel.setCurrentItem(hours.indexOf("" + hour));
				minuteWheel.setCurrentItem(minutes.indexOf(StringUtils.twoDigits(minute)));
	
				// Rebuilt from the parts just read so that later binds reuse them. onWheelChanged
				// then writes the wheel positions to the process if the editor is enabled.
				selectedDate = new int[] { year, month, day, hour, minute };
				
				onWheelChanged();
			} else {
		        // No date anywhere, so show the earliest allowed moment.
		        dateWheel.setCurrentItem(0);
		        hourWheel.setCurrentItem(hourIndex);
		        minuteWheel.setCurrentItem(minuteIndex);
			}
			
			ImageView iv = (ImageView)v.findViewById(R.id.icon);
			int resId = enabled ? R.drawable.optionfull : R.drawable.optionempty;
			Drawable img = getResources().getDrawable(resId);
			iv.setImageDrawable(img);

			View priceContainerView = v.findViewById(R.id.price_container);
			// The price container is shown only while the timed choice is enabled.
			priceContainerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		
		/**
		 * Switching drops the remembered date, so the next bind reloads it from the process.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			this.selectedDate = null;
		}

		public void setSelectedDate(int[] date) {
			this.selectedDate = date;
		}

		/**
		 * The first click on a disabled editor enables it and counts as handled; a click on an
		 * enabled one falls to OptionItem and is ignored.
		 */
		@Override
		public boolean isClickable() {
			if (!enabled)
			{
				enabled = true;
				return true;
			}
			
			return super.isClickable();
		}

		public void clearSelection() {
			this.selectedDate = null;
		}
		
		/**
		 * Reads the three wheel positions and sends them to the process with the month minus one,
		 * while selectedDate keeps the month as stored in dates. For example, a date entry with
		 * month 3 goes to setDateTime as 2.
		 */
		public void saveSelection() {
			DateValue d  = dates.elementAt(dateWheel.getCurrentItem());
			int hour = Integer.parseInt(hours.elementAt(hourWheel.getCurrentItem()));
			int minute = Integer.parseInt(minutes.elementAt(minuteWheel.getCurrentItem()));
			
			getOrderProcess().setDateTime(d.year, d.month-1, d.day, hour, minute);
			selectedDate = new int[] { d.year, d.month, d.day, hour, minute };
		}

		@Override
		public int getViewType() {
			return 3;
		}
	}
	
	/**
	 * Single-choice row; here only the "as soon" item uses it.
	 */
	class RadioOptionItem extends TextOptionItem {
		boolean selected;
		
		public RadioOptionItem(String text, boolean selected) {
			super(text, R.layout.list_item__radio_button, R.id.text);
			this.selected = selected;
		}
		
		@Override
		public void bindView(View v) {
			super.bindView(v);
			
			ImageView iv = (ImageView)v.findViewById(R.id.icon);
			
			//fill icons
			int resId = selected ? R.drawable.optionfull : R.drawable.optionempty;
			Drawable img = getResources().getDrawable(resId);
			iv.setImageDrawable(img);
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		@Override
		public int getViewType() {
			return 2;
		}

		/**
		 * Clicking an unselected item selects it and is handled. Clicking the selected one does
		 * nothing, so "as soon" is turned off only through the date editor.
		 */
		@Override
		public boolean isClickable() {
			if (!selected)
			{
				selected = true;
				return true;
			}
				
			return super.isClickable();
		}
	}
	
	/**
	 * Base row holding a layout id, a visibility flag, a view type for view recycling and a click
	 * hook; it is never clickable and binds nothing.
	 */
	class OptionItem {
		boolean visible;
		int layoutId;
		
		public OptionItem(int layoutId) {
			this.layoutId = layoutId;
			this.visible = true;
		}

		public int getLayoutId() {
			return layoutId;
		}
		
		public void bindView(View v) {
			
		}
		
		public boolean isVisible() {
			return visible;
		}
		
		public int getViewType() {
			return 0;
		}
		
		public boolean isClickable() {
			return false;
		}
	}
	
	/**
	 * Maps list positions to visible items only: position p is the p-th item whose isVisible is
	 * true. No shown code clears visible, so positions currently match indices in items.
	 */
	class OptionsAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Vector<OptionItem> items;
		/**
		 * Covers the view types 0 to 4 used by the items; ListView needs every getItemViewType
		 * result to be below this count.
		 */
		int viewTypeCount = 5;
		
		public OptionsAdapter(LayoutInflater inflater,
				Vector<OptionItem> items) {
			super();
			this.inflater = inflater;
			this.items = items;
		}

		@Override
		public int getCount() {
			return countVisibleItems();
		}

		private int countVisibleItems() {
			int k = 0;
			for (int i = 0; i < items.size(); ++i) {
				if (items.elementAt(i).isVisible())
					k++;
			}
			
			return k;
		}

		/**
		 * Counts position down over the visible items; returns null when position is past the last
		 * visible one.
		 */
		@Override
		public Object getItem(int position) {
			for (int i = 0; i < items.size(); ++i) {
				if (items.elementAt(i).isVisible()) {
					if (position == 0)
						return items.elementAt(i);
					position--;
				}
			}
			
			return null;
		}

		/**
		 * The id is the item's index in items, hidden items included; a position out of range
		 * gives 0.
		 */
		@Override
		public long getItemId(int position) {
			long result = 0;
			
			for (int i = 0; i < items.size(); ++i) {
				if (items.elementAt(i).isVisible()) {
					if (position == 0) {
						result = i;
						break;
					}
					position--;
				}
			}
			
			return result;
		}

		@Override
		public int getItemViewType(int position) {
			return ((OptionItem)getItem(position)).getViewType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OptionItem item = (OptionItem) getItem(position);
			
			View v = convertView == null ? 
					inflater.inflate(item.getLayoutId(), parent, false) : 
					convertView;
			item.bindView(v);
			
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}
		
	}
	
	RadioOptionItem asSoonItem;
	DateTimeEditorItem dateTimeItem;
	OptionsAdapter adapter;
	
	/**
	 * isClickable both filters the click and updates state, so it has to run first. Choosing "as
	 * soon" disables the editor and clears the process date with all zeros. Choosing the editor
	 * deselects "as soon", reloads the process date and saves the wheel positions. Boolean items
	 * were already toggled by isClickable and only need the redraw.
	 */
	private void onItemSelected(OptionItem item) {
		if (!item.isClickable())
			return;
		
		if (asSoonItem == item)
		{
			dateTimeItem.setEnabled(false);
			dateTimeItem.clearSelection();
			getOrderProcess().setDateTime(0, 0, 0, 0, 0);
		}
		else if (dateTimeItem == item) {
			asSoonItem.setSelected(false);
			dateTimeItem.setSelectedDate(getOrderProcess().getDateTimeParts());
			dateTimeItem.saveSelection();
		} else if (item instanceof ListOptionItem) {
			getOrderProcess().openExtraList(((ListOptionItem)item).option);
			return;
		}
		
		adapter.notifyDataSetChanged();
	}
	
	public static PreferencesFragment newInstance() {
		PreferencesFragment fragment = new PreferencesFragment();
		return fragment;
	}
	
	/**
	 * Next stops the current workflow step; WorkflowController decides what comes after it.
	 */
	private void resetSelection() {
		WorkflowController.getInstance().stopCurrent();
	}

	/**
	 * Syncs the two time items with the process: a set date enables the editor with its parts,
	 * otherwise "as soon" is selected. The parts are then read again and applied, or the selection
	 * is cleared when there are none.
	 */
	private void refreshSelection() {
		CreateOrderProcess process = getOrderProcess();
		if (process.isDateSet()) {
			asSoonItem.setSelected(false);
			dateTimeItem.setEnabled(true);
			dateTimeItem.setSelectedDate(process.getDateTimeParts());
		} else {
			asSoonItem.setSelected(true);
			dateTimeItem.setEnabled(false);
			dateTimeItem.clearSelection();
		}

		int[] parts = getOrderProcess().getDateTimeParts();
		
		if (parts == null)
		{
			dateTimeItem.clearSelection();
			return;
		}
		
		dateTimeItem.setSelectedDate(parts);
	}
	
	private CreateOrderProcess orderProcess;
	/**
	 * Looked up once from WorkflowController and cached for later calls.
	 */
	CreateOrderProcess getOrderProcess()
	{
		if (orderProcess == null)
			orderProcess = (CreateOrderProcess)WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
		return orderProcess;
	}

	@Override
	protected void openMainNavigation() {
		try 
		{
			WorkflowController.getInstance().goBack();
		} 
		catch (Exception ex) {
			ErrorReporter.show(getActivity(), ex);
		}

	}

	@Override
	public String getTitle() {
		return "Новый заказ: Предпочтения";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment__create_order__preferences_selector, container, false);

		bindNavigationButton(v);
		
		ListView lv = (ListView)v.findViewById(R.id.preferences);
		adapter = new OptionsAdapter(inflater, new Vector<OptionItem>());

		///the first items are extras!
		Vector<Option> options = getOrderProcess().getExtras();
		if(options !=null) {
			for (Option o : options)
			{
				// The option named tariff, in any letter case, gets no row here. Options that are
				// neither BoolOption nor ListOption are skipped as well.
				if (o.getName().equalsIgnoreCase("tariff"))
					continue;

				if (o instanceof BoolOption)
					adapter.items.add(new BooleanOptionItem((BoolOption)o));
				else if (o instanceof ListOption)
					adapter.items.add(new ListOptionItem((ListOption)o));
			}
		}

		//date, time
		adapter.items.add(new TextOptionItem(getString(R.string.create_order__options__time_title), 
				R.layout.list_item__single_line__text, R.id.text));
		// The fields keep these two rows so that onItemSelected can recognise them by identity.
		adapter.items.add(asSoonItem = new RadioOptionItem(getString(R.string.create_order__options__time__as_soon), true));
		adapter.items.add(dateTimeItem = new DateTimeEditorItem(false));

		
		lv.setAdapter(adapter);
		// Click failures are reported rather than thrown, so one failing option does not break the
		// list.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					OptionItem item = (OptionItem)parent.getItemAtPosition(position);
					onItemSelected(item);	
				} catch (Exception ex) {
					ErrorReporter.report(ex);
				}
			}
		});

		setClickListenerById(v, R.id.btnNext, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				resetSelection();
			}
		});

		// Runs after the items exist, so the first draw already reflects the date held by the
		// process.
		refreshSelection();
		return v;
	}

}
