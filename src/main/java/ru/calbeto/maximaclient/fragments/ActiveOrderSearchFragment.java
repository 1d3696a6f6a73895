package ru.calbeto.maximaclient.fragments;

import android.view.View;

import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;

/**
 * The active order while the car is still being searched for; the main button cancels the order.
 */
public class ActiveOrderSearchFragment extends ActiveOrderBaseFragment {

	public static ActiveOrderSearchFragment newInstance() {
		return new ActiveOrderSearchFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment__active_order__search;
	}

	@Override
	void onMainButtonClick(View v) {
		getProcess().requestCancelOrder();
	}

	@Override
	protected void bindViews(View v) {
		super.bindViews(v);
		// While the car is searched for, the order can be edited (edit_order__start, then EditOrderProcess).
		setClickListenerById(v, R.id.btnEdit, new View.OnClickListener() {
			public void onClick(View view) {
				getProcess().startEdit(getString(R.string.edit_order__apply_edit_in_progress_title));
			}
		});
		// While the order has the price list it was quoted with, its price can be changed (28).
		View changePrice = v.findViewById(R.id.btnChangePrice);
		changePrice.setVisibility(OrderCache.getInstance().getOrderContent(getProcess().getActiveOrder().getIdent()) != null ? View.VISIBLE : View.GONE);
		changePrice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MaximaServiceWrapper.getInstance().dispatchMessage(new CodeMessage(28));
			}
		});
	}

	@Override
	protected void onMessage(Message2 msg) {
		// The cancel reasons have arrived (72): they are chosen on the cancel reason screen (26).
		if (msg.code == 72)
			MaximaServiceWrapper.getInstance().dispatchMessage(new CodeMessage(26));
		super.onMessage(msg);
	}
}
