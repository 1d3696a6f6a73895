/*
 * A registration step that takes a promo code and hands it to the workflow's ActivationProcess.
 * onCreateView looks up the process, wires navigation and the ready button, and switches the
 * activity window to show the keyboard and resize. onDestroy switches the window back to
 * adjust-nothing. onViewCreated focuses the input and sends Message2 with code 71.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ActivationProcess;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSender;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;

/**
 * Lets the user enter a promo code during registration.
 */
public class PromoCodeFragment2 extends BaseFragment {

    EditText promoCodeInput;
    ActivationProcess promoCodeProcess;

    public static BaseFragment create() {
        return new PromoCodeFragment2();
    }

    private void submitPromoCode() {
        try {
            // Any exception here, including one from a null process, is only logged, so the user
            // sees no error from this step.
            promoCodeProcess.setConfirmCode(promoCodeInput.getText().toString());
        } catch (Exception e) {
            ErrorReporter.logError(e);
        }
    }

    @Override
    protected void openMainNavigation() {
        try {
            WorkflowController.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.reportError(getActivity(), e);
        }
    }

    @Override
    public String getTitle() {
        return "Регистрация: Ввод промо-кода";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_promo_ex, container, false);

        promoCodeProcess = (ActivationProcess) WorkflowController.getInstance().getProcess(ActivationProcess.class);
        // When no process exists, the controller is asked to refresh, but the view is still built
        // and returned.
        if(promoCodeProcess == null) WorkflowController.getInstance().refreshProcess(null);

        promoCodeInput = (EditText) view.findViewById(R.id.etPromoCode);

        bindNavigationButton(view);

        View btnReady = view.findViewById(R.id.btnReady);
        if (btnReady != null) {
            btnReady.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPromoCode();
                }
            });
        }

        // The soft input mode applies to the whole activity window, not just this fragment, which
        // is why onDestroy resets it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return view;
    }

    @Override
    public void onDestroy() {
        // The window mode is reset before the base onDestroy runs.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (promoCodeInput != null) {
            promoCodeInput.focusSearch(View.FOCUS_DOWN);
            promoCodeInput.requestFocus();
            // The message is sent only when the input view was found and focused.
            MessageSender.send(new Message2(71, true));
        }
    }
}
