/*
 * Waiting screen shown while the NewMessageProcess fetches its list of themes. onCreateView binds
 * navigation only once the process is found in WorkflowController; otherwise it refreshes the
 * workflow and returns the bare layout. The fragment handles message code 56, whose payload is
 * read as a Boolean: on false it retries loadThemes on that process after 5 seconds, and on true
 * it does nothing itself.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;

public class FeedbackLoadingFragment extends BaseFragment {

    NewMessageProcess session;

    public static BaseFragment create() {
        return new FeedbackLoadingFragment();
    }

    @Override
    public String getTitle() {
        return "Обратная связь: Загрузка списка тем";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__service_desk_message__loading, container, false);
        session =  (NewMessageProcess) WorkflowController.getInstance().getProcess(NewMessageProcess.class);
        if (session == null){
            WorkflowController.getInstance().refreshProcess(null);
            return view;
        }

        bindNavigationButton(view);

        return view;
    }

    @Override
    protected void onMessage(Message2 msg) {
        switch (msg.code){
            case 56:{
                // The payload must be a non-null Boolean, because the cast and unboxing throw
                // otherwise.
                boolean loaded = (Boolean)msg.payload;

                if (!loaded)
                   {
                        // load the themes again after a delay
                        final NewMessageProcess process = session;
                        // The process is copied into a final local, so the delayed Runnable
                        // retries on the process seen when the message arrived, and errors from
                        // the retry are only logged.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                 try {
                                     process.loadThemes();
                                  } catch (Exception ex){
                                           LogHelper.logException(ex);
                                  }
                            }
                        },5000L);
                }
                // Code 56 is consumed here and not passed to super.
                return;
            }
        }
        super.onMessage(msg);
    }

    @Override
    protected void openMainNavigation() {
        // Back returns to the previous workflow step, and a failure is shown through
        // ErrorReporter.
        try{
            WorkflowController.getInstance().goBack();
        }catch (Exception ex){
            ErrorReporter.showError(getActivity(),ex);
        }
    }
}
