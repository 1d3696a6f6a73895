/*
 * Lists the messages held by the workflow's ItemSelectionProcess and appends new ones when a
 * message with code 35 arrives. onCreateView looks up the process. If there is none, it asks the
 * controller to refresh and returns the view with no buttons or adapter wired. Otherwise it wires
 * navigation, the close button and an HTML-enabled list adapter over the process's items. Closing
 * and main navigation both remove the ItemSelectionProcess and then refresh the workflow.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.calbeto.maximaclient.adapters.MessageAdapter;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ItemSelectionProcess;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;

public class MessagesFragment extends BaseFragment {

    ItemSelectionProcess messagesProcess;
    private MessageAdapter messagesAdapter;

    public static BaseFragment create() {
        return new MessagesFragment();
    }

    private void onCloseClicked() {
        refreshWorkflow();
    }

    private void refreshWorkflow() {
        try {
            // The selection process is removed first and the workflow is refreshed after it; any
            // exception is reported with the current activity.
            WorkflowController.getInstance().removeProcessOfType(ItemSelectionProcess.class);
            WorkflowController.getInstance().refreshProcess(null);
        } catch (Exception e) {
            ErrorReporter.reportError(getActivity(), e);
        }
    }

    @Override
    protected void onMessage(Message2 message) {
        switch (message.code) {
            // For code 35 the adapter receives the process's current items; the null checks cover
            // the case where onCreateView found no process.
            case 35:
                if (messagesAdapter != null && messagesProcess != null) {
                    messagesAdapter.addNewMessages(messagesProcess.getItems());
                }
                break;

        }
        // Every message, including code 35, is also passed on to the base class.
        super.onMessage(message);
    }

    @Override
    protected void openMainNavigation() {
        refreshWorkflow();
    }

    @Override
    public String getTitle() {
        return "Сообщения с гарантированной доставкой";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__messages, container, false);

        messagesProcess = (ItemSelectionProcess) WorkflowController.getInstance().getProcess(ItemSelectionProcess.class);
        // With no process, the view is still returned, but without an adapter or button listeners.
        if (messagesProcess == null) {
            WorkflowController.getInstance().refreshProcess(null);
        } else {
            bindNavigationButton(view);

            View btnClose = view.findViewById(R.id.btnClose);
            if (btnClose != null) {
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCloseClicked();
                    }
                });
            }

            ListView listView = (ListView) view.findViewById(R.id.items);
            messagesAdapter = new MessageAdapter(getActivity(), messagesProcess.getItems());
            listView.setAdapter(messagesAdapter);
            // HTML rendering is switched on after the adapter is attached to the list.
            messagesAdapter.setHtmlEnabled(true);
        }

        return view;
    }
}
