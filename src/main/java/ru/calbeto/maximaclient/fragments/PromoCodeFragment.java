/*
 * Screen for entering a promo code within the current PromoCodeProcess, taken from
 * WorkflowController. Confirming a non-empty code passes it to applyPromo. An empty code finishes
 * the process in dialog mode, acting as a skip, and otherwise shows an empty-code message. In
 * dialog mode an extra info view is shown, and the button label switches between skip and next as
 * the field empties or fills.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSender;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;

public class PromoCodeFragment extends BaseFragment {
    EditText promoField;
    TextView confirmButton;

    /**
     * Null when the controller has no PromoCodeProcess; onCreateView then returns the view without
     * binding anything.
     */
    PromoCodeProcess promoProcess;

    public static BaseFragment newInstance() {
        BaseFragment fragment = new PromoCodeFragment();
        return fragment;
    }

    private void submitPromo() {
        try {
            // The typed text goes to the process unchanged, so any validation happens there.
            if (!StringUtils.isEmpty(promoField.getText().toString()))
                promoProcess.applyPromo(promoField.getText().toString());
            else {
                // In dialog mode an empty field means skip, so the process is finished instead of
                // showing the empty-code message.
                if (promoProcess.isDialogMode()) {
                    WorkflowController.getInstance().finishProcess(promoProcess);
                } else {
                    WorkflowController.getInstance().showMessageRes(R.string.input_promo__empty_code);
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    @Override
    protected void openMainNavigation() {
        try {
            WorkflowController.getInstance().goBack();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    @Override
    public String getTitle() {
        return "Ввод промо-кода";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_promo_ex, container, false);
        // The process must exist before anything is bound, because visibility and button behaviour
        // depend on its dialog mode.
        promoProcess = (PromoCodeProcess)
                WorkflowController.getInstance().getProcess(PromoCodeProcess.class);
        if (promoProcess == null) {
            WorkflowController.getInstance().refreshProcess((WorkflowProcess) null);
            return view;
        }

        promoField = (EditText) view.findViewById(R.id.etPromoCode);
        bindNavigationButton(view);

        confirmButton = (TextView) view.findViewById(R.id.confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPromo();
                }
            });
        }

        setVisibilityOf(view.findViewById(R.id.promoExtraInfo), promoProcess.isDialogMode() ? View.VISIBLE : View.GONE);

        // The button starts as skip because the field is empty; the watcher below keeps the label
        // in step with the text.
        if (promoProcess.isDialogMode()) {
            confirmButton.setText(R.string.common_text_skip);
            promoField.addTextChangedListener(new TextWatcher() {
                          @Override
                          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                          }

                          @Override
                          public void onTextChanged(CharSequence s, int start, int before, int count) {
                              try {
                                  String text = s.toString();
                                  if (confirmButton != null) {
                                      // Example: typing "A" switches the label to next, and
                                      // deleting it switches back to skip.
                                      if (!StringUtils.isEmpty(s)) {
                                          confirmButton.setText(R.string.common_text_next);
                                      } else {
                                          confirmButton.setText(R.string.common_text_skip);
                                      }
                                  }
                              } catch (Exception ex) {
                                  ErrorReporter.report(getActivity(), ex);
                              }
                          }

                          @Override
                          public void afterTextChanged(Editable s) {

                          }
                      }

            );
        }
        // Keeps the keyboard visible and the window resizing; onDestroy switches back to
        // ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // promoField is null when onCreateView returned early, so focus and the MessageSender
        // message happen only for a fully bound view.
        if (promoField != null) {
            promoField.focusSearch(View.FOCUS_DOWN);
            promoField.requestFocus();
            MessageSender.send(new Message2(71, true));
        }
    }
}
