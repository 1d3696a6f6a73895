/*
 * Builds the order-options page: a fixed title row, an "as soon" radio row and a date/time row
 * with three wheels, followed by one row per boolean or list extra taken from the
 * CreateOrderProcess. onCreateView assembles the rows into an OptionsAdapter, wires clicks to
 * onOptionClicked and calls applyOrderState so the radio and date rows match the date already
 * stored in the process. A click first goes to the row's own onClick, which says whether anything
 * changed; onOptionClicked then keeps the radio and date rows mutually exclusive, writes the date
 * to the process or opens a list extra. The date row builds its wheels lazily on first binding,
 * and on the first day they never go earlier than the rounded earliest time.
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import ru.calbeto.maximaclient.app.options.BoolOption;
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

/**
 * Страница выбора доп. параметров при создании заявки
 */
public class CreateOrderOptionsFragment extends BaseFragment {

    /**
     * Обработчики действий для нового заказа
     */
    private CreateOrderProcess processes;

    /**
     * Создаёт новый экземпляр фрагмента
     *
     * @return Возвращает новый экземпляр фрагмента
     */
    public static CreateOrderOptionsFragment newInstance() {
        CreateOrderOptionsFragment result = new CreateOrderOptionsFragment();
        return result;
    }

    /**
     * The adapter holding every row, plus direct references to the radio and date rows. All three
     * are assigned in onCreateView, and onOptionClicked and applyOrderState rely on them being
     * non-null.
     */
    OptionsAdapter asSoonOption;
    RadioOption asSoonOption2;
    DateTimeOption dateTimeOption;

    /**
     * A row whose onClick returns false (the title row, or an already checked radio or date row)
     * causes no action at all. A CheckOption falls through the branches and only triggers the
     * redraw at the end, which refreshes its on/off icon.
     */
    private void onOptionClicked(Option option) {
        if (!option.onClick())
            return;
        // Choosing "as soon" unchecks the date row, drops its remembered selection and zeroes all
        // five date parts in the process.
        if (asSoonOption2 == option) {
            dateTimeOption.setChecked(false);
            dateTimeOption.clearSelection();
            getProcesses().setDateTime(0, 0, 0, 0, 0);
        } else if (dateTimeOption == option) {
            asSoonOption2.setChecked(false);
            dateTimeOption.setSelected(getProcesses().getDateTimeParts());
            dateTimeOption.saveSelection();
        } else if (option instanceof ListOption) {
            getProcesses().openExtraList(((ListOption)option).order);
            return;
        }

        asSoonOption.notifyDataSetChanged();
    }

    /**
     * Включает как дату/время соответствующий пункт, если установлена дата/время,
     *  и выключает остальные или включает асап, если дата/время не установлены
     *
     */
    private void applyOrderState() {
        // isDateSet decides which of the two rows is checked, but the remembered wheel selection
        // follows getDateTimeParts alone: when parts are non-null they are kept even if the radio
        // row ended up checked. It runs at the end of onCreateView, so the first binding of the
        // rows already sees this state.
        if (getProcesses().isDateSet()) {
            asSoonOption2.setChecked(false);
            dateTimeOption.setChecked(true);
            dateTimeOption.setSelected(getProcesses().getDateTimeParts());
        } else {
            asSoonOption2.setChecked(true);
            dateTimeOption.setChecked(false);
            dateTimeOption.clearSelection();
        }
        int[] parts = getProcesses().getDateTimeParts();
        if (parts == null) {
            dateTimeOption.clearSelection();
            return;
        }
        dateTimeOption.setSelected(parts);
    }

    /**
     * Получить обработчики действий для нового заказа
     * @return Возвращает обработчики действий для нового заказа
     */
    CreateOrderProcess getProcesses() {
        // Looked up once from the WorkflowController singleton and cached; the result can be null,
        // which onCreateView checks before building the extras.
        if (processes == null)
            processes = (CreateOrderProcess) WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
        return processes;
    }

    /**
     * Positions count only enabled options. For rows [A enabled, B disabled, C enabled], position
     * 1 gives C and item id 2 (its index in options). Every option built here starts enabled and
     * nothing in this class clears the flag, so positions currently equal indexes.
     */
    class OptionsAdapter extends BaseAdapter {

        Vector<Option> options;
        LayoutInflater inflater;

        public OptionsAdapter(LayoutInflater inflater, Vector<Option> options) {
            this.inflater = inflater;
            this.options = options;
        }

        private int countVisibleItems() {
            int cnt = 0;
            for(int i = 0; i < options.size(); i++)
                if (options.elementAt(i).isEnabled())
                    cnt++;
            return cnt;
        }

        @Override
        public int getCount() {
            return countVisibleItems();
        }

        @Override
        public Object getItem(int i) {
            for(int n = 0; n < options.size(); n++)
                if (options.elementAt(n).isEnabled()) {
                    if (i == 0)
                        return options.elementAt(n);
                    i--;
                }
            return null;
        }

        @Override
        public long getItemId(int i) {
            for(int n = 0; n < options.size(); n++)
                if (options.elementAt(n).isEnabled()) {
                    if (i == 0)
                        return n;
                    i--;
                }
            // Past the last enabled row the id falls back to 0, the same value as the first row's
            // index.
            return 0;
        }

        /**
         * Five view types are declared because getViewType returns 0 (title text), 1 (check), 2
         * (radio), 3 (date/time) and 4 (list). A new row kind with a new type number must raise
         * this count.
         */
        int countVisibleItems = 5;

        @Override
        public int getItemViewType(int i) {
            return ((Option)getItem(i)).getViewType();
        }

        @Override
        public int getViewTypeCount() {
            return countVisibleItems;
        }

        /**
         * A recycled view is reused as is, so recycling depends on every row of one view type
         * using the same layout; bindView then overwrites all row-specific content.
         */
        @Override
        public View getView(int i, View backgroundView, ViewGroup viewGroup) {
            Option item = (Option) getItem(i);
            View result = backgroundView;
            if (result == null) {
                result = inflater.inflate(item.getLayoutId(), viewGroup, false);
            }
            item.bindView(result);
            return result;
        }
    }

    /**
     * Base row: the layout to inflate, an enabled flag for the adapter, and an onClick that
     * returns false to mean "nothing changed, do nothing".
     */
    class Option {
        int layoutId;
        boolean enabled;

        public Option(int layoutId) {
            this.layoutId = layoutId;
            this.enabled = true;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public void bindView(View result) { }
        public boolean isEnabled() { return enabled; }
        public int getViewType() { return 0; }
        public boolean onClick() { return false; }
    }

    class TextOption extends Option {
        public TextOption(String text, int layoutId, int textViewId) {
            super(layoutId);
            this.text = text;
            this.textId = textViewId;
        }

        String text;
        int textId;

        @Override
        public void bindView(View result) {
            super.bindView(result);
            ((TextView)result.findViewById(textId)).setText(text);
        }

        @Override
        public int getViewType() { return 0; }
    }

    class CheckOption extends TextOption {
        BoolOption order;

        /**
         * The row text is the option's uname; the icon reflects the option's current boolean value
         * at each bind.
         */
        public CheckOption(BoolOption t) {
            super(t.getUname(), R.layout.list_item__check_button, R.id.text);
            order = t;
        }

        @Override
        public void bindView(View result) {
            super.bindView(result);
            ((ImageView)result.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(order.isValue()?R.drawable.turnon:R.drawable.turnoff));
        }

        @Override
        public int getViewType() { return 1; }

        @Override
        public boolean onClick() {
            // Toggling an extra changes the order, so the process's pricing is reset; returning
            // true makes the list redraw with the new icon.
            order.setValue(!order.isValue());
            getProcesses().resetPricing();
            return true;
        }
    }

    class ListOption extends TextOption {
        ru.calbeto.maximaclient.app.options.ListOption order;

        /**
         * Shows the option name and, in R.id.selectedItem, its current display value; the value
         * itself is chosen in the list opened by onOptionClicked.
         */
        public ListOption(ru.calbeto.maximaclient.app.options.ListOption t) {
            super(t.getUname(), R.layout.list_item__list, R.id.text);
            order = t;
        }

        @Override
        public void bindView(View result) {
            super.bindView(result);
            ((TextView)result.findViewById(R.id.selectedItem)).setText(order.getDisplayValue());
        }

        @Override
        public int getViewType() { return 4; }

        @Override
        public boolean onClick() {
            // Always true, so that onOptionClicked reaches its ListOption branch and opens the
            // list.
            return true;
        }
    }

    /**
     * The date/time row. selectedValue holds {year, 1-based month, day, hour, minute}; year
     * through minuteIndex hold the earliest allowed moment computed in setupWheels, and hourIndex
     * and minuteIndex are its positions on the hour and minute wheels.
     */
    class DateTimeOption extends Option {

        boolean checked;
        private AbstractWheelView dateWheel, hourWheel, minuteWheel;
        Vector<CalendarDate> dates;
        Vector<String> dateLabels;
        /**
         * Hours are unpadded ("7"), so a position on this wheel always equals the hour value;
         * minutes are two-digit and in steps of 5, so any minute not a multiple of 5 has no
         * position here.
         */
        final Vector<String> hours = new Vector<String>(Arrays.asList(
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"
        ));
        final Vector<String> minutes = new Vector<String>(Arrays.asList(
                "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"
        ));
        boolean wheelsReady = false;
        int[] selectedValue;
        int year, month, day, hour, hourIndex, minute, minuteIndex;

        class CalendarDate {
            public int year, month, day;
            public CalendarDate(int year, int month, int day) {
                this.year = year;
                this.month = month;
                this.day = day;
            }
        }

        /**
         * Fills the three wheels and attaches the listeners that keep the first day from going
         * earlier than the earliest allowed time. It reads the current clock, so the day list and
         * limits are fixed at the moment it runs.
         */
        private void setupWheels() {
            dateLabels = new Vector<String>();
            dates = new Vector<CalendarDate>();

            Calendar c = Calendar.getInstance();
            int today = c.get(Calendar.DAY_OF_MONTH);
            int minutes = c.get(Calendar.MINUTE);
            int delta = minutes%5;
            // Rounds up to the next 5 minutes and adds 20 more. For example, 10:07 gives delta 2
            // and adds 23, giving 10:30. A minute that is already a multiple of 5 also moves to
            // the next 5 minutes, e.g. 10:05 gives 10:30. The rounded minute is always a multiple
            // of 5, so it is found in minutes, e.g. "30" is index 6.
            c.add(Calendar.MINUTE, 5-delta+20);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            hour = c.get(Calendar.HOUR_OF_DAY);
            // Because the hour list is 0 to 23, hourIndex always equals hour.
            hourIndex = hours.indexOf(hour+"");
            minute = c.get(Calendar.MINUTE);
            minuteIndex = this.minutes.indexOf(StringUtils.formatTwoDigits(minute));

            Calendar c1 = new GregorianCalendar();
            c1.set(Calendar.YEAR, year);
            c1.set(Calendar.MONTH, month);
            c1.set(Calendar.DAY_OF_MONTH, day);
            c1.set(Calendar.HOUR_OF_DAY, hour);
            c1.set(Calendar.MINUTE, minute);

            // Example: at 23:50 the rounding gives 00:15 of the next day, so shift is 1: entry 0
            // is labelled tomorrow and entry 1 already shows its formatted date.
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            // Builds 32 days starting from the rounded date. The entries for the current and the
            // next calendar day are labelled today and tomorrow. If the rounding crosses midnight,
            // entry 0 is the next calendar day.
            int shift = (day != today) ? 1 : 0;
            for(int i = 0; i < 32; i++) {
                if (i + shift == 0)
                    dateLabels.add(getString(R.string.today));
                else if (i + shift == 1)
                    dateLabels.add(getString(R.string.tomorrow));
                else
                    dateLabels.add(df.format(c1.getTime()));
                // The stored month is 1-based (Calendar months start at 0), matching selectedValue
                // and getDateTimeParts; saveSelection converts it back.
                dates.add(new CalendarDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH)+1, c1.get(Calendar.DAY_OF_MONTH)));
                c1.add(Calendar.DAY_OF_MONTH, 1);
            }

            ArrayWheelAdapter2<String> adapter;

            adapter = new ArrayWheelAdapter2<String>(getActivity(), dateLabels);
            adapter.setItemResource(R.layout.wheel_item);
            adapter.setItemTextResource(R.id.text);
            dateWheel.setViewAdapter(adapter);

            adapter = new ArrayWheelAdapter2<String>(getActivity(), hours);
            adapter.setItemResource(R.layout.wheel_item);
            adapter.setItemTextResource(R.id.text);
            hourWheel.setViewAdapter(adapter);

            adapter = new ArrayWheelAdapter2<String>(getActivity(), this.minutes);
            adapter.setItemResource(R.layout.wheel_item);
            adapter.setItemTextResource(R.id.text);
            minuteWheel.setViewAdapter(adapter);

            // set current time
            dateWheel.setCurrentItem(0);
            hourWheel.setCurrentItem(hourIndex);
            minuteWheel.setCurrentItem(minuteIndex);

            // keep the chosen time from going earlier than the nearest allowed one for today
            dateWheel.addChangingListener(new OnWheelChangedListener() {
                public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                    try {
                        // Moving back to entry 0, the earliest day, pulls an earlier hour up to
                        // the limit together with its minute, and an equal hour with an earlier
                        // minute up to the minute limit. On other days any time is allowed.
                        if (newValue == 0) {
                            if (hourWheel.getCurrentItem() < hourIndex) {
                                hourWheel.setCurrentItem(hourIndex);
                                minuteWheel.setCurrentItem(minuteIndex);
                            }
                            if (hourWheel.getCurrentItem() == hourIndex) {
                                if (minuteWheel.getCurrentItem() < minuteIndex)
                                     minuteWheel.setCurrentItem(minuteIndex);
                            }
                        }
                        // The date is written to the process only while the row is checked.
                        onWheelChanged();
                    } catch (Exception e) {
                        LogHelper.logException(e);
                    }
                }
            });

            hourWheel.addScrollingListener(new WheelScrollListener() {
                @Override
                public void onScrollingStarted(AbstractWheel wheel) {
                }

                @Override
                public void onScrollingFinished(AbstractWheel wheel) {
                    try {
                        int hour = wheel.getCurrentItem();
                        if (dateWheel.getCurrentItem() == 0) {
                            if (hour < hourIndex) {
                                // DateTimeOption.this.hour can serve as a wheel position because
                                // the hour position always equals the hour value.
                                hourWheel.setCurrentItem(DateTimeOption.this.hour);
                                minuteWheel.setCurrentItem(minuteIndex);
                            }
                        }
                        if (dateWheel.getCurrentItem() == 0) {
                            if (hourWheel.getCurrentItem() == hourIndex) {
                                if (minuteWheel.getCurrentItem() < minuteIndex)
                                    minuteWheel.setCurrentItem(DateTimeOption.this.minuteIndex);
                            }
                        }
                        onWheelChanged();
                    } catch (Exception e) {
                        LogHelper.logException(e);
                    }
                }
            });
            minuteWheel.addScrollingListener(new WheelScrollListener() {
                @Override
                public void onScrollingStarted(AbstractWheel wheel) {
                }

                @Override
                public void onScrollingFinished(AbstractWheel wheel) {
                    // The same minute clamp as above, applied when the minute wheel stops
                    // scrolling; an hour other than the limit hour needs no check.
                    try {
                        int minute = wheel.getCurrentItem();
                        if (dateWheel.getCurrentItem() == 0) {
                            if (hourWheel.getCurrentItem() == hourIndex) {
                                if (minute < minuteIndex)
                                    minuteWheel.setCurrentItem(DateTimeOption.this.minuteIndex);
                            }
                        }
                        onWheelChanged();
                    } catch (Exception e) {
                        LogHelper.logException(e);
                    }
                }
            });
        }

        /**
         * Wheel moves made while "as soon" is selected leave the process untouched.
         */
        private final void onWheelChanged() {
            if (!checked)
                return;
            saveSelection();
        }

        @Override
        public void bindView(View result) {
            super.bindView(result);

            // The wheels are looked up in the first view this row is bound to, and setupWheels
            // runs once per DateTimeOption; later binds reuse those wheels and that day list.
            if (!wheelsReady) {
                dateWheel = (AbstractWheelView) result.findViewById(R.id.wvDate);
                hourWheel = (AbstractWheelView) result.findViewById(R.id.wvHour);
                minuteWheel = (AbstractWheelView) result.findViewById(R.id.wvMinute);
                setupWheels();
                wheelsReady = true;
            }

            // With no selection remembered, the selection is reloaded from the process, for
            // example after setChecked or clearSelection.
            if (selectedValue == null)
                selectedValue = getProcesses().getDateTimeParts();

            if (selectedValue != null) {
                int year = selectedValue[0];
                int month = selectedValue[1];
                int day = selectedValue[2];
                int hour = selectedValue[3];
                int minute = selectedValue[4];

                // If the stored date is not among the 32 listed days, the date wheel keeps its
                // current position.
                for (int i = 0; i < dates.size(); i++) {
                    CalendarDate d = dates.elementAt(i);
                    if (d.year == year && d.month == month && d.day == day) {
                        dateWheel.setCurrentItem(i);
                        break;
                    }
                }

                hourWheel.setCurrentItem(hours.indexOf(hour + ""));
                minuteWheel.setCurrentItem(minutes.indexOf(StringUtils.formatTwoDigits(minute)));

                selectedValue = new int[] {
                        year, month, day, hour, minute
                };

                // Re-binding a checked row writes the wheel positions back to the process through
                // saveSelection.
                onWheelChanged();
            } else {
                dateWheel.setCurrentItem(0);
                hourWheel.setCurrentItem(hourIndex);
                minuteWheel.setCurrentItem(minuteIndex);
            }
            ((ImageView)result.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(checked?R.drawable.optionfull :R.drawable.optionempty));

            // The price container is shown only while a fixed date is chosen.
            result.findViewById(R.id.price_container).setVisibility(checked ? View.VISIBLE : View.GONE);
        }

        public DateTimeOption(boolean checked) {
            super(R.layout.list_item__datetimeeditor);
            this.checked = checked;
        }

        /**
         * Dropping selectedValue makes the next bind reload the selection from the process.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
            selectedValue = null;
        }

        public void setSelected(int[] value) {
            selectedValue = value;
        }

        @Override
        public int getViewType() { return 3; }

        @Override
        public boolean onClick() {
            // Only the switch from unchecked to checked counts as a change; clicking an already
            // checked row returns false and does nothing.
            if (!checked) {
                checked = true;
                return true;
            }
            return super.onClick();
        }

        public void clearSelection() {
            selectedValue = null;
        }

        /**
         * Requires setupWheels to have run, since dates is null until then. Example: with a March
         * entry, the hour wheel on position 14 and the minute wheel on position 6, it calls
         * setDateTime(year, 2, day, 14, 30) and stores month 3 in selectedValue.
         */
        public void saveSelection() {
            CalendarDate d = dates.elementAt(dateWheel.getCurrentItem());
            int hour = Integer.parseInt(hours.elementAt(hourWheel.getCurrentItem()));
            int minute = Integer.parseInt(minutes.elementAt(minuteWheel.getCurrentItem()));
            getProcesses().setDateTime(d.year, d.month - 1, d.day, hour, minute);
            selectedValue = new int[] {
                    d.year, d.month, d.day, hour, minute
            };
        }
    }

    class RadioOption extends TextOption {
        boolean checked;

        public RadioOption(String uname, boolean checked) {
            super(uname, R.layout.list_item__radio_button, R.id.text);
            this.checked = checked;
        }

        @Override
        public void bindView(View result) {
            super.bindView(result);
            ((ImageView)result.findViewById(R.id.icon)).setImageDrawable(getResources().getDrawable(checked?R.drawable.optionfull:R.drawable.optionempty));
        }

        /**
         * Only the flag changes; the icon updates on the next bind, which onOptionClicked triggers
         * through notifyDataSetChanged.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        @Override
        public int getViewType() { return 2; }

        @Override
        public boolean onClick() {
            if (!checked) {
                checked = true;
                return true;
            }
            return super.onClick();
        }
    }

    @Override
    protected void openMainNavigation() {
        // Back navigation goes through the workflow controller; any failure is reported to the
        // user instead of crashing.
        try {
            WorkflowController.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.reportError(getActivity(), e);
        }
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Список параметров заказа";
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View result = layoutInflater.inflate(R.layout.fragment__create_order__options_new, viewGroup, false);
        bindNavigationButton(result);
        final ListView optionsView = (ListView)result.findViewById(R.id.extraOptions);

        // The fixed rows come first in this order: title, radio (checked), date/time (unchecked).
        // asSoonOption2 and dateTimeOption are assigned inside the initializer, so they exist
        // before any extras are added or clicks arrive.
        asSoonOption = new OptionsAdapter(layoutInflater, new Vector<Option>() {
            {
                add(new TextOption(getString(R.string.create_order__options__time_title), R.layout.list_item__single_line__text, R.id.text));
                add(asSoonOption2 = new RadioOption(getString(R.string.create_order__options__time__as_soon), true));
                add(dateTimeOption = new DateTimeOption(false));
            }
        });

        final CreateOrderProcess processes = getProcesses();
        // Without a process the workflow is refreshed and the page is returned with no adapter, so
        // no rows are shown.
        if (processes == null) {
            WorkflowController.getInstance().refreshProcess(null);
            return result;
        }

        // Extras are appended after the fixed rows in the process's order; only boolean and list
        // options get a row, other kinds are skipped.
        Vector<ru.calbeto.maximaclient.app.options.Option> extras = processes.getExtras();
        if (extras != null) {
            for (ru.calbeto.maximaclient.app.options.Option order : extras) {
                if (order instanceof BoolOption) {
                    asSoonOption.options.add(new CheckOption((BoolOption) order));
                } else if (order instanceof ru.calbeto.maximaclient.app.options.ListOption) {
                    asSoonOption.options.add(new ListOption((ru.calbeto.maximaclient.app.options.ListOption) order));
                }
            }
        }

        optionsView.setAdapter(asSoonOption);

        optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The clicked item comes from the adapter's getItem, so it is the row at that
                    // position among the enabled rows.
                    Option option = (Option) parent.getItemAtPosition(position);
                    onOptionClicked(option);
                } catch (Exception e) {
                    ErrorReporter.reportError(e);
                }
            }
        });

        // Runs after the adapter is attached so that the radio and date rows reflect the date
        // already stored in the process.
        applyOrderState();

        return result;
    }
}
