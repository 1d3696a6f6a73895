/*
 * Shows a static in-progress screen while an order is created; it only inflates its layout and
 * binds no data or listeners.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.calbeto.maximaclient.org2947.disp2.R;

public class OrderCreatingFragment extends BaseFragment {
	@Override
	public String getTitle() {
		return "Новый заказ: Создание заказа...";
	}

	public static OrderCreatingFragment newInstance() {
		OrderCreatingFragment fragment = new OrderCreatingFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__create_order__create_in_process, container, false);

		return view;
	}
}
