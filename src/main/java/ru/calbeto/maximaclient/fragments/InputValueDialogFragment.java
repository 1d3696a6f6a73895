/*
 * A dialog that asks the user for one line of text, with an optional prompt, a preset value and a
 * listener that receives the text on OK. Values arrive through the four-argument constructor and
 * are applied to the views in onCreateView. onCreate fetches the input method manager that the
 * buttons and onViewCreated use to toggle the keyboard. onViewCreated focuses the field, forces
 * the keyboard up and places the cursor after any preset text. Cancel only closes the dialog,
 * while OK closes it and then hands on the text.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;

/**
 * Dialog for requesting a value from the user.
 */
public class InputValueDialogFragment extends DialogFragment {

    /**
     * Used by the system when it recreates the fragment. The fields then keep their defaults and
     * the callback stays null.
     */
    public InputValueDialogFragment() {
        super();
    }

    /**
     * Arguments are kept in plain fields and read later, in onCreateView. The callback is null
     * after the system recreates the fragment, so it is checked before use.
     */
    public InputValueDialogFragment(String title,
                                    String promptText,
                                    String initialValue,
                                    OnValueEnteredListener callback) {
        super();

        this.initialValue = initialValue;
        this.callback = callback;
        this.title = title;
        this.promptText = promptText;
    }

    EditText valueInput;
    OnValueEnteredListener callback;
    /**
     * Applied to the field in onCreateView; the default is plain text.
     */
    int inputType = InputType.TYPE_CLASS_TEXT;
    String promptText = "";
    String title = "";
    String initialValue = "";
    /**
     * When true, the field masks what is typed.
     */
    private boolean passwordMode;
    InputMethodManager inputMethodManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so it is ready before the views exist; the buttons and onViewCreated skip
        // keyboard toggling if it is null.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_input_value, container, false);

        Dialog d = getDialog();
        // getDialog returns null when the fragment is shown embedded instead of as a dialog, so
        // the title is set only when a dialog exists.
        if (d != null) d.setTitle(title);

        // An empty prompt hides the prompt view entirely instead of showing a blank line.
        if (StringUtils.isEmpty(promptText)) {
            result.findViewById(R.id.prompt).setVisibility(View.GONE);
        } else {
            TextView promptTextControl = (TextView) result.findViewById(R.id.prompt);
            promptTextControl.setText(promptText);
        }
        valueInput = (EditText) result.findViewById(R.id.etCountryCode);
        valueInput.setText(initialValue);
        valueInput.setInputType(inputType);

        if (passwordMode) {
            valueInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        result.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputMethodManager != null) {
                    // toggleSoftInput flips the keyboard's state; since onViewCreated forced it
                    // up, this call is meant to hide it before the dialog closes.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
                }

                dismiss();

                // The text is read after dismiss; with a null callback, as after recreation, the
                // value is dropped.
                if (callback != null) callback.onValueEntered(valueInput.getText().toString());
            }
        });
        result.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputMethodManager != null) {
                    // Same keyboard toggle as OK, so cancelling also closes the keyboard shown in
                    // onViewCreated.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
                }

                dismiss();
            }
        });

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (valueInput != null) {
            // The result of focusSearch is not used; requestFocus moves focus to the field.
            valueInput.focusSearch(View.FOCUS_DOWN);
            valueInput.requestFocus();
            if (inputMethodManager != null) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            String textToSelect = valueInput.getText().toString();
            if (!StringUtils.isEmpty(textToSelect)) {
                // Example: a preset value "abc" gives selection (3, 3), so the cursor sits after
                // the last character with nothing selected.
                valueInput.setSelection(textToSelect.length(), textToSelect.length());
            }
        }
    }

    /**
     * Receives the text entered when OK is pressed.
     */
    public interface OnValueEnteredListener {
        public void onValueEntered(String value);
    }
}
