/*
 * Shows the values of one list-type order option as single-choice radio rows. onCreateView loads
 * the ListOption from the create-order workflow process, wraps each value in a RadioOptionItem
 * that is marked selected when its id equals selectedIndex, and gives these rows to
 * OptionsAdapter. Clicking a row toggles it. A newly selected row writes its id into the shared
 * ListOption and clears the other rows, while deselecting restores the option's default, and
 * either way the process's pricing is reset. The adapter exposes only enabled rows and maps
 * visible positions onto its backing vector.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.options.BoolOption;
import ru.calbeto.maximaclient.app.options.ListOption;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;

public class OrderOptionsListFragment extends BaseFragment {
    /**
     * Built in onCreateView, and onOptionClicked reads its rows, so clicks are only handled after
     * the view exists.
     */
    protected OptionsAdapter adapter;
    /**
     * Cached by getWorkflowProcesses, which the default loadOrderOptions calls during
     * onCreateView; onOptionClicked reads this field directly.
     */
    protected CreateOrderProcess workflowProcesses;

    /**
     * The process's own object: selection changes are written into it in place, so the process
     * sees them without a separate save.
     */
    protected ListOption orderOptions;



    public static OrderOptionsListFragment newInstance() {
		OrderOptionsListFragment fragment = new OrderOptionsListFragment();
		return fragment;
	}



    protected int getLayoutId() {
		return R.layout.fragment__create_order__options_new__list_item_selector;
	}


	/**
	 * The row's value is the model item's id, which is later compared with and stored into
	 * selectedIndex; the initial checked state comes from the BoolOption.
	 */
	protected  RadioOptionItem createOptionItem(ru.calbeto.maximaclient.app.model.OptionItem item, BoolOption option) {
        return new RadioOptionItem(
				option.getUname(),
                option.getComment(),
                option.isValue(),
				item.getId()
		);
	}

	/**
	 * Hook with no body, called last in onCreateView with the inflated root.
	 */
	protected  void onViewInflated(View v) {
	};

	protected  void onOptionClicked(OptionItem item) {
        if(item.handleClick()) {
            if(item instanceof RadioOptionItem) {
                RadioOptionItem radioOptionItem = (RadioOptionItem)item;
                // The toggle has already run, so true here means this row was just selected.
                if(radioOptionItem.selected) {
					orderOptions.selectedIndex = radioOptionItem.value;
					// Keeps at most one row checked; each row is cast to RadioOptionItem, so the
					// adapter must hold radio rows only.
					for(OptionItem i: adapter.options) {
						if (item != i) {
							((RadioOptionItem)i).selected = false;
						}
					}
                }
                else {
                    // Clicking the checked row unchecks it, leaving no explicit choice.
                    orderOptions.resetToDefault();
                }
				// Any change of choice invalidates the computed price.
				workflowProcesses.resetPricing();
            }

            // Re-runs bindView on visible rows so the check marks are redrawn.
            adapter.notifyDataSetChanged();
        }
    }



    protected  ListOption loadOrderOptions() {
        return getWorkflowProcesses().getSelectedExtra();
    }


	@Override protected void openMainNavigation() {
		try {
			 WorkflowController.getInstance().goBack();
		} catch (Exception e) {
			ErrorReporter.showError(getActivity(), e);
		}
	}

	@Override public String getTitle() {
		return "Новый заказ: Список параметров заказа (list)" ;
	}

	/**
	 * Looks up the process once and reuses it afterwards.
	 */
	CreateOrderProcess getWorkflowProcesses() {
		if( this.workflowProcesses == null ) {
			this.workflowProcesses = (CreateOrderProcess)WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
		}

		return this.workflowProcesses;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View result = inflater.inflate(getLayoutId(), container, false);
		bindNavigationButton(result);
		final ListView optionValuesView = (ListView) result.findViewById(R.id.optionValues);


		// Must run before the title and rows are built, since both read orderOptions.
		orderOptions = loadOrderOptions();

		final TextView titleText = (TextView)result.findViewById(ru.tinkoff.acquiring.sdk.R.id.title);
		titleText.setText(orderOptions.getUname());

		// The rows are added to this empty vector before setAdapter, so the list starts populated.
		adapter = new OptionsAdapter(inflater, new Vector<>());
		for (int i = 0; i < orderOptions.items.size(); i++) {
			final ru.calbeto.maximaclient.app.model.OptionItem opt = orderOptions.items.elementAt(i);
			// A throwaway BoolOption that only carries the item's name and value into
			// createOptionItem.
			BoolOption sub = new BoolOption("", opt.getName(), false, "");
			sub.setValue(opt.getValue());
			RadioOptionItem optionItem = createOptionItem(opt, sub);
			// Example: with selectedIndex 3, the row built from the item with id 3 is checked.
			if( orderOptions.selectedIndex == opt.getId() ) optionItem.setSelected(true);
            adapter.options.add(optionItem);
		}
		optionValuesView.setAdapter(adapter);
		optionValuesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Goes through the adapter's getItem, so the position counts only enabled
					// rows.
					final OptionItem item = (OptionItem) parent.getItemAtPosition(position);
                    onOptionClicked(item);
				} catch (Exception e) {
					// Failures are only logged; the user sees nothing.
					ErrorReporter.logError(e);
				}
			}
		});

        onViewInflated(result);

		return result;
	}

    /**
     * Base row: the adapter inflates layoutId, shows only rows that are enabled, and treats a
     * false handleClick as "no change", so nothing is redrawn.
     */
    protected class OptionItem  {
        int layoutId;
        boolean enabled;

        public OptionItem(int layoutId) {
            this.layoutId = layoutId;
            this.enabled = true;
        }

        public int getLayoutId() {
            return this.layoutId;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public int getViewType() {
            return 0;
        }

        public void bindView(View result) {

        }

        public boolean handleClick() {
            return false;
        }
    }

    protected class TextOptionItem extends OptionItem {
        String text;
        protected String comment;
        int textViewId;

        public TextOptionItem(String text, String comment, int layoutId, int textViewId) {
            super(layoutId);
            this.text = text;
            this.comment = comment;
            this.textViewId = textViewId;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public void bindView(View result) {
            super.bindView(result);

            final TextView text = (TextView)result.findViewById(textViewId);
            text.setText(this.text);
        }
    }

    /**
     * value holds the id of the option item this row stands for.
     */
    protected class RadioOptionItem extends TextOptionItem {
        boolean selected;
        int value;

        public RadioOptionItem(int layoutId, String text, String comment, boolean selected, int value) {
            super(text, comment, layoutId, ru.tinkoff.acquiring.sdk.R.id.text);
            this.selected = selected;
            this.value = value;
        }

        public RadioOptionItem(String text, String comment, boolean selected, int value) {
            this(R.layout.list_item__radio_button, text, comment, selected, value);
        }

        @Override
        public void bindView(View result) {
            super.bindView(result);

            final ImageView icon = (ImageView)result.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
            // A checked row shows the check-mark drawable, an unchecked row the empty one.
            icon.setImageDrawable(getResources().getDrawable(selected ? R.drawable.cherk_mark : R.drawable.ic_empty));

            // Visibility is set in both branches because a recycled view may still have the state
            // of another row.
            if (StringUtils.isEmpty(comment)) {
                ((TextView)result.findViewById(R.id.comment)).setVisibility(View.GONE);
            } else {
                ((TextView)result.findViewById(R.id.comment)).setVisibility(View.VISIBLE);
                ((TextView)result.findViewById(R.id.comment)).setText(comment);
            }
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean handleClick() {
            // Flips the state and reports a change, so onOptionClicked updates the option and the
            // list.
            selected = !selected;
            return true;
        }
    }


	protected class OptionsAdapter extends BaseAdapter{
		LayoutInflater inflater;
		Vector<OptionItem> options;
		/**
		 * Must stay above every view type the rows return (0 and 1 here).
		 */
		int viewTypeCount = 5;


		public OptionsAdapter(LayoutInflater inflater, Vector<OptionItem> options) {
			this.inflater = inflater;
			this.options = options;
		}

		/**
		 * Disabled rows are left out of the count.
		 */
		private int countVisibleOptions() {
			int result = 0;
			for( int i=0; i < options.size(); i++) {
				if( options.elementAt(i).isEnabled()) {
					result++;
				}
			}
			return result;
		}

		@Override public int getCount() {
			return countVisibleOptions();
		}

		/**
		 * Maps a visible position to a row. Example: rows [A on, B off, C on], index 1 skips A
		 * (pos 0), passes over B and returns C; positions past the end give null.
		 */
		@Override public Object getItem(int index) {
			int pos = index;
			for( int i=0; i < options.size(); i++) {
				if( options.elementAt(i).isEnabled() ) {
					if( pos == 0 ) {
						return options.elementAt(i);
					}
					pos--;
				}
			}
			return null;
		}

		/**
		 * Returns the row's index in the backing vector (2 for C above), or 0 when nothing
		 * matches.
		 */
		@Override public long getItemId(int index) {
			int pos = index;
			for( int i=0; i < options.size(); i++) {
				if( options.elementAt(i).isEnabled() ) {
					if( pos == 0 ) {
						return i;
					}
					pos--;
				}
			}
			return 0;
		}
		

		@Override public int getViewTypeCount() {
			return viewTypeCount;
		}

		/**
		 * Lets the list reuse only views recycled from rows of the same type.
		 */
		@Override public int getItemViewType(int position) {
			final OptionItem item = (OptionItem)getItem(position);
			return item.getViewType();
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View result = convertView;
			final OptionItem item = (OptionItem)getItem(position);
			// A recycled view is reused as it is, so a layout is inflated only for a null
			// convertView; this relies on rows of the same view type sharing a layout.
			if (result == null) {
				result = inflater.inflate(item.getLayoutId(), parent, false);
			}


			item.bindView(result);
			
			return result;
		}
	}




}
