/*
 * Post-trip rating screen whose actions go to the workflow's current process when it is a
 * FeedbackView. Moving the rating bar loads the options for that score from MaximaServiceWrapper
 * and appends a reused free-text "other" item; at five stars it also shows the sharing block.
 * Tapping an option toggles its id in selectedOptions, a list shared with CommentAdapter. Confirm
 * marks the trip as scored and sends the rating with the selected items to
 * FeedbackView.showRating. The later button resets the feedback process, and the share buttons
 * hand a fixed message to FeedbackView.openDestination.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.adapters.CommentAdapter;
import ru.calbeto.maximaclient.app.AdDestination;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.feedback.CommentItem;
import ru.calbeto.maximaclient.app.feedback.FeedbackView;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WorkflowProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;

public class TripRatingFragment extends BaseFragment {
    RatingBar ratingBar;
    CommentAdapter optionsAdapter;
    TextView commentView;
    View socialBlock;
    View commentContainer;
    FeedbackView ratingWorkflow;
    CommentItem otherOption;

    /**
     * The same list object is given to CommentAdapter in onCreateView, so ids added or removed
     * here are what the adapter holds. The code treats id 0 as the free-text "other" option.
     */
    List<Integer> selectedOptions = new ArrayList<>();
    public static TripRatingFragment newInstance() {
        return new TripRatingFragment();
    }

    /**
     * Trip details from FeedbackView.createDetails; left null when the current process is not a
     * FeedbackView.
     */
    Order2 tripProcess;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void onOptionClicked(int optionPosition) {
        // The tapped position maps to the adapter item whose id is toggled.
        try {
            toggleOption((ScoredItem) optionsAdapter.getItem(optionPosition));
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    private void shareTo(AdDestination destination, String message) {
        try {
            // ratingWorkflow is set only in onCreateView when the current process is a
            // FeedbackView; failures are reported rather than thrown.
            ratingWorkflow.openDestination(destination, message);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    private void toggleOption(final ScoredItem o) {
        // The id is boxed so that remove below takes the remove(Object) overload and deletes the
        // id value, not the element at that index.
        Integer szId = o.getItemId();
        // Tapping the unselected id-0 item asks for its text. Tapping it while it is selected
        // falls to the else branch and just deselects it.
        if (o.getItemId() == 0 && !selectedOptions.contains(szId)) { // Else we editing a comment, or removing the selection of other option

            // The prompt is prefilled with the item's current comment.
            new InputValueDialogFragment(getString(R.string.score_comment_other_input_prompt), "", ((CommentItem) o).comment, new InputValueDialogFragment.OnValueEnteredListener() {
                @Override
                public void onValueEntered(String value) {
                    try {
                        Integer id = 0;
                        // The dialog result goes to the last adapter item, which
                        // loadOptionsForRating always makes the "other" option.
                        CommentItem item =  (CommentItem) optionsAdapter.getItem(optionsAdapter.getCount() - 1);
                        item.comment = value;
                        // A non-empty text selects id 0, and empty text deselects it, so clearing
                        // the text also clears the choice.
                        if (!StringUtils.isEmpty(value)) {
                            selectedOptions.add(id);
                        }
                        else if (selectedOptions.contains(id)) {
                            selectedOptions.remove(id);
                        }
                        optionsAdapter.notifyDataSetInvalidated();
                    } catch (Exception ex) {
                        ErrorReporter.report(getActivity(), ex);
                    }
                }
            }).show(getFragmentManager(), null);
        }
        else {
            if (selectedOptions.contains(szId))
                selectedOptions.remove(szId);
            else
                selectedOptions.add(szId);

            // Invalidation makes the list redraw with the changed selection.
            optionsAdapter.notifyDataSetInvalidated();
        }
    }

    private String getShareMessage() {
        // The same share text is used for every destination.
        return getString(R.string.score_ad_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_reiting_ex2, container, false);

        ratingBar = (RatingBar) view.findViewById(R.id.ratingTotal);
        commentView = (TextView)view.findViewById(R.id.tvComment);
        socialBlock = view.findViewById(R.id.social);
        commentContainer = view.findViewById(R.id.fComment);

        view.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearComment();
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user changes reload the options. The float rating is truncated, so 3.5
                // loads the options for 3.
                if (fromUser) {
                    try {
                        loadOptionsForRating((int) rating);
                    } catch (Exception ex) {
                        ErrorReporter.report(getActivity(), ex);
                    }
                }
            }
        });

        ListView listView = (ListView)view.findViewById(R.id.comments);
        optionsAdapter = new CommentAdapter(getActivity(), selectedOptions);
        listView.setAdapter(optionsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onOptionClicked(position);
            }
        });

        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRating();
            }
        });

        view.findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deferRating();
            }
        });

        view.findViewById(R.id.btnTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(AdDestination.Twitter, getShareMessage());
            }
        });

        view.findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(AdDestination.FB, getShareMessage());
            }
        });

        view.findViewById(R.id.btnVkontakte).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(AdDestination.VK, getShareMessage());
            }
        });

        view.findViewById(R.id.btnOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo(AdDestination.Unknown, getShareMessage());
            }
        });

        // The current process is read once here. Without a FeedbackView the view is returned with
        // ratingWorkflow and tripProcess left null.
        WorkflowProcess process = WorkflowController.getInstance().getCurrent();
        if (!(process instanceof FeedbackView)) {
            return view;
        }
        ratingWorkflow = ((FeedbackView)process);
        tripProcess = ratingWorkflow.createDetails();

        return view;
    }

    private void clearComment() {
        try {
            // Empties the comment text and hides its container.
            commentView.setText("");
            commentContainer.setVisibility(View.GONE);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    private void loadOptionsForRating(int rating) {
        // Get options for the entered rating
        Vector<ScoredItem> items = MaximaServiceWrapper.getInstance().loadItems(rating);
        // Reusing one "other" item keeps its typed comment across rating changes.
        if (otherOption == null) {
            // The "other" item is created once and reused
            otherOption = new CommentItem(getString(R.string.score_comment_other));
        }
        // Appended last so the dialog callback in toggleOption finds it at getCount() - 1.
        items.add(otherOption);

        // At five stars every selection except id 0 is dropped. The loop walks backwards so index
        // removals do not skip entries: [3, 0, 7] loses 7, then 3, leaving [0]. Here remove(int)
        // deletes by index.
        if (rating == 5) {
            for (int i = selectedOptions.size() - 1; i >= 0; i--) {
                if (selectedOptions.get(i) != 0)
                    selectedOptions.remove(i);
            }

            if (socialBlock != null)
                socialBlock.setVisibility(View.VISIBLE);
        }
        else if (socialBlock != null)
            socialBlock.setVisibility(View.GONE);

        optionsAdapter.setComments(items);
    }

    private void deferRating() {
        try {
            // A FeedbackView is reset; any other current process is refreshed instead.
            WorkflowProcess process = WorkflowController.getInstance().getCurrent();
            if (process instanceof FeedbackView) {
                ((FeedbackView) process).reset();
            } else
                WorkflowController.getInstance().refreshProcess(process);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), getString(R.string.error_trip_rating_on_click_later), ex);
        }
    }

    private void submitRating() {
        try {
            // Говорим, что рейтинг выставлен
            tripProcess.setAllowScore(false);
            WorkflowProcess process = WorkflowController.getInstance().getCurrent();
            if (process instanceof FeedbackView) {
                ((FeedbackView) process).showRating(tripProcess.getIdent(), ratingBar.getRating(), getSelectedItems());
            } else {
                WorkflowController.getInstance().refreshProcess(process);
                WorkflowController.getInstance().showMessageRes(R.string.error_trip_rating__cannot_set_rating);
            }
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), getString(R.string.error_trip_rating_on_click_ready), ex);
        }
    }

    private List<ScoredItem> getSelectedItems() {
        // Maps the selected ids to adapter items through findById, keeping the order in which they
        // were selected.
        List<ScoredItem> items = new ArrayList<>();
        for(Integer id : selectedOptions) {
            items.add(optionsAdapter.findById(id));
        }
        return items;
    }
}
