/*
 * Lets the user type a custom price for the order being created and stores it in
 * CreateOrderProcess. The view loads the current override price, where -1 shows as an empty field.
 * Next parses the text, sets the override and hides the process. If no process exists, the
 * workflow's process stack is reset instead. The keyboard mode is switched to resize and show
 * while the screen is alive and restored in onDestroy.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSender;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;

public class UserPriceFragment extends BaseFragment {
    public static BaseFragment newInstance() {
        return new UserPriceFragment();
    }

    EditText priceInput;
    CreateOrderProcess orderProcess;

    private void submitPrice() {
        try {
            orderProcess = getOrderProcess();
            if (orderProcess != null) {
                String sPrice = "" + priceInput.getText();

                // An empty field shows a warning and stores nothing.
                if (StringUtils.isEmpty(sPrice)) {
                    WorkflowController.getInstance().showMessageRes(R.string.create_order__user_price__warn__empty_price);
                } else {
                    // Text that is not an integer, or that is out of int range, makes parseInt
                    // throw, and the catch below reports it.
                    int price = Integer.parseInt(sPrice);

                    orderProcess.setOverridePrice(price);
                    orderProcess.onHide();
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(getContext(), ex);
        }
    }

    CreateOrderProcess getOrderProcess() {
        // The process is looked up once and cached, so later calls reuse it even if the workflow
        // changes.
        if (null == orderProcess)
            orderProcess = (CreateOrderProcess) WorkflowController
                    .getInstance().getProcess(CreateOrderProcess.class);

        return orderProcess;
    }

    @Override
    protected void openMainNavigation() {
        WorkflowController.getInstance().goBack();
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Ввод пользовательской цены";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__user_price, container, false);

        orderProcess = getOrderProcess();
        if (orderProcess == null) {
            // There is nothing to process, so lets reset current process stack
            WorkflowController.getInstance().refreshProcess((WorkflowProcess) null);
        } else {
            bindNavigationButton(v);

            TextView txtCurrency = (TextView) v.findViewById(R.id.currency_sign);
            txtCurrency.setText(AppConfig.extraInfo);

            priceInput = (EditText) v.findViewById(R.id.etCustomPrice);
            int userPrice = orderProcess.getOverridePrice();

            // An override of -1 means no custom price and shows as an empty field; any other value
            // is shown as its decimal text.
            priceInput.setText(userPrice == -1 ? "" : Integer.valueOf(userPrice).toString());

            View btnNext = v.findViewById(R.id.btnNext);

            if (btnNext != null) {
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitPrice();
                    }
                });
            }
        }

        // Set on every creation, including when there is no process; onDestroy puts ADJUST_NOTHING
        // back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return v;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // priceInput is null when onCreateView found no process, so focus and the message are
        // skipped in that case.
        if (priceInput != null) {
            priceInput.focusSearch(View.FOCUS_DOWN);
            priceInput.requestFocus();
            MessageSender.send(new Message2(71, true));
        }
    }
}
