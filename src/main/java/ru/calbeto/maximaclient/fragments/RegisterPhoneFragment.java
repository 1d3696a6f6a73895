/*
 * Phone-number entry screen for the activation workflow. Two TextWatchers on codeInput keep the
 * clear button's visibility in step with the text and reformat the digits as (XXX) XXX-XX-XX while
 * typing. onCreateView binds the views, asks for a visible soft keyboard and prefills the number
 * and name from ClientSession. The done button strips the number back to digits and hands the
 * prefix plus digits and the names to ActivationProcess.sendActivationRequest. The keyboard mode
 * set here is replaced with SOFT_INPUT_ADJUST_NOTHING in onDestroy.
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

import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ActivationProcess;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSender;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;

public class RegisterPhoneFragment extends BaseFragment {
    EditText codeInput;
    View clearButton;
    View resetButton;
    TextView phonePrefix;
    TextView nameView;
    TextView activationName;

    ActivationProcess registrationProcess;

    Object lock = new Object();
    String lastDigits = "";
    String lastFormatted = "";

    public static RegisterPhoneFragment newInstance() {
        return new RegisterPhoneFragment();
    }

    /**
     * The stored phone loses the prefix shown in phonePrefix when it starts with it: with a prefix
     * of +7, "+79001234567" becomes "9001234567". Setting the text fires the formatting watcher,
     * so the field then shows "(900) 123-45-67".
     */
    private void restoreSavedInput() {
        // Get the input data for filling the input fields
        ActivationProcess process = getRegistrationProcess();
        String phone = ClientSession.getInstance().getPhone();
        if (phone.startsWith(phonePrefix.getText().toString()))
            phone = phone.substring(phonePrefix.getText().toString().length());
        codeInput.setText(phone);

        // activationName is optional in the layout; without it no name is restored.
        if (activationName!= null) {
            String name = ClientSession.getInstance().getName();
            activationName.setText(name);
        }
    }

    private void resetPhonePrefix() {
        try {
            nameView.setText("");
            resetButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    /**
     * setText("") runs the watchers first, so the clear watcher's INVISIBLE is then overridden by
     * GONE. The next typed character makes the button VISIBLE again.
     */
    private void clearActivationCode() {
        try {
            codeInput.setText("");
            clearButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    private void submitRegistration() {
        String activationCode = codeInput.getText().toString();
        // Formatting characters are dropped, so "(900) 123-45-67" becomes "9001234567". The
        // emptiness check comes after stripping, so input with no digits at all is rejected too.
        if (!StringUtils.isEmpty(activationCode))
            activationCode = activationCode.replaceAll("[^\\d]", "");
        String newName = activationName == null ? "" : activationName.getText().toString();
        if (StringUtils.isEmpty(activationCode)) {
            showMessageDialog(getString(R.string.activation_phone_is_empty));
            return;
        }
        // The number sent is the prefix text followed by the bare digits. A missing nameView or
        // activationName contributes an empty string.
        getRegistrationProcess().
                sendActivationRequest(
                        phonePrefix.getText() + activationCode,
                        nameView == null ? "" : nameView.getText().toString(),
                        newName
                );
    }

    /**
     * Only afterTextChanged is used; the other two callbacks are left empty.
     */
    class ClearButtonWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            updateClearVisibility(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    void updateClearVisibility(String clearedText) {
        try {
            if (clearButton != null) {
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the field
                // does not shift as text appears and disappears.
                clearButton.setVisibility(StringUtils.isEmpty(clearedText) ? View.INVISIBLE : View.VISIBLE);
            }
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_ex, container, false);
        phonePrefix = ((TextView) view.findViewById(R.id.phonePrefix));
        codeInput = ((EditText) view.findViewById(R.id.etActivationCode));
        codeInput.addTextChangedListener(new ClearButtonWatcher());
        // The formatting flag guards against re-entry. setText inside afterTextChanged calls this
        // watcher again, and that nested call only resets the flag, leaving the formatted text
        // alone. previousDigits and formatted remember the last result so a deleted separator can
        // be detected.
        codeInput.addTextChangedListener(new TextWatcher() {
            private boolean formatting = false;
            private String previousDigits = "";
            private String formatted = "";
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                String digits = input.replaceAll("[^\\d]", "");
                // Same digits but shorter text means a separator was deleted, so the digit before
                // it is dropped instead. Example: deleting the dash from "(900) 123-" gives "(900)
                // 123", whose digits "900123" equal previousDigits. So "90012" is formatted to
                // "(900) 12"; otherwise the dash would come straight back.
                if (digits.equalsIgnoreCase(previousDigits) && formatted.length() > input.length()) {
                    digits = digits.substring(0, digits.length() - 1); // remove last digit because we removed character other changing digits
                }
                previousDigits = digits;
                if (!formatting) {
                    int len = digits.length();
                    StringBuilder builder = new StringBuilder();
                    // Fewer than 3 or more than 10 digits stay bare: "12" stays "12", and eleven
                    // digits such as "79001234567" are shown unformatted.
                    if (len < 3 || len > 10) {
                        // Too few or too many digits: leave them unformatted
                        builder.append(digits);
                    } else {
                        // Groups are 3, 3, 2 and 2, so "9001234567" gives "(900) 123-45-67". A
                        // separator is added as soon as its group fills: "900" gives "(900) " and
                        // "900123" gives "(900) 123-".
                        builder.append("(");
                        builder.append(digits.substring(0, 3));
                        builder.append(") ");
                        len -= 3;
                        digits = digits.substring(3);
                        if (len < 3) {
                            builder.append(digits);
                        } else {
                            builder.append(digits.substring(0, 3));
                            builder.append("-");
                            len -= 3;
                            digits = digits.substring(3);
                            if (len < 2)
                                builder.append(digits);
                            else {
                                builder.append(digits.substring(0, 2));
                                builder.append("-");
                                len -= 2;
                                digits = digits.substring(2);
                                if (len > 0)
                                    builder.append(digits);
                            }
                        }
                    }

                    // The flag is set before setText so the nested watcher call sees it.
                    formatting = true;
                    formatted = builder.toString();
                    codeInput.setText(formatted);
                    // Puts the cursor back at the end after the text is replaced.
                    codeInput.setSelection(codeInput.getText().length());
                } else {
                    formatting = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        activationName = (TextView) view.findViewById(R.id.etActivationName);

        View doneButton = view.findViewById(R.id.btnReady);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

        clearButton = view.findViewById(R.id.clear);
        if (clearButton != null) {
            clearButton.setVisibility(View.INVISIBLE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearActivationCode();
                }
            });
        }

        if (resetButton != null) {
            resetButton.setVisibility(View.INVISIBLE);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetPhonePrefix();
                }
            });
        }

        // Asks for a visible keyboard and a window that resizes around it. onDestroy later sets
        // ADJUST_NOTHING rather than restoring an earlier mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Runs last, after both watchers and activationName are bound, so the restored number gets
        // formatted and the name can be filled.
        restoreSavedInput();

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Focus is requested and message 71 with true is sent through MessageSender only when the
        // input exists.
        if (codeInput != null) {
            codeInput.focusSearch(View.FOCUS_DOWN);
            codeInput.requestFocus();
            MessageSender.send(new Message2(71, true));
        }
    }

    /**
     * Looked up on first use and cached. A null result is not cached, so the lookup is repeated on
     * the next call.
     */
    ActivationProcess getRegistrationProcess() {
        if (this.registrationProcess == null)
            this.registrationProcess = (ActivationProcess)WorkflowController.getInstance().getProcess(ActivationProcess.class);
        return this.registrationProcess;
    }

    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        super.onDestroy();
    }

    @Override
    public String getTitle() {
        return "Регистрация: Телефон";
    }
}
