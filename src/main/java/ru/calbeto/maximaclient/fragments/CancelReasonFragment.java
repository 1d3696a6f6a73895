/*
 * Lists the cancellation reasons held by the main workflow process as tappable rows and hands the
 * tapped one back to that process through setCancelReason. Each row's tag is its index into the
 * reasons vector, and one shared click listener uses that index to find the reason. A reason that
 * is a LabeledPlace first opens a dialog, and the text typed there becomes the reason's comment
 * before it is handed over; any other reason is handed over at once. The dialog reuses the
 * inflater saved in onCreateView, so the rows must be built before any reason can be picked.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.orders.LabeledPlace;
import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;

public class CancelReasonFragment extends BaseFragment {
    /**
     * Fetched on first use by getWorkflow and then reused for the life of this fragment instance.
     */
    private MainWorkflowProcess workflow;

    /**
     * Saved in onCreateView because selectReason needs it to build the input dialog.
     */
    LayoutInflater inflater;

    /**
     * Filled in onCreateView. Each row's tag is an index into this vector.
     */
    Vector<Place> reasons;

    private void selectReason(final Place reason){
        if (reason instanceof LabeledPlace) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = inflater.inflate(R.layout.dialog__custom_input, null, false);
            final TextView reasonView = (TextView)v.findViewById(R.id.reason);

            builder.setView(v);

            // Only the positive button passes the reason on. Cancelling the dialog or pressing the
            // negative button leaves the workflow unchanged.
            builder.setCancelable(true)
                    .setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface d, int which) {
                            // The typed comment is written onto the reason object itself before
                            // the object goes to the workflow.
                            reason.setComment(reasonView.getText().toString());
                            getWorkflow().setCancelReason(reason);
                            d.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.common_text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface d, int which) {
                            d.dismiss();
                        }
                    }
                    );

            final AlertDialog alert = builder.create();
            alert.show();

            // Focus moves to the input and the soft keyboard is forced open after show(), so the
            // user can start typing straight away.
            reasonView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        else {
            getWorkflow().setCancelReason(reason);
            return;
        }
    }

    protected final MainWorkflowProcess getWorkflow() {
        if (workflow == null)
            workflow = (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
        return workflow;
    }

    public static CancelReasonFragment newInstance() {
        return new CancelReasonFragment();
    }

    @Override
    protected void openMainNavigation() {
        try {
            // Errors while going back are reported through ErrorReporter instead of being thrown
            // out of this method.
            WorkflowController.getInstance().goBack();

        } catch (Exception e1) {
            ErrorReporter.reportError(getActivity(), e1);
        }
    }

    @Override
    public String getTitle() {
        return "Текущий заказ: Выбор причины отмены заказа";
    }

    @Override
    public View onCreateView(LayoutInflater inflat, ViewGroup container,
                             Bundle savedInstanceState) {
        inflater = inflat;
        View v = inflater.inflate(R.layout.fragment__active_order__cancel, container, false);

        bindNavigationButton(v);

        // The vector is read once per view build, and the row tags below index into this copy.
        reasons = getWorkflow().getCancelReasons();

        LinearLayout listOfReasons = (LinearLayout)v.findViewById(R.id.listOfReasons);

        View.OnClickListener onReasonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // The tag set in the loop below is the row's position, so tapping the row
                    // tagged 2 selects reasons.elementAt(2). Any failure, such as a missing tag,
                    // is logged and the tap is ignored.
                    selectReason(reasons.elementAt((int)v.getTag()));
                }
                catch (Exception e)
                {
                    LogHelper.logException(e);
                }

            }
        };

        for(int i=0; i<reasons.size(); i++)
        {
            Place reason = reasons.elementAt(i);

            View reasonView = inflater.inflate(R.layout.list_item__cancel_order_reason, listOfReasons, false);

            TextView txtComment = (TextView)reasonView.findViewById(R.id.text);
            txtComment.setText(reason.getName());

            // Storing the loop index lets one listener serve every row.
            reasonView.setTag(i);
            reasonView.setOnClickListener(onReasonClickListener);

            listOfReasons.addView(reasonView);
        }

        return v;
    }

}
