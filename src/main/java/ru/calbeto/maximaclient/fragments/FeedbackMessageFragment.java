/*
 * Lets the user type the text of a feedback message for the theme already chosen in the
 * NewMessageProcess, and then send it. onCreateView fills the category label and restores any
 * draft from the process's comment. Going back stores the current text as that comment, so the
 * draft survives a return to this screen. Sending rejects empty text with a toast and otherwise
 * passes the selected theme id and the text to the process.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;

public class FeedbackMessageFragment extends BaseFragment {

    NewMessageProcess session;

    public static BaseFragment create() {
        return new FeedbackMessageFragment();
    }

    /**
     * Null when onCreateView returned early without a process.
     */
    EditText messageInput;

    @Override
    public String getTitle() {
        return "Обратная связь: Сообщение (комментарий)";
    }

    @Override
    protected void openMainNavigation() {
        try {
            // Saved before goBack so the text is still in the process when this screen is rebuilt,
            // and + "" turns the Editable into a String.
            session.setComment(messageInput.getText()+"");
            WorkflowController.getInstance().goBack();
        } catch (Exception ex){

            ErrorReporter.showError(getActivity(),ex);
        }
    }

    @Override
    public void onDestroy() {
        // The mode is set on the activity's shared window, so it stays in effect for whatever
        // screen follows this one.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__service_desk_message__content, container, false);
        session =  (NewMessageProcess) WorkflowController.getInstance().getProcess(NewMessageProcess.class);
        if (session == null){
            WorkflowController.getInstance().refreshProcess(null);
            return view;
        }

        bindNavigationButton(view);

        TextView categoryView = ((TextView)view.findViewById(R.id.textCategory));
        // The process must already have a selected theme, because a null theme throws here.
        categoryView.setText(session.getSelectedTheme().title);

        messageInput = ((EditText)view.findViewById(R.id.customMessage));

        messageInput.setText(session.getComment());

        View btnSend = view.findViewById(R.id.btnSend);
        if (btnSend != null)
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendMessage();
                }
            });

        return view;
    }

    private void sendMessage() {
        try {
            String message = messageInput.getText().toString();
            // Empty text is not sent: the user gets a toast and the process is left untouched.
            if (StringUtils.isEmpty(message)) {
                showToast(getString(R.string.service_desk__input_error__empty_message));
                return;
            }

            session.sendMessage(session.getSelectedThemeId(),message);
        } catch (Exception ex){
            ErrorReporter.showError(getActivity(),ex);
        }
    }
}
