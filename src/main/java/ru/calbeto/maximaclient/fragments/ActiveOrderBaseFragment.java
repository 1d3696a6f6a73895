/*
 * Base for fragments that show the order in progress. The final onCreateView fixes the setup
 * order: inflate the subclass layout, find the main workflow process, wire the caption, autolocate
 * and main buttons, then set the caption from the active order's state. Subclasses supply the
 * layout id and the main button action, and can extend bindViews. If the process is missing, the
 * bare layout is returned with nothing bound. If setting the caption throws, the main process is
 * removed from the workflow controller and the controller is refreshed with null.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderNotifier;
import ru.calbeto.maximaclient.fragments.options.OrderStep;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.logging.LogHelper;

public abstract class ActiveOrderBaseFragment extends BaseFragment implements OrderStep {
	TextView captionView;
	protected LayoutInflater layoutInflater;

	/**
	 * As an OrderStep this screen is fixed: never checked, optional, read-only and at position 0.
	 */
	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	@Override
	public int getPosition() {
		return 0;
	}
	
	private MainWorkflowProcess process;

	/**
	 * Autolocate only asks the main process to refresh; any change on screen comes through that
	 * process.
	 */
	private void onAutolocateClick(View v) {
		getProcess().requestRefresh();
	}

	abstract void onMainButtonClick(View v);

	/**
	 * Looked up lazily and cached for the life of the fragment. It can still be null when the
	 * controller holds no MainWorkflowProcess, so callers check it.
	 */
	protected final MainWorkflowProcess getProcess() {
		if (process == null)
			process = (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
		return process;
	}

	protected abstract int getLayoutId();

	protected void bindViews(View v) {
		captionView = (TextView) v.findViewById(R.id.caption);

		View autolocateView = v.findViewById(R.id.autolocate);
		// Layouts that lack the autolocate or main button view simply get no listener for it.
		if (autolocateView != null)
			autolocateView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onAutolocateClick(v);
				}
			});
		
		View btnMainView = v.findViewById(R.id.btnMain);
		if (btnMainView != null)
			btnMainView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onMainButtonClick(v);
				}
			});
	}

	protected void updateCaption() {
		MainWorkflowProcess process = getProcess();
		if (process == null)
			return;

		Order2 currentOrder = process.getActiveOrder();
		if (captionView != null) {
			// если заказ еще не полностью заполнен, то сообщаем, что идет поиск
			if (currentOrder.getState() == OrderState.Unknown || currentOrder.getState() == OrderState.Created)
				captionView.setText(R.string.active_order__caption__search_in_process);
			else
				captionView.setText(OrderNotifier.getStateText(getResources(), currentOrder.getState(),
						currentOrder.preliminary));
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.layoutInflater = inflater;
		View v = inflater.inflate(getLayoutId(), container, false);
		MainWorkflowProcess process = getProcess();
		if (process == null)
			return v;
		
		bindViews(v);
		bindNavigationButton(v);
		try {
			updateCaption();
		} catch (Exception ex) {
			LogHelper.logException(ex);
			WorkflowController.getInstance().removeProcessOfType(MainWorkflowProcess.class);
			WorkflowController.getInstance().refreshProcess(null);
		}
		return v;
	}
}
