/*
 * Builds the final order-creation screen: the pickup address with its entrance and comment, the
 * destination stops, the price block, the chosen options and the payment method, each of which can
 * be edited from here. onCreateView binds every view and click handler and then calls
 * updatePaymentsVisibility and updateSummary, which read the shared CreateOrderProcess cached in
 * the workflow field and switch containers on or off. Payment changes run inside TaskScheduler
 * tasks that read the saved cards and post their UI changes through handler. Messages 35 and 26
 * refresh the payment label and the payment row. The custom price selector keeps three parallel
 * vectors, all indexed by selectedIndex.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.app.pricing.PriceList;
import ru.calbeto.maximaclient.app.pricing.PriceValue;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.tasks.SuspendableRepeatTask;
import ru.calbeto.utils.tasks.TaskScheduler;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.ui.controls.RoundedCornerFrame;
import ru.tinkoff.acquiring.sdk.Card;

public class OrderSummaryFragment extends BaseFragment {

	View optionsButton;
	View optionsContainer;
	View paymentsContainer;
	View paymentsDelimiter;
	TextView optionsText;
	View nextCostContainer;
	TextView nextCost;
	TextView nextSign;
	TextView addressToName;
	TextView addressFromName;
	TextView addressFromDescription;
	ImageView addressToIcon;
	TextView commentText;
	TextView entranceText;


	/**
	 * Takes no arguments; every piece of state is read from the workflow process when the view is
	 * created.
	 */
	public static OrderSummaryFragment newInstance() {
		OrderSummaryFragment result = new OrderSummaryFragment();
		return result;
	}
	
	/**
	 * Sets the skip flag on the process before handing control to the pickup-address editor; any
	 * exception is reported and not rethrown.
	 */
	private void onAddressFromClick(View view){
		try {
			getWorkflowProcess().setSkipAddrTo(true);
			getWorkflowProcess().startEditFromAddress(); 
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	private void onOptionsClick(View view){
		try {
			getWorkflowProcess().setSkipAddrTo(true);
			getWorkflowProcess().openOrderOptions();
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	/**
	 * Unlike the two handlers above, this one reports errors with the activity as context.
	 */
	private void onNextClick(View view){
		try {
			getWorkflowProcess().submitOrder();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	/**
	 * Saved in onCreateView; editEntrance and editComment inflate their dialogs with it, so they
	 * can only run after the view exists.
	 */
	LayoutInflater layoutInflater;


	/**
	 * The first element of buildOrderAddresses is treated as the pickup address; elementAt(0)
	 * throws on an empty vector, and the null check only covers a null first element.
	 */
	private void editEntrance(){
		AddressItem address = getWorkflowProcess().buildOrderAddresses().elementAt(0);
		if (address == null) return;

		// Fetched once and captured by both buttons, so the keyboard forced open at the end of
		// this method is hidden again on either exit.
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflated with a null parent because the dialog, not a layout, owns this view.
		View cm = layoutInflater.inflate(R.layout.dialog__custom_input__driver_entrance, null, false);
		final TextView comment= (TextView)cm.findViewById(R.id.comment);
		comment.setText(address.entrance);

		builder.setView(cm);

		builder
				.setCancelable(true)
				.setNegativeButton(R.string.common_text_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Close discards the typed text; the address and the workflow are left
						// unchanged.
						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.common_text_ready, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The entrance is stored on the address and also passed to
						// setFromEntrance, unlike editComment, which only updates the address.
						// setFromEntrance drops the price, so the step resumes to quote again.
						address.entrance = comment.getText().toString();
						getWorkflowProcess().setFromEntrance(address.entrance);
						getWorkflowProcess().onResume();

						// An empty entrance puts the hint text back, so the row is never left
						// blank.
						if (StringUtils.isEmpty(address.entrance)) {
							entranceText.setText(R.string.create_order__summary__addr_to__entrance_hint);
						} else
							entranceText.setText(address.entrance);


						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						dialog.dismiss();
					}
				}
				);
		AlertDialog alert = builder.create();
		alert.show();
		// Focus is requested after show() so that the keyboard forced open on the next line types
		// into the entrance field.
		comment.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Uses the same dialog pattern as editEntrance, but Ready only writes the comment into the
	 * address object and the row text; it neither calls the workflow nor resumes it, so the price
	 * is not quoted again.
	 */
	private void editComment(){

		AddressItem address = getWorkflowProcess().buildOrderAddresses().elementAt(0);
		if (address == null) return;

		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View cm = layoutInflater.inflate(R.layout.dialog__custom_input__driver_comment, null, false);
		final TextView comment= (TextView)cm.findViewById(R.id.comment);
		comment.setText(address.comment);

		builder.setView(cm);

		builder
				.setCancelable(true)
				.setNegativeButton(R.string.common_text_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.common_text_ready_uppercase, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						address.comment = comment.getText().toString();

						// An empty comment restores the hint text in the row.
						if (StringUtils.isEmpty(address.comment)) {
							commentText.setText(R.string.create_order__summary__addr_to__comment_hint);
						} else
							commentText.setText(address.comment);


						imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						dialog.dismiss();
					}
				}
				);
		AlertDialog alert = builder.create();
		alert.show();
		comment.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * The null guard covers calls made before onCreateView has bound the views, for example from
	 * onMessage code 26. The card row and its delimiter are shown only when Tinkoff payments are
	 * available and the client is logged in; in every other case both are hidden.
	 */
	private void updatePaymentsVisibility(){
		if (paymentsContainer != null){
			if (TinkoffSettings.isAvailable() && ClientSession.getInstance().isLoggedIn()){
				paymentsContainer.setVisibility(View.VISIBLE);
				paymentsDelimiter.setVisibility(View.VISIBLE);

				if (!StringUtils.isEmpty(ClientSession.getInstance().getDefcardId())) {
					// Clearing isShowOptions before scheduling means this automatic switch to the
					// default card is set up once, not on every call, while cash payment is still
					// selected.
					if (workflow.isShowOptions() && !workflow.isUseServerData()) {
						workflow.setShowOptions(false);
						WorkflowController.getInstance().showEmptyProgress();
						// The task reports a 500 ms interval. It looks for a saved card whose id
						// matches the default card id, ignoring case. On a match it turns card
						// payment on, stores the card PAN as the hint and sends message 35 so that
						// onMessage refreshes the label. The finally block hides the progress
						// indicator whether or not a card matched.
						TaskScheduler.getInstance().schedule(new SuspendableRepeatTask() {
							@Override
							public int getInterval() {
								return 500;
							}

							@Override
							protected void doRun() {
								try {

									Card[] cards = workflow.getSavedCards();
									// Checked again inside the task because card payment may have
									// been turned on between scheduling and running.
									if (!workflow.isUseServerData()) {
										if (cards != null && cards.length > 0) {
											// switch to the default card if it is among the saved ones
											for(Card c:cards){
												if (c.getCardId().equalsIgnoreCase(ClientSession.getInstance().getDefcardId())) {
													workflow.setUseServerData(true);
													workflow.setAddressHint(c.getPan());
													MaximaServiceWrapper.getInstance().sendMessage(new Message2(35));
													return;

												}
											}
										}
									}
								} finally {
									WorkflowController.getInstance().hideProgress();
								}
							}
						});
					}
				}
			}
			else{
				paymentsContainer.setVisibility(View.GONE);
				paymentsDelimiter.setVisibility(View.GONE);
			}
		}
	}

	TextView pricingCaption;

	TextView pricingSign;

	View discountContainer;

	View pricingCaptionContainer;

	View waitingPrice;

	View priceSelector;

	View taxometerContainer;
	TextView taxometerDescription;
	TextView taxometerArriveCost;
	View fixedPriceContainer;

	RoundedCornerFrame customPriceBackground;
	TextView fixedPriceText;

	TextView discountSign;
	TextView discountValue;

	/**
	 * Toggles between cash and card payment. Switching from cash to card first requires at least
	 * one saved card and a default card id that matches one of them; if either check fails, a
	 * dialog asks the user to act and the task returns without changing the payment mode.
	 */
	private void selectCard(){
		if (paymentsContainer == null || workflow == null) return;

		TaskScheduler.getInstance().schedule(new SuspendableRepeatTask() {

			@Override
			protected void doRun() {
				// Shown before validation; the early returns rely on showCardRequiredDialog to
				// hide it again.
				WorkflowController.getInstance().showEmptyProgress();
				if (!workflow.isUseServerData()) {
					Card[] cards = workflow.getSavedCards();
					if (cards == null || cards.length ==0) {
						showCardRequiredDialog(R.string.payment_by_card__need_card_in_link, R.string.payment_by_card__need_card_in_link_ok);
						return;
					}
					else{
						if (StringUtils.isEmpty(ClientSession.getInstance().getDefcardId())){
							showCardRequiredDialog(R.string.payment_by_card__need_select_default_card, R.string.payment_by_card__need_select_default_card__select);
							return;
						}

						String defId = ClientSession.getInstance().getDefcardId();
						boolean needSetDefaultFlag= true;
						for(Card c:cards){
							if (c.getCardId().equalsIgnoreCase(defId)) {
								needSetDefaultFlag = false;
								// The PAN stored here is what updatePaymentText shortens to its
								// last five characters.
								workflow.setAddressHint(c.getPan());
								break;
							}
						}
						if (needSetDefaultFlag){
							showCardRequiredDialog(R.string.payment_by_card__need_select_default_card, R.string.payment_by_card__need_select_default_card__select);
							return;
						}

					}
				}
				// Reached when switching to card passed every check, or when switching back to
				// cash, which needs no checks.
				WorkflowController.getInstance().hideProgress();


				// The mode change and the label update are posted to handler. Going to card keeps
				// the hint set above; going to cash clears it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							boolean val = !workflow.isUseServerData();
							workflow.setUseServerData(val);

							if (val) {
								String cardName = workflow.getAddressHint();
								workflow.setAddressHint(cardName);

							} else
								workflow.setAddressHint("");
							updatePaymentText();
						} catch (Exception e) {
							LogHelper.logException(e);
						}
					}
				});
			}
		});
	}

	/**
	 * In card mode the label is the card caption plus the last five characters of the hint:
	 * "123456******7890", length 16, gives substring(11), which is "*7890". Hints of five
	 * characters or fewer are shown whole, and an empty hint leaves only the caption and a
	 * trailing space.
	 */
	private void updatePaymentText(){
		if (workflow.isUseServerData()){
			String title = workflow.getAddressHint();
			if (!StringUtils.isEmpty(title)){
				if (title.length() > 5)
					title = title.substring(title.length()-5);
			}
			// Concatenating with "" turns the CharSequence into a String so that trim can strip
			// spaces around the resource text before exactly one space is added.
			paymentsText.setText(("" + getText(R.string.create_order__summary__payments__card)).trim() + " " + title);
		}
		else
			paymentsText.setText(getText(R.string.create_order__summary__payments__cash));
	}

	/**
	 * Code 35 is sent by the automatic card-switch task in updatePaymentsVisibility; code 26 makes
	 * the payment row visibility be worked out again. Every message is passed on to super
	 * afterwards.
	 */
	@Override
	protected void onMessage(Message2 msg) {
		switch (msg.code){
			case 35:
				if (workflow.isUseServerData()){
					updatePaymentText();
				}
				break;
			case 26:
				updatePaymentsVisibility();
				break;
		}
	super.onMessage(msg);
	}

	View addressToContainer;

	View addressToPromptContainer;


	/**
	 * Bound to both the empty destination prompt and the filled destination row, so both open the
	 * same selector.
	 */
	private void onAddressToClick(){
		try {
			getWorkflowProcess().setSkipAddrTo(true);
			getWorkflowProcess().goToAddrToSelector();
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	private void checkStopCount(){
		Vector<AddressItem> addrs = getWorkflowProcess().getAddressOptions();
		int cnt = addrs == null ? 0 : addrs.size() - 1;

		// no per-count handling of intermediate stops
		if (cnt > 0) {
			if (cnt == 1) {
			} else if (cnt == 2) {
			} else if (cnt == 3) {
			}
			else if (cnt == 4) {
			}
			else if (cnt == 5) {
			}
			else if (cnt == 6) {
			}
			else if (cnt == 7) {
			}
			else if (cnt == 8) {
			}
		}
	}

	TextView fixedPriceValue;
	TextView fixedPriceValueWithoutBonuses;

	/**
	 * Stays -1 until updateSummary fills the selector; it indexes itemNames, itemDiscounts and
	 * itemDiscountTexts together.
	 */
	int selectedIndex = -1;

	/**
	 * Clamped at 0: at index 0 it stays 0, but setOptionQuantity and the view refresh still run.
	 * An exception from updateCustomPriceView, for example elementAt on an index outside the
	 * vector, is caught and reported.
	 */
	private void decrementCustomPrice(){
		try {
			if (selectedIndex > 0)
				selectedIndex--;
			getWorkflowProcess().setOptionQuantity(selectedIndex);
			updateCustomPriceView();
		} catch (Exception e) {
			ErrorReporter.report(getContext(), e);
		}
	}

	/**
	 * Clamped at the last item: with 3 names, index 2 stays 2 and the same quantity is sent again.
	 */
	private void incrementCustomPrice(){
		try {
			if (selectedIndex < itemNames.size()-1)
				selectedIndex++;
			getWorkflowProcess().setOptionQuantity(selectedIndex);
			updateCustomPriceView();
		} catch (Exception e) {
			ErrorReporter.report(getContext(), e);
		}
	}

	TextView customPriceSelected;

	/**
	 * These three vectors are rebuilt together in updateSummary and must keep the same length so
	 * that one index selects a name, its bonus amount and its price after discount.
	 */
	Vector<String> itemNames = new Vector<>();
	Vector<String> itemDiscounts = new Vector<>();
	Vector<String> itemDiscountTexts = new Vector<>();

	/**
	 * The bonus and after-discount price are shown only when the app is premium and the bonus
	 * balance is positive; otherwise the discount and next-cost views keep whatever text they
	 * already had.
	 */
	private void updateCustomPriceView(){
		customPriceSelected.setText(itemNames.elementAt(selectedIndex));

		if (AppConfig.isPremium()) {
			if (ClientSession.getInstance().bonusAccount > 0) {
				discountValue.setText(itemDiscounts.elementAt(selectedIndex));
				discountSign.setText(AppConfig.extraInfo);
				nextCostContainer.setVisibility(View.VISIBLE);

				nextCost.setText(itemDiscountTexts.elementAt(selectedIndex));
				nextSign.setText(AppConfig.extraInfo);
			}
		}

		if (customPriceBackground != null)
		   customPriceBackground.refresh();

	}

	/**
	 * Redraws the whole screen from the process. The local workflow is the same object as the
	 * cached field, because getWorkflowProcess caches its result.
	 */
	private void updateSummary(){

		CreateOrderProcess workflow = getWorkflowProcess();


		checkStopCount();


		{
			// With no destinations, the destination row is made INVISIBLE, which keeps its layout
			// space, and the prompt row is shown in its place.
			Vector<AddressItem> addrs = getWorkflowProcess().getAddressOptions();
			if (addrs == null || getWorkflowProcess().getAddressOptions().size()  == 0) {
				addressToContainer.setVisibility(View.INVISIBLE);
				setVisibilityOf(addressToPromptContainer, View.VISIBLE);
			}
			else{
				int cnt = getWorkflowProcess().getAddressOptions().size();
				
				// The icon follows the stop count: 1 gives bpoint, 2 to 5 give the numbered icons,
				// and 6 or more fall through to bpoint5plus.
				int iconRes = R.drawable.bpoint5plus;
				switch(cnt){
					case 0:
					case 1:
						iconRes = R.drawable.bpoint;
						break;
					case 2:
						iconRes = R.drawable.bpoint2;
						break;
					case 3:
						iconRes = R.drawable.bpoint3;
						break;
					case 4:
						iconRes = R.drawable.bpoint4;
						break;
					case 5:
						iconRes = R.drawable.bpoint5;
						break;
					}
				
				addressToIcon.setImageResource(iconRes);
				// One stop shows its name and full address. With 2 to 4 stops the count is
				// formatted into stop_2_4, so 3 stops passes 3. With 5 or more the count goes into
				// stop_5_and_more and the description is hidden.
				if (cnt == 1){
					AddressItem item = getWorkflowProcess().getAddressOptions().lastElement();
					addressToName.setText(item.name);
					setVisibilityOf(addressToDescription, View.VISIBLE);
					addressToDescription.setText(item.fullName);
				}
				else if (cnt > 1 && cnt < 5){
					addressToName.setText(String.format(getString(R.string.addr_to__stop_2_4), cnt));
					setVisibilityOf(addressToDescription, View.GONE);
				}
				else{
					setVisibilityOf(addressToDescription, View.GONE);
					addressToName.setText(String.format(getString(R.string.addr_to__stop_5_and_more), cnt));
				}
				
				setVisibilityOf(addressToPromptContainer, View.GONE);
				setVisibilityOf(addressToContainer, View.VISIBLE);
			}
		}

		// The entrance and comment rows are only overwritten when there is text, so empty values
		// keep the hint from the layout or from the dialogs.
		AddressItem address = getWorkflowProcess().buildOrderAddresses().elementAt(0);
		String name = address.name;
		addressFromName.setText(name);
		addressFromDescription.setText(address.fullName);


		if (!StringUtils.isEmpty(address.entrance))
			entranceText.setText(address.entrance);
		if (!StringUtils.isEmpty(address.comment))
		    commentText.setText(address.comment);


		// Every price variant is hidden first, so that exactly the branch chosen below decides
		// what is visible.
		taxometerContainer.setVisibility(View.GONE);
		priceSelector.setVisibility(View.GONE);
		waitingPrice.setVisibility(View.GONE);
		fixedPriceContainer.setVisibility(View.GONE);

		pricingSign.setText(AppConfig.extraInfo);
		pricingCaptionContainer.setVisibility(View.GONE);
		discountContainer.setVisibility(View.GONE);
		nextCostContainer.setVisibility(View.GONE);


		// An order that is not ready shows only the waiting indicator. A ready order whose pricing
		// is not calculated falls to the fixed-price block filled from getServerPrice.
		if (workflow.isOrderReady()){
			pricingCaptionContainer.setVisibility(View.VISIBLE);
			discountContainer.setVisibility(View.VISIBLE);

			if (workflow.pricingCalculated){

				// When pre-order is not available the taximeter block is used, with the arrival
				// cost and the extra description; the bonus balance goes into the discount row
				// only for premium apps with a positive balance.
				if (!getWorkflowProcess().isPreOrderAvailable()){
					taxometerContainer.setVisibility(View.VISIBLE);
					pricingCaption.setText(R.string.create_order__summary__taxometer__caption);
					taxometerArriveCost.setText(workflow.pricingExtraValue);
					taxometerDescription.setText(workflow.pricingExtra);

					if (AppConfig.isPremium() && ClientSession.getInstance().bonusAccount > 0) {
						discountContainer.setVisibility(View.VISIBLE);
						discountValue.setText("" + ClientSession.getInstance().bonusAccount);
						discountSign.setText(AppConfig.extraInfo);
					}
					else
						discountContainer.setVisibility(View.GONE);
				}
				else{
					// When the config is supported and the process has several price options, a
					// selector is built. Each PriceValue adds its formatted name, and when the app
					// is premium and the list has bonuses it also adds the maximum bonus for its
					// value and the price after that bonus. Otherwise empty strings are added so
					// that the three vectors stay aligned.
					if (AppConfig.isSupported() && workflow.hasMultipleOptionsFlag()){
						pricingCaption.setText(R.string.create_order__summary__custom_price__caption);
						priceSelector.setVisibility(View.VISIBLE);

						itemNames = new Vector<>();
						itemDiscounts = new Vector<>();
						itemDiscountTexts = new Vector<>();

						PriceList pricelist = workflow.getOrderOptions();
						int cnt = pricelist.getItems().size();
						for(PriceValue v:pricelist.getItems()){
							String prio = v.format();
							itemNames.add(prio);
							if (AppConfig.isPremium() && pricelist.hasBonuses()){
								int disc = pricelist.maxBonusFor(v.getValue());
								itemDiscounts.add("" + disc);
								String priceAfterDiscount = v.formatAfterDiscount(pricelist.bonusValue(disc));
								itemDiscountTexts.add(priceAfterDiscount);
							}
							else {
								itemDiscounts.add("");
								itemDiscountTexts.add("");
							}
						}

						// The starting index is the one matching the subtitle if a paid option is
						// selected, else the list default; updateCustomPriceView reads all three
						// vectors at this index straight away.
						if (pricelist.isPaidSelected())
							selectedIndex = pricelist.findIndex(workflow.getSubtitle());
						else
							selectedIndex = pricelist.getDefaultIndex();

						updateCustomPriceView();

						// The discount row stays visible only if the app is premium, the list has
						// bonuses and the bonus balance is positive.
						if (!AppConfig.isPremium() || !pricelist.hasBonuses() || ClientSession.getInstance().bonusAccount <= 0) {
							discountContainer.setVisibility(View.GONE);
						}
					}
					else{
						// In the fixed-price branch with bonuses, the price note is parsed with
						// Double.parseDouble, so a note that is not a number throws
						// NumberFormatException here. Without bonuses the text is taken from
						// priceText and is not parsed.
						fixedPriceContainer.setVisibility(View.VISIBLE);
						pricingCaption.setText(R.string.create_order__summary__fixed_price__caption);

						String prio = workflow.getPriceNote();

						PriceList pricelist= workflow.getOrderOptions();
						if (AppConfig.isPremium() && pricelist != null && pricelist.hasBonuses()){
							int maxDiscount = pricelist.maxBonusFor(Double.parseDouble(prio));

							String priceAfterDiscount = PriceValue.formatDiscounted(Double.parseDouble(prio), maxDiscount);
							fixedPriceText.setText(prio);
							discountValue.setText("" + maxDiscount);
							discountSign.setText(AppConfig.extraInfo);

							nextCost.setText(priceAfterDiscount);
							nextSign.setText(AppConfig.extraInfo);
							nextCostContainer.setVisibility(View.VISIBLE);
						}
						else {
							fixedPriceText.setText(workflow.priceText);
							discountContainer.setVisibility(View.GONE);
						}
					}
				}

			}
			else{
				pricingCaption.setText(R.string.create_order__summary__fixed_price__caption);
				fixedPriceContainer.setVisibility(View.VISIBLE);
				discountContainer.setVisibility(View.GONE);

				String movingAddrNumber = getWorkflowProcess().getServerPrice();

				fixedPriceText.setText(movingAddrNumber);

			}

		}
		else{
			waitingPrice.setVisibility(View.VISIBLE);
		}

		// The options line starts with the date padded with spaces, then the display values of the
		// changed options joined with ", ". A date plus options A and B gives " <date> , A, B".
		Vector<Option> extraOptions = workflow.getExtras();

		String optionsTextStr = "";
		boolean optionsSel = false;

		try {

			if (workflow.isDateSet()){
				String dat = " " + workflow.formatDateTime() + " ";
				optionsTextStr = optionsTextStr + dat;
				optionsSel = true;
			}

			if (extraOptions != null)
				for(Option opt:extraOptions){
					if (opt.isChanged()){
						String val = opt.getDisplayValue();
						if (!StringUtils.isEmpty(val)) {
							if (optionsSel) optionsTextStr = optionsTextStr + ", ";
							optionsSel = true;
							optionsTextStr = optionsTextStr + val;
						}
					}
				}
			// The text is set only once the whole string is built, so anything thrown in the loop
			// leaves the previous text in place; it is caught as a Throwable and logged.
			if (!StringUtils.isEmpty(optionsTextStr)) {
				optionsText.setText(optionsTextStr);
			}
		} catch (Throwable t) {
			LogHelper.logThrowable(t);
		}

		this.workflow.isUseServerData();

		// Run last so that the payment label matches the current mode after each redraw.
		updatePaymentText();

	}

	/**
	 * title and button are string resource ids. The dialog is posted to handler because this
	 * method is called from the scheduled task in selectCard. It hides the progress indicator
	 * first; the positive button starts the workflow edit process and the negative button only
	 * dismisses.
	 */
	void showCardRequiredDialog(final int title, final int button){
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					WorkflowController.getInstance().hideProgress();
					Activity activity = getActivity();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					View cm = activity.getLayoutInflater().inflate(R.layout.dialog__extra_message, null, false);
					final TextView comment= (TextView)cm.findViewById(R.id.message);
					comment.setText(getString(title));

					builder.setView(cm);

					builder
							.setCancelable(true)
							.setPositiveButton(button,  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									try { WorkflowController.getInstance().startEditProcess(); } catch (Exception e) { LogHelper.logException(e); }
									dialog.dismiss();
								}
							}
							)
							.setNegativeButton(R.string.payment_by_card__need_card_in_link_cancel,  new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}
							);
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Throwable e) {
					ErrorReporter.report(getActivity(), e);
				}

			}
		});
	}



	/**
	 * Back navigation steps back inside the workflow instead of opening the main menu; errors are
	 * reported with the activity as context.
	 */
	@Override
	protected void openMainNavigation() {
		try {
			WorkflowController.getInstance().goBack();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	Rect tempRect = new Rect();
	int[] location = new int[2];

	CreateOrderProcess workflow;

	/**
	 * Looks the process up once and caches it in workflow, so later calls return the same
	 * instance. It can return null, which onCreateView checks for.
	 */
	CreateOrderProcess getWorkflowProcess(){
		if (workflow == null)
			workflow = (CreateOrderProcess)WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
		return workflow;
	}

	@Override
	public String getTitle() {
		return "Новый заказ: Итоговая информация";
	}


	/**
	 * When no order process exists, the controller is asked to refresh with null and the view is
	 * returned with none of its fields bound. Otherwise every field must be bound before the two
	 * update calls at the end, because both dereference them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.fragment__create_order__summary_new_2, container, false);

		if (getWorkflowProcess() == null){
			WorkflowController.getInstance().refreshProcess((WorkflowProcess)null);
			return view;
		}


		bindNavigationButton(view);


		// Both this item and the payments container call selectCard, so either row toggles the
		// payment mode.
		setClickListenerById(view, R.id.itemPaymentByCard, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectCard();
			}
		});


		getWorkflowProcess().getAddressOptions();



		view.findViewById(R.id.idAddressFromName).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddressFromClick(v);
			}
		});


		setClickListenerById(view, R.id.address_from__comment, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editComment();
			}
		});

		setClickListenerById(view, R.id.address_from__entrance, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editEntrance();
			}
		});

        paymentsText = (TextView)view.findViewById(R.id.paymentsBy);
		paymentsContainer =  view.findViewById(R.id.paymentsByContainer);
		paymentsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					selectCard();
				} catch (Exception e) {
					ErrorReporter.report(getContext(), e);
				}
			}
		});
		paymentsDelimiter = view.findViewById(R.id.paymentsByDelimeter);
		optionsContainer = view.findViewById(R.id.optionsContainer);
		optionsText = (TextView)view.findViewById(R.id.options);


		addressToIcon = (ImageView)view.findViewById(R.id.iconAddressTo);
		addressToName = (TextView)view.findViewById(R.id.idAddressToName);

		addressToPromptContainer =  view.findViewById(R.id.llAddressToPrompt);

		setClickListenerById(view, R.id.llAddressToPrompt, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddressToClick();
			}
		});

		addressToContainer =  view.findViewById(R.id.llAddressTo);

		setClickListenerById(view, R.id.llAddressTo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddressToClick();
			}
		});


		commentText = (TextView)view.findViewById(R.id.address_from__comment_text);
		entranceText = (TextView)view.findViewById(R.id.address_from__entrance_text);

		addressFromName = (TextView)view.findViewById(R.id.idAddressFromName);
		addressFromDescription = (TextView)view.findViewById(R.id.idAddressFromDescription);
		addressToDescription = (TextView)view.findViewById(R.id.idAddressToDescription);


		waitingPrice = view.findViewById(R.id.waiting_price);

		pricingCaption = (TextView) view.findViewById(R.id.pricingInfo_Caption);

		pricingSign = (TextView) view.findViewById(R.id.pricingInfo_Sign);
		discountContainer = view.findViewById(R.id.pricingInfo_DiscountContainer);
		discountSign = (TextView) view.findViewById(R.id.pricingInfo_DiscountValueSign);
		discountValue = (TextView)view.findViewById(R.id.pricingInfo_DiscountValue);

		pricingCaptionContainer = view.findViewById(R.id.pricingInfo_CaptionContainer);

		customPriceBackground = (RoundedCornerFrame)view.findViewById(R.id.customPriceEx_Background);
		priceSelector = view.findViewById(R.id.priceSelector);

		setClickListenerById(view, R.id.customPriceEx_MinusBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decrementCustomPrice();
			}
		});

		setClickListenerById(view, R.id.customPriceEx_PlusBtn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				incrementCustomPrice();
			}
		});

		customPriceSelected = (TextView)view.findViewById(R.id.customPriceEx_Selected);

		taxometerContainer = view.findViewById(R.id.priceTaxometer);
		taxometerDescription = (TextView)view.findViewById(R.id.taxometer_Description);
		taxometerArriveCost = (TextView)view.findViewById(R.id.taxometer_ArriveCost);

		fixedPriceContainer = view.findViewById(R.id.priceFixed);
		fixedPriceValue = (TextView)view.findViewById(R.id.priceFixedValue);
		fixedPriceValueWithoutBonuses = (TextView)view.findViewById(R.id.priceFixedValue_withoutBonuses);
		fixedPriceText = (TextView)view.findViewById(R.id.fixedPrice);

		// The cast assumes the button sits in a LinearLayout; its parameters are re-applied so
		// that the button is vertically centred.
		optionsButton = view.findViewById(R.id.set_options);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)optionsButton.getLayoutParams();
		lp.gravity = Gravity.CENTER_VERTICAL;
		optionsButton.setLayoutParams(lp);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOptionsClick(view);
			}
		});

		view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNextClick(view);
			}
		});

		nextCostContainer = view.findViewById(R.id.btnNext_CostContainer);
		nextCost = (TextView)view.findViewById(R.id.btnNext_Cost);
		nextSign = (TextView)view.findViewById(R.id.btnNext_Sign);
		// Hidden at creation; updateSummary or updateCustomPriceView show it again only when a
		// price after discount is available.
		nextCostContainer.setVisibility(View.GONE);

		// Visibility is set first because it can turn card payment on, which updatePaymentText
		// inside updateSummary then shows.
		updatePaymentsVisibility();
		updateSummary();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Bound in onCreateView and shown only when there is exactly one destination stop.
	 */
	TextView addressToDescription;

	TextView paymentsText;
}
