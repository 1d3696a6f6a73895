/*
 * Lets the user pick a date and time for an order on three wheels: a date chosen from the next 32
 * days, an hour, and a minute in five-minute steps. The current time is read once when the view is
 * built and becomes the earliest time allowed for today. Each wheel's scroll-finished listener
 * moves the selection forward if it falls before that time, stores the chosen index and refreshes
 * the title. "Confirm" turns the indices into a real date and time and passes it to the
 * ServiceBoundProcess, then hides the picker. "Now" and the initial reset pass zeros for every
 * field instead.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ServiceBoundProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.WheelScrollListener;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ArrayWheelAdapter;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;

public class DateTimeFragment extends BaseFragment {

	TextView titleView;
	AbstractWheel dateWheel;
	AbstractWheel hourWheel;
	AbstractWheel minuteWheel;
	/**
	 * Index into dates, where 0 is today; sendSelected adds it to the stored base date as a number
	 * of days.
	 */
	int dayOffset;
	String[] dates;

	/**
	 * The wheel index equals the hour, so the hour field serves as both wheel position and index
	 * into these labels.
	 */
	final String[] hourLabels = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
			"9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
			"20", "21", "22", "23" };
	// The minute wheel steps by five minutes
	final String[] minuteLabels = { "00", "05", "10", "15", "20", "25", "30",
			"35", "40", "45", "50", "55" };

	/**
	 * minuteIndex is a position on the minute wheel, not minutes; the minutes are minuteIndex * 5.
	 */
	int hour, minuteIndex;
	/**
	 * These hold the base date and time captured in onCreateView; minHour and minMinute are the
	 * earliest time allowed for today.
	 */
	int year, month, dayOfMonth, minHour, minMinute;

	public static DateTimeFragment newInstance() {
		DateTimeFragment result = new DateTimeFragment();
		return result;
	}

	/**
	 * Filled on first use by getProcesses.
	 */
	private ServiceBoundProcess processes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View result = inflater.inflate(
				R.layout.fragment__create_order__datetime, parent, false);

		titleView = (TextView) result.findViewById(ru.tinkoff.acquiring.sdk.R.id.title);

		dateWheel = (AbstractWheel) result.findViewById(R.id.wvDate);
		hourWheel = (AbstractWheel) result.findViewById(R.id.wvHour);
		minuteWheel = (AbstractWheel) result.findViewById(R.id.wvMinute);

		// Example: at 14:37, minHour is 14 and minMinute is 37, so the lowest minute index is 37 /
		// 5 = 7, the label "35", because integer division rounds down.
		Calendar base = new GregorianCalendar();
		year = base.get(Calendar.YEAR);
		month = base.get(Calendar.MONTH);
		dayOfMonth = base.get(Calendar.DAY_OF_MONTH);
		minHour = base.get(Calendar.HOUR_OF_DAY);
		minMinute = base.get(Calendar.MINUTE);

		// buildDates reads year, month, dayOfMonth, minHour and minMinute, so they must be set
		// before this call.
		dates = buildDates();

		ArrayWheelAdapter<String> dateAdapter = new ArrayWheelAdapter<String>(
				getActivity(), dates);
		dateAdapter.setItemResource(R.layout.wheel_item);
		dateWheel.setViewAdapter(dateAdapter);
		dateWheel.addScrollingListener(new WheelScrollListener() {

			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				try {
					int newItem = wheel.getCurrentItem();
					// For today the time may not be earlier than the minimum
					if (newItem == 0) {
						// When switching to today with an earlier hour, such as 09 with minHour
						// 14, the hour is moved up to 14.
						if (hourWheel.getCurrentItem() < minHour) {
							hour = minHour;
							hourWheel.setCurrentItem(hour);
						}
						if (hourWheel.getCurrentItem() == minHour
								&& minuteWheel.getCurrentItem() < (minMinute / 5)) {
							minuteIndex = (minMinute / 5);
							minuteWheel.setCurrentItem(minuteIndex);
						}

					}
					// Stored after the clamping so that updateTitle shows the clamped values.
					dayOffset = newItem;
					updateTitle();
				} catch (Exception e) {
					LogHelper.logThrowable(e);
				}
			}
		});

		ArrayWheelAdapter<String> hourAdapter = new ArrayWheelAdapter<String>(
				getActivity(), hourLabels);
		hourAdapter.setItemResource(R.layout.wheel_item);
		hourWheel.setViewAdapter(hourAdapter);
		hourWheel.addScrollingListener(new WheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				try {
					int newItem = wheel.getCurrentItem();
					// Only today is limited; later days accept any hour.
					if (dayOffset == 0 && newItem < minHour) {
						hour = minHour;
						hourWheel.setCurrentItem(hour);
					}
					if (hourWheel.getCurrentItem() == minHour
							&& minuteWheel.getCurrentItem() < (minMinute / 5)) {
						minuteIndex = (minMinute / 5);
						minuteWheel.setCurrentItem(minuteIndex);
					}

					// Read back from the wheel so the stored hour matches the clamped position.
					hour = hourWheel.getCurrentItem();

					updateTitle();
				} catch (Exception e) {
					LogHelper.logThrowable(e);
				}
			}
		});

		ArrayWheelAdapter<String> minuteAdapter = new ArrayWheelAdapter<String>(
				getActivity(), minuteLabels);
		minuteAdapter.setItemResource(R.layout.wheel_item);
		minuteWheel.setViewAdapter(minuteAdapter);
		minuteWheel.addScrollingListener(new WheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				try {

					int newItem = wheel.getCurrentItem();
					// Compares against the stored hour field rather than reading the hour wheel.
					if (dayOffset == 0 && hour == minHour
							&& newItem < (minMinute / 5)) {
						minuteIndex = (minMinute / 5);
						minuteWheel.setCurrentItem(minuteIndex);
					}
					minuteIndex = minuteWheel.getCurrentItem();
					updateTitle();
				} catch (Exception e) {
					LogHelper.logThrowable(e);
				}
			}
		});

		result.findViewById(R.id.confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendSelected(v);
					}
				});
		result.findViewById(R.id.now).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendNow(v);
					}
				});

		resetWheels();

		return result;
	}

	private void sendNow(View v) {
		try {
			// Zeros are passed for every field instead of a computed date.
			getProcesses().setDateTime(0, 0, 0, 0, 0);
			getProcesses().onHide();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	private void sendSelected(View v) {
		try {
			Calendar now = new GregorianCalendar();
			now.set(Calendar.YEAR, year);
			now.set(Calendar.MONTH, month);
			now.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			now.set(Calendar.HOUR_OF_DAY, hour);
			now.set(Calendar.MINUTE, minuteIndex);
			// Adding through Calendar carries the days over month and year ends; for example, 30
			// January plus 3 gives 2 February.
			now.add(Calendar.DAY_OF_MONTH, dayOffset);

			// The hour is passed directly and the minutes are recomputed from the wheel index.
			getProcesses().setDateTime(now.get(Calendar.YEAR),
					now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
					hour, minuteIndex * 5);
			getProcesses().onHide();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	/**
	 * Puts every wheel on today at the earliest allowed time and passes zeros to the process, so
	 * nothing is selected until the user confirms.
	 */
	private void resetWheels() {
		dayOffset = 0;
		dateWheel.setCurrentItem(dayOffset);

		hour = minHour;
		hourWheel.setCurrentItem(hour);

		minuteIndex = minMinute / 5;
		minuteWheel.setCurrentItem(minuteIndex);

		getProcesses().setDateTime(0, 0, 0, 0, 0);

		updateTitle();
	}

	private void updateTitle() {
		// Example: hour 9 and minuteIndex 3 give "09:15"; the "0" prefix pads single-digit hours.
		titleView.setText(String.format("%s %s %s%s:%s", dates[dayOffset],
				getString(R.string.at_time),
				(hour < 10 ? "0" : ""), hourLabels[hour], minuteLabels[minuteIndex]));
	}

	/**
	 * Returns 32 labels: "today", "tomorrow", then 30 dates as dd.MM.yyyy starting two days after
	 * the base date; for example, a base of 30.12 gives 01.01 of the next year at index 2.
	 */
	private String[] buildDates() {
		String[] items = new String[32];
		items[0] = getString(R.string.today);
		items[1] = getString(R.string.tomorrow);

		Calendar now = new GregorianCalendar();
		now.set(Calendar.YEAR, year);
		now.set(Calendar.MONTH, month);
		now.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		now.set(Calendar.HOUR_OF_DAY, minHour);
		now.set(Calendar.MINUTE, minMinute);
		now.add(Calendar.DAY_OF_MONTH, 2);
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		for (int i = 2; i < items.length; i++) {
			items[i] = format.format(now.getTime());
			now.add(Calendar.DAY_OF_MONTH, 1);
		}

		return items;
	}

	/**
	 * Looks up the process from the WorkflowController singleton and caches it; the lookup is
	 * repeated while the cached value is null.
	 */
	ServiceBoundProcess getProcesses() {
		if (processes == null)
			processes = (ServiceBoundProcess) WorkflowController.getInstance().getProcess(
					ServiceBoundProcess.class);

		return processes;
	}
}
