/*
 * Shows the replies held by the shared NewMessageProcess in a list and keeps that list current.
 * onCreateView looks the process up in the WorkflowController singleton and binds a MessageAdapter
 * to its replies. onMessage handles two codes: 35 pushes the process's current replies into the
 * adapter, and 57 schedules another loadReplies call 15 seconds later. Closing the screen, by its
 * button or by main navigation, removes the process from the controller and refreshes the
 * workflow.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.calbeto.maximaclient.adapters.MessageAdapter;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;

public class FeedbackAnswersFragment extends BaseFragment {

    /**
     * Shared with the other feedback screens through WorkflowController, and left null when
     * onCreateView finds no process, which is why onMessage checks it.
     */
    NewMessageProcess session;

    private MessageAdapter answersAdapter;

    public static BaseFragment create() {
        return new FeedbackAnswersFragment();
    }

    @Override
    public String getTitle() {
        return "Обратная связь: Ответы";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__messages, container, false);
        session =  (NewMessageProcess) WorkflowController.getInstance().getProcess(NewMessageProcess.class);
        // Without the process there is nothing to show, so the workflow is refreshed and the bare
        // layout returned, leaving session and answersAdapter null.
        if (session == null){
            WorkflowController.getInstance().refreshProcess(null);
            return view;
        }
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.service_desk__answers_title);

        bindNavigationButton(view);

        View btnClose = view.findViewById(R.id.btnClose);
        if (btnClose != null)
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseClicked();
                }
            });

        ListView items = view.findViewById(R.id.items);
        // The adapter starts with the replies the process already holds, and later ones are added
        // from onMessage.
        items.setAdapter(answersAdapter = new MessageAdapter(getActivity(),session.getReplies()));

        return view;
    }

    @Override
    protected void onMessage(Message2 msg) {
        switch (msg.code){
            case 35:{
                // refresh the list with the loaded replies
                if (answersAdapter != null && session != null)
                  answersAdapter.addNewMessages(session.getReplies());

                break;
            }
            // Returns without calling super, so the base class does not see code 57, while code 35
            // reaches super after the list update.
            case 57:{
                // reload the replies later while the app is visible
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The delayed reload is skipped while the app is not visible, and a
                            // failure in it is only logged.
                            if (AppConfig.isVisible())
                                    session.loadReplies();
                            } catch (Exception ex){
                                LogHelper.logException(ex);
                            }
                    }
                },15000L);
                return;
            }
        }

        super.onMessage(msg);
    }

    private void onCloseClicked() {
        refreshWorkflowState();
    }

    @Override
    protected void openMainNavigation() {
        refreshWorkflowState();
    }

    /**
     * The feedback process is removed before the refresh, so the controller refreshes without it,
     * and an exception at either step is shown through ErrorReporter.
     */
    private void refreshWorkflowState() {
        try {
            WorkflowController.getInstance().removeProcessOfType(NewMessageProcess.class);
            WorkflowController.getInstance().refreshProcess(null);
        } catch (Exception ex){
            ErrorReporter.showError(getActivity(),ex);
        }
    }
}
