/*
 * Shows the finished active order: its final cost, a bonus breakdown for premium builds, a star
 * rating, a list of reasons offered for lower scores, and share buttons where the layout has them.
 * A user change on the rating bar goes through applyRating, which stores the score on the order
 * and shows the reasons panel for scores 1 to 4. Tapping a reason adds its id to, or removes it
 * from, the workflow's options, and the free-text item keeps its typed comment. The main button
 * stores the bar's rating and then starts card payment, requests params or sends the rating,
 * depending on the order and AppConfig. The navigation button instead sends a rating of 0 unless
 * the order is paid by card.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.feedback.CommentItem;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.IntentUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class CompletedOrderFragment extends BaseFragment {
    TextView finalPriceValue;
    TextView currencyWithBonuses;
    TextView currencyWithoutBonuses;
    TextView priceWithBonuses;
    TextView priceWithoutBonuses;

    /**
     * The view fields from here on are looked up in onCreateView and used later by updateViews and
     * applyRating.
     */
    View header;
	TextView mainButton;
    View finalPriceContainer;
    View lessScoreContent;
    View maxScoreContent;

    RatingBar ratingBar;
    LinearLayout lessScoreReasons;
    /**
     * Saved in onCreateView for the comment dialog in toggleReason.
     */
    LayoutInflater inflater;
    View bonusesContainer;
    View titlePanel;
    View titlePadding;
    View navigation;

    /**
     * Fetched on first use by getWorkflow. It can stay null, which onCreateView and onResume check
     * for.
     */
    private MainWorkflowProcess workflow;
	
	public static CompletedOrderFragment newInstance() {
		return new CompletedOrderFragment();
	}

    /**
     * The score is written to the active order before the panels change. Scores 0 and 5 need no
     * reasons, so both reason panels are hidden and the header is shown. A score of 3, for
     * example, hides the header and title and shows lessScoreContent.
     */
    private void applyRating(int rating){
        getWorkflow().getActiveOrder().getScore();
        getWorkflow().getActiveOrder().setScore(rating);

        if (rating == 0 || rating == 5) {
            setViewVisibility(maxScoreContent, View.GONE);
            setViewVisibility(lessScoreContent, View.GONE);

            setVisibilityOf(header, View.VISIBLE);
            setVisibilityOf(titlePadding, View.VISIBLE);
            setVisibilityOf(titlePanel, View.VISIBLE);
            return;
        } else {
            setVisibilityOf(header, View.GONE);
            setVisibilityOf(titlePadding, View.GONE);
            setVisibilityOf(titlePanel, View.GONE);

            setViewVisibility(lessScoreContent, View.VISIBLE);
            setViewVisibility(maxScoreContent, View.GONE);
        }
    }

    /**
     * Builds one row per item from getOptionItems(0), and a null list leaves the panel empty. Each
     * row holds a plain text and a selected text, and exactly one of them is visible, chosen by
     * whether the workflow already holds the item's id. Rows therefore reflect choices made before
     * the view was rebuilt.
     */
    private void addReasons(LayoutInflater inflater, ViewGroup container){
        Vector<ScoredItem> options = getWorkflow().getOptionItems(0);
        if (options == null)
            return;

        for (ScoredItem item : options) {
            Resources res = getResources();

            View commentView = inflater.inflate(R.layout.list_item__less_score_reason, lessScoreReasons, false);

            TextView txtComment = (TextView)commentView.findViewById(R.id.text);
            txtComment.setText(item.describe(res));

            if (getWorkflow().containsOption(item.getItemId()))
                txtComment.setVisibility(View.GONE);
            else
                txtComment.setVisibility(View.VISIBLE);

            TextView txtCommentSelected = (TextView)commentView.findViewById(R.id.textSelected);
            txtCommentSelected.setText(
                item instanceof CommentItem
                    ? String.format("%s (%s)", getString(R.string.complited_order__score_comment_other), ((CommentItem)item).comment)
                    : item.describe(res));

            if (getWorkflow().containsOption(item.getItemId()))
                txtCommentSelected.setVisibility(View.VISIBLE);
            else
                txtCommentSelected.setVisibility(View.GONE);

            // The tag carries the item itself, so the shared listener needs no lookup.
            commentView.setTag(item);
            commentView.setOnClickListener(reasonClickListener);

            lessScoreReasons.addView(commentView);
        }
    }

    View.OnClickListener reasonClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        toggleReason(v, (ScoredItem)v.getTag());
        }
    };

    /**
     * The free-text item is never toggled here. It opens an input dialog filled with its current
     * comment and leaves the selection to applyComment.
     */
    private void toggleReason(final View v, final ScoredItem item){
        if (item instanceof CommentItem){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = inflater.inflate(R.layout.dialog__custom_input, null, false);

            TextView txtPrompt = (TextView)view.findViewById(R.id.prompt);
            txtPrompt.setText(R.string.complited_order__score_comment_other__prompt_imput);

            final TextView commentInputView = (TextView)view.findViewById(R.id.reason);
            commentInputView.setText(((CommentItem) item).comment);

            builder.setView(view);
            // This dialog has only one button, the negative one, labelled with the ready text.
            // Closing the dialog by back or by an outside tap leaves the comment and the selection
            // unchanged.
            builder.setCancelable(true).setNegativeButton(R.string.common_text_ready_uppercase, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface d, int which) {
                    applyComment(v, item, commentInputView.getText().toString());
                    d.dismiss();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // The state read here is from before the flip. If the reason was applied, it is now
        // removed, so the plain text shows and the selected text hides; the reverse holds for a
        // reason that was not applied.
        boolean reasonIsApplied = getWorkflow().containsOption(item.getItemId());

        if (!reasonIsApplied)
            getWorkflow().addOption(item.getItemId());
        else
            getWorkflow().removeOption(item.getItemId());

        v.findViewById(R.id.text).setVisibility(reasonIsApplied ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.textSelected).setVisibility(reasonIsApplied ? View.GONE : View.VISIBLE);
    }

    /**
     * The comment is stored on the item either way, so reopening the dialog shows it. A blank
     * comment clears the row's selection and removes the option; any other comment shows it in the
     * selected text and adds the option.
     */
    private void applyComment(View v, ScoredItem item, String comment) {
        ((CommentItem)item).comment = comment;

        if (StringUtils.isBlank(comment)) {
            v.findViewById(R.id.text).setVisibility(View.VISIBLE);
            v.findViewById(R.id.textSelected).setVisibility(View.GONE);

            ((TextView)v.findViewById(R.id.textSelected)).setText("");

            getWorkflow().removeOption(item.getItemId());

            return;
        }

        v.findViewById(R.id.text).setVisibility(View.GONE);
        v.findViewById(R.id.textSelected).setVisibility(View.VISIBLE);

        ((TextView)v.findViewById(R.id.textSelected)).setText(
                String.format("%s (%s)", getString(R.string.complited_order__score_comment_other), comment));

        getWorkflow().addOption(item.getItemId());

    }
    /**
     * The rating comes from the bar, not from the order's stored score. Card-paid orders go to
     * card payment, premium builds call requestParams on the controller, and all others send the
     * rating straight away. Any failure is reported with the rating error message.
     */
    private void submitRating(){
        try {
            getWorkflow().setRating(ratingBar.getRating());

            if (getWorkflow().getActiveOrder().isPaidByCard()){
                getWorkflow().startCardPayment();
            }
            else if (AppConfig.isPremium()) {
                WorkflowController.getInstance().requestParams();
            }
            else {
                getWorkflow().sendRating();
            }
        } catch (Exception e) {
            ErrorReporter.reportError(getActivity(), getString(R.string.error_trip_rating_on_click_ready), e);
        }
    }

    /**
     * Skips views that findViewById did not find.
     */
    void setViewVisibility(View v, int visibility){
        if (v != null)
            v.setVisibility(visibility);
    }

    protected void updateViews(){
        Order2 order = getWorkflow().getActiveOrder();


        // intValue drops the fraction, so a cost of 349.9 shows as 349.
        finalPriceValue.setText("" + Double.valueOf(order.getCost()).intValue());

        // These branches are exclusive: a card-paid order keeps the card label even in test mode
        // or in a premium build.
        if (order.isPaidByCard()){
            // INVISIBLE hides the navigation but keeps its space, leaving the relabelled main
            // button as the way forward.
            navigation.setVisibility(View.INVISIBLE);
            mainButton.setText(R.string.complited_order__pay_by_card);
        }
        else if (AppConfig.testMode) {
            mainButton.setBackgroundColor(getResources().getColor(R.color.main_background_color));
            mainButton.setTextColor(getResources().getColor(R.color.main_foreground_color));
        }
        else if (AppConfig.isPremium()) {
            mainButton.setText(R.string.complited_order__ready__get_bonuses);
        }

        // The bonus breakdown shows only when a bonus discount was applied and the build is
        // premium; otherwise its container is hidden.
        if (order.isBonusDiscountApplied() && AppConfig.isPremium()) {
            setViewVisibility(bonusesContainer, View.VISIBLE);
            priceWithoutBonuses.setText(StringUtils.formatNumber(order.getBonusFullCost(), '.', 1));
            priceWithBonuses.setText(StringUtils.formatNumber(order.getBonusesDiscount(), '.', 0));
            currencyWithoutBonuses.setText(AppConfig.extraInfo);
            currencyWithBonuses.setText(AppConfig.extraInfo);

        } else {
            setViewVisibility(bonusesContainer, View.GONE);
        }

        // A saved score restores the bar. A score of 5 resets the bar to 0 and hides both panels,
        // as applyRating does, while scores 1 to 4 show the reasons panel. These setRating calls
        // do not reach applyRating, because its listener ignores changes that were not made by the
        // user.
        if (order.getScore() > 0) {
            ratingBar.setRating(order.getScore());
            ratingBar.setProgress(order.getScore());
            if (order.getScore() == 5) {
                ratingBar.setRating(0);
                setViewVisibility(maxScoreContent, View.GONE);
                setViewVisibility(lessScoreContent, View.GONE);
            } else{
                setViewVisibility(maxScoreContent, View.GONE);
                setViewVisibility(lessScoreContent, View.VISIBLE);
            }
        }
        else {
            ratingBar.setRating(0);
            setViewVisibility(maxScoreContent, View.GONE);
            setViewVisibility(lessScoreContent, View.GONE);
        }
    }

    protected final MainWorkflowProcess getWorkflow() {
        if (workflow == null)
            workflow = (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
        return workflow;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume while the workflow exists.
        if (getWorkflow() != null)
            getWorkflow().markRatingSent();
    }

    @Override
    protected void openMainNavigation() {
        try {
            // Leaving by navigation records a rating of 0, and card-paid orders do not send it
            // from here.
            getWorkflow().setRating(0f);

            if (!getWorkflow().getActiveOrder().isPaidByCard())
                getWorkflow().sendRating();

        } catch (Exception e) {
            ErrorReporter.reportError(getActivity(), getString(R.string.error_trip_rating_on_click_ready), e);
        }
    }

    @Override
    public String getTitle() {
        return "Текущий заказ: завершён";
    }

    @Override
    public View onCreateView(LayoutInflater inflat, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflat.inflate(R.layout.fragment__active_order__complited_new_ex, container, false);

        // Without a workflow, an empty view is returned and none of the fields or listeners below
        // are set up.
        if (getWorkflow() == null)
            return new View(inflat.getContext());

        bindNavigationButton(v);

        navigation = v.findViewById(R.id.cmdMainNavigation);

        inflater = inflat;

	    header = v.findViewById(R.id.imgHeader);
        titlePanel = v.findViewById(R.id.compliteOrderTitle);
        titlePadding = v.findViewById(R.id.compliteOrderTitlePadding);

        finalPriceContainer = v.findViewById(R.id.final_price);

        finalPriceValue = ((TextView)v.findViewById(R.id.final_price_value));

        TextView finalPriceCurrensy = ((TextView)v.findViewById(R.id.final_price_value_currensy));
        finalPriceCurrensy.setText(AppConfig.extraInfo);

        lessScoreContent = v.findViewById(R.id.less_score_content);
        maxScoreContent = v.findViewById(R.id.max_score_content);
        lessScoreReasons = (LinearLayout)v.findViewById(R.id.less_score_reasons);

        priceWithoutBonuses = ((TextView)v.findViewById(R.id.final_price_value__without_bonuses));
        priceWithBonuses = ((TextView)v.findViewById(R.id.final_price_value__bonuses));
        currencyWithoutBonuses = ((TextView)v.findViewById(R.id.final_price_value__without_bonuses_currensy));
        currencyWithBonuses = ((TextView)v.findViewById(R.id.final_price_value__bonuses_currensy));
        bonusesContainer = v.findViewById(R.id.final_price_value_with_bonuses_container);

        ratingBar = (RatingBar)v.findViewById(R.id.ratingTotal);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only user changes count, so setting the bar from code in updateViews does not
                // overwrite the order's score.
                if (fromUser)
                    try {
                        applyRating((int) rating);
                    } catch (Exception e) {
                        ErrorReporter.reportError(getActivity(), e);
                    }
            }
        });

        // спрятанный рейтинг
        if (!AppConfig.testMode && !AppConfig.allowTripRatings) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            ratingBar.setVisibility(View.INVISIBLE);
        }

        mainButton = (TextView)v.findViewById(R.id.btnMain);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRating();
            }
        });

        // Each share button is bound only if the layout has it, and a failed share is reported
        // instead of thrown.
        if (v.findViewById(R.id.tweet) != null)
            v.findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        IntentUtils.shareTweet(getActivity(), getString(R.string.social_message__on_order_complited));
                    } catch (Exception e) {
                        ErrorReporter.reportError(e);
                    }
                }
            });

        if (v.findViewById(R.id.fb) != null)
            v.findViewById(R.id.fb).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        IntentUtils.shareFacebook(getActivity(), getString(R.string.social_message__on_order_complited));
                    } catch (Exception e) {
                        ErrorReporter.reportError(e);
                    }
                }
            });

        if (v.findViewById(R.id.vk) != null)
            v.findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try{
                        IntentUtils.shareVk(getActivity(), getString(R.string.social_message__on_order_complited));
                    } catch (Exception e) {
                        ErrorReporter.reportError(e);
                    }
                }
            });


        // The reason rows are built before updateViews decides which panel is visible.
        addReasons(inflat, container);

        try {
            // If filling the views fails, the error is logged and the controller is asked to
            // refresh with a null process. The inflated view is still returned.
            updateViews();
        } catch (Exception e) {
            LogHelper.logException(e);

            WorkflowController.getInstance().refreshProcess((WorkflowProcess)null);
        }
			
		return v;
	} 
}
