/*
 * Lets the user edit the order comment and pick an entrance from a wheel. Both values are read
 * from the ServiceBoundProcess when the view is built and written back by the main button before
 * the step hides. A text watcher keeps the clear button visible only while the comment has text.
 * The input method manager obtained in onCreate is used to hide the keyboard when the fragment is
 * destroyed.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ServiceBoundProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.ArrayWheelAdapter;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;

public class CommentFragment extends BaseFragment {
	public static CommentFragment newInstance() {
		CommentFragment fragment = new CommentFragment();
		return fragment;
	}

    EditText commentField;
    AbstractWheel entranceWheel;

    private View clearButton;
    /**
     * Shows the clear button only while the text is non-empty; INVISIBLE keeps its space so the
     * layout doesn't shift.
     */
    class CommentTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) { }

        @Override
        public void afterTextChanged(Editable editable) {
            clearButton.setVisibility(StringUtils.isEmpty(editable.toString()) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The watcher reacts to this change and hides the clear button.
     */
    private void clearComment() {
		commentField.setText("");
	}

    private ServiceBoundProcess workflowProcesses;
	/**
	 * Lazy lookup and cache of the process; a null lookup is retried on the next call.
	 */
	ServiceBoundProcess getWorkflowProcesses() {
		if (workflowProcesses == null) {
			workflowProcesses = (ServiceBoundProcess) WorkflowController.getInstance().getProcess(ServiceBoundProcess.class);
		}
		return workflowProcesses;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Obtained once here and released in onDestroy.
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment__create_order__comment, container, false);

        commentField = (EditText) v.findViewById(R.id.comment_text);
        if (commentField != null) {
            // The stored comment is set before the watcher is added, so the clear button's initial
            // state is set separately below.
            commentField.setText(getWorkflowProcesses().getComment());
            commentField.addTextChangedListener(new CommentTextWatcher());
        }

        clearButton = v.findViewById(R.id.clear);
        if (clearButton != null) {
        	clearButton.setVisibility(StringUtils.isEmpty(getWorkflowProcesses().getComment()) ? View.INVISIBLE : View.VISIBLE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearComment();
                }
            });
        }
        
        entranceWheel = (AbstractWheel) v.findViewById(R.id.wvEntrance);

        if (entranceWheel != null) {
        	String[] entrances = getResources().getStringArray(R.array.entrances);
        	List<String> entranceList = Arrays.asList(entrances);
        	
            // Set adapter
            entranceWheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), entrances));
            // The position is the stored entrance's index in the entrances array; List.indexOf
            // gives -1 when the entrance isn't there.
            entranceWheel.setCurrentItem(entranceList.indexOf(getWorkflowProcesses().getFromEntrance()));
        }
        v.findViewById(R.id.btnMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit(v);
            }
        });
        return v;
	}
	
	/**
	 * The comment and entrance are written to the process before onHide. The entrance is taken by
	 * the wheel's current index from the same array used for the adapter.
	 */
	private void onSubmit(View v) {
		if (commentField != null) {
            getWorkflowProcesses().setComment(commentField.getText().toString());
		}
		
		if (entranceWheel != null) {
			getWorkflowProcesses().setFromEntrance(getResources().getStringArray(R.array.entrances)[entranceWheel.getCurrentItem()]);
		}
		
		getWorkflowProcesses().onHide();
	}

	@Override
	public void onDestroy() {
		try {
			if (inputMethodManager != null) {
				// Runs once, because the manager is nulled afterwards; any failure is reported and
				// doesn't stop super.onDestroy.
				inputMethodManager.hideSoftInputFromInputMethod(commentField.getWindowToken(), 0);
				inputMethodManager = null;
			}
		} catch (Exception x) {
			ErrorReporter.report(getActivity(), x);
		}
		super.onDestroy();
	}
	
    private void reset() {
    }
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		reset();
	}

	InputMethodManager inputMethodManager;
}
