/*
 * Lists the themes of the shared NewMessageProcess and hands the tapped one to the process through
 * selectTheme, which decides what happens next. When no process is registered in
 * WorkflowController, the workflow is refreshed and the bare layout returned.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.calbeto.maximaclient.adapters.ServiceDeskCategoryAdapter;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;

public class FeedbackThemeFragment extends BaseFragment {

    NewMessageProcess session;

    public static BaseFragment create() {
        return new FeedbackThemeFragment();
    }

    @Override
    public String getTitle() {
        return "Обратная связь: Выбор темы обращения";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__service_desk_message__theme, container, false);
        session =  (NewMessageProcess) WorkflowController.getInstance().getProcess(NewMessageProcess.class);
        if (session == null){
            WorkflowController.getInstance().refreshProcess(null);
            return view;
        }

        bindNavigationButton(view);

        ListView listView = view.findViewById(R.id.list);
        listView.setAdapter(new ServiceDeskCategoryAdapter(getActivity(),session.getThemes()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the row id reported by ServiceDeskCategoryAdapter, cast to int, and not
                // the position i, so selectTheme receives whatever value the adapter uses as its
                // id.
                openTheme((int)l);
            }
        });

        return view;
    }

    /**
     * The parameter holds the row id from the click handler, and any exception thrown by
     * selectTheme is shown through ErrorReporter.
     */
    private void openTheme(int position) {
        try {

            session.selectTheme(position);

        } catch (Exception ex){
            ErrorReporter.showError(getActivity(),ex);
        }
    }

    @Override
    protected void openMainNavigation() {
        try {
            // Back returns to the previous workflow step.
            WorkflowController.getInstance().goBack();

        } catch (Exception ex){

            ErrorReporter.showError(getActivity(),ex);
        }
    }
}
