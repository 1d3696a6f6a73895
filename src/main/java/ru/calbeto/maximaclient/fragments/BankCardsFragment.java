/*
 * Shows the customer's payment options as a swipeable list: a synthetic cash entry first, then the
 * active saved cards, then an "add card" row. Card data arrives as message 66 from the
 * BankCardsProcess found in the WorkflowController; row taps, deletes and the add button go back
 * to this fragment through CardActionListener, which hands them to that process. Linking a card
 * opens the acquiring SDK pay form for a recurrent 1-ruble payment. On success, a background task
 * cancels that payment and asks the process to reload the cards.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.Calendar;
import java.util.Vector;

import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.BankCardsProcess;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffPayments;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.tasks.SuspendableRepeatTask;
import ru.calbeto.utils.tasks.TaskScheduler;
import ru.calbeto.utils.logging.LogHelper;
import ru.tinkoff.acquiring.sdk.AcquiringApiException;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.Card;
import ru.tinkoff.acquiring.sdk.CardStatus;
import ru.tinkoff.acquiring.sdk.Money;
import ru.tinkoff.acquiring.sdk.OnPaymentListener;
import ru.tinkoff.acquiring.sdk.PayFormActivity;
import ru.tinkoff.acquiring.sdk.PaymentStatus;
import ru.tinkoff.acquiring.sdk.requests.CancelRequest;

public class BankCardsFragment extends BaseFragment implements CardActionListener, OnPaymentListener {
	/**
	 * Workflow process that loads, selects and removes cards; null when no BankCardsProcess is
	 * registered, in which case the buttons are not wired.
	 */
	BankCardsProcess cardProcess;
	/**
	 * The list last shown: the cash card at index 0 followed by the ACTIVE cards only;
	 * cancelPayment compares the server's card list against it.
	 */
	Card[] cards;
    ListView cardListView;

	public BankCardsFragment(){
	}
	
	public static BaseFragment newInstance(){
		return new BankCardsFragment();
	}
	
	/**
	 * Position 0 is the cash row and position cardItems.length is the add row, so getCount is
	 * cardItems.length + 1 and each index below it maps straight into cardItems.
	 */
	class CardListAdapter extends BaseSwipeAdapter {

		 /**
		  * Holds one row's views and the card it shows; a tap on the delete view reports a
		  * removal, and any other tap on the row reports a selection.
		  */
		 private class CardViewHolder implements View.OnClickListener {
			 private Card boundCard;
			 private TextView titleView;
			 private ImageView checkView;
			 private View deleteView;

			 /**
			  * The delete view is only wired when the inflated layout contains one.
			  */
			 CardViewHolder(View v){
				 titleView = (TextView) v.findViewById(ru.tinkoff.acquiring.sdk.R.id.text);
				 checkView = (ImageView) v.findViewById(R.id.icon_check);
				 deleteView = v.findViewById(R.id.delete);
                 v.setOnClickListener(this);
                 if(deleteView!=null) deleteView.setOnClickListener(this);
			 }

			 /**
			  * Shows the check mark through isSelected, so exactly one row is marked whenever the
			  * card ids are distinct.
			  */
			 private void bind(Card card){
				 boundCard = card;
				 setVisibilityOf(checkView, isSelected(card) ? View.VISIBLE : View.INVISIBLE);
				 titleView.setText(card.getPan());
			 }

			 @Override
			 public void onClick(View v)  {
                 try {
                        if(v==deleteView){
                            listener.onCardRemoved(boundCard);
        				}else  listener.onCardAdded(boundCard);
				 } catch (Exception e) {
					 ErrorReporter.logError(e);
				 }
			 }
		 }

		Context context;
		Card[] cardItems;
		LayoutInflater inflater;
		private CardActionListener listener;
		 View addItemView;
		 final int TYPE_CASH = 0;
		 final int TYPE_CARD = 1;
		 final int TYPE_ADD = 2;
		 final int TYPE_OTHER = 3;

		 public CardListAdapter(Context context, Card[] cardItems, CardActionListener listener){
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.cardItems = cardItems;
			this.listener = listener;

		 }

		/**
		 * Picks the layout from the row type; the add row gets no view holder, so fillValues must
		 * skip it.
		 */
		@Override
		 public View generateView(int position, ViewGroup parent) {
             int type = getItemViewType(position);
             int resId = R.layout.bank_card_item_new_ex;
             switch (type){
                 case TYPE_ADD: resId = R.layout.bank_card_add_item_ex;
                     break;
                 case TYPE_CASH: resId = R.layout.bank_card_cash_item_new;
                     break;
                 default: resId = R.layout.bank_card_item_new_ex;
             }
			 View v = inflater.inflate(resId, parent,false);

             if(type!=TYPE_ADD) {
                 CardViewHolder vh = new CardViewHolder(v);
                 v.setTag(vh);
             } else {
                 addItemView = v;
                 addItemView.findViewById(R.id.btn).setOnClickListener (new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         try {
                             listener.onCardListChanged();
                         } catch (Exception e) {
                             LogHelper.logException(e);
                         }
                     }
                 });
             }
			 return v;
		 }

        /**
         * Opening the swipe menu on the cash row is undone after 200 ms by closing all items and
         * redrawing, so the cash entry cannot be swiped to delete.
         */
        @Override
        public void openItem(int position) {
           if(position == 0){
               // the cash item is not swiped: reset the swipe state a bit later
               if (handler != null)
                   handler.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               closeAllItems();
                               notifyDataSetChanged();
                           } catch (Exception e) {
                               LogHelper.logException(e);
                           }
                       }
                   }, 200);
           } else super.openItem(position);
        }


        @Override
		 public void fillValues(int position, View convertView) {
             if(getItemViewType(position)!=TYPE_ADD) {
                 CardViewHolder vh = (CardViewHolder) convertView.getTag();
                 vh.bind((Card) getItem(position));
             }
		 }

		 /**
		  * Marks the card whose id matches the session default; if no listed card matches, the
		  * first item (the cash card) is marked. Example: list [cash "", "A", "B"] with default
		  * "C" marks only the cash row, while default "B" marks only "B".
		  */
		 boolean isSelected(Card card){
			 String defCardId = ClientSession.getInstance().getDefcardId();
			 if(card.getCardId().equalsIgnoreCase(defCardId)) return true;
			 for(Card cc : cardItems){
				if(cc.getCardId().equalsIgnoreCase(defCardId)) return false;
			 }

			return cardItems.length>0 && card.getCardId().equalsIgnoreCase(cardItems[0].getCardId());
		 }

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipeItem;
		}

		@Override
		public int getCount() {
			return 0 + cardItems.length + 1;
		}

		/**
		 * The add row has no card and returns null, so callers must not bind it.
		 */
		@Override
		public Object getItem(int position) {
            if(position == cardItems.length) return null;
			return cardItems[position];
		}

		@Override
		public long getItemId(int position) {
             if(position == cardItems.length) return -1;
			return position;
		}

         /**
          * Example with cardItems [cash, A]: count is 3, position 0 is TYPE_CASH, 1 is TYPE_CARD,
          * 2 is TYPE_ADD.
          */
         @Override
         public int getItemViewType(int position) {
             if(position==0) return TYPE_CASH;
             if(position==cardItems.length) return TYPE_ADD;
             return TYPE_CARD;
         }

         @Override
         public int getViewTypeCount() {
             return 3;
         }


     }

	/**
	 * Code 26 redraws the current adapter; code 66 carries a new Card[] and replaces the adapter.
	 * Every message is then passed on to the base class.
	 */
	@Override
	protected void onMessage(Message2 msg){
		switch (msg.code){
			case 26:
				((CardListAdapter)cardListView.getAdapter()).notifyDataSetChanged();
				((CardListAdapter)cardListView.getAdapter()).notifyDataSetInvalidated();
				break;
			// Builds the shown list from the cash card plus the payload cards whose status is
			// ACTIVE; cards with any other status are left out.
			case 66:
				Vector<Card> vvd = new Vector<Card>();
				Card[] cds = (Card[]) msg.payload;
				Card cc = createCashCard();
				Card[] cds2 = new Card[1+cds.length];
				cds2[0] = cc;
				vvd.add(cds2[0]);
				for(int i=0; i<cds.length; i++){
					cds2[i+1] = cds[i];
					if(cds[i].getStatus() == CardStatus.ACTIVE) vvd.add(cds[i]);
				}
				// The same array backs both the adapter and the cards field, so cancelPayment
				// compares against exactly what is on screen.
				cards = vvd.toArray(new Card[vvd.size()]);
				cardListView.setAdapter(new CardListAdapter(getActivity(), cards, this));

				break;
		}
		super.onMessage(msg);
	}

	/**
	 * Row taps, including the cash row, are handed to the process as a payCard request.
	 */
	@Override
	public void onCardAdded(Card card) {
		cardProcess.payCard(card);
	}

    @Override
    public void onCardListChanged() {
        linkCard();
    }

    /**
     * Reloads the card list from the process; the result comes back as message 66.
     */
    void completeWorkflow(){
		cardProcess.loadCards();
	}

	@Override
	public void onCardRemoved(final Card card) {
		// The cash card is the only one created with an empty id, and it cannot be deleted.
		if(card.getCardId().equalsIgnoreCase("")) return; //cash
		try {

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog__extra_message,null, false);
            ((TextView)layout.findViewById(R.id.message)).setText(R.string.bank_cards__delete_query);
            ((ImageView)layout.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon)).setImageResource(R.drawable.question);
            builder.setView(layout);
            // The card is removed only after the user confirms; an error from the process is
            // logged and the dialog still closes.
            builder.setCancelable(true).setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        cardProcess.removeCard(card.getCardId());
                    } catch (Exception e) {
                        LogHelper.logException(e);
                    }
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
			builder.create().show();

		} catch (Throwable e) {
			ErrorReporter.showError(getActivity(), e);
		}
	}

 

	@Override
	protected void openMainNavigation() {
		 closeScreen();
	}

	private void onCloseButtonClicked() {
		closeScreen();
	}

	/**
	 * Drops the card process and lets the workflow controller choose the next screen; both the
	 * close button and main navigation end up here.
	 */
	private void closeScreen() {
		try {
			WorkflowController.getInstance().removeProcessOfType(BankCardsProcess.class);
			WorkflowController.getInstance().refreshProcess(null);
		} catch (Exception e) {
			ErrorReporter.showError(getActivity(), e);
		}
	}

	@Override
	public String getTitle() {
		return "Мои банковские карты";
	}
	
	/**
	 * The empty card id is the marker that onCardRemoved and isSelected rely on to tell cash apart
	 * from real cards.
	 */
	public Card createCashCard(){
		Card cashCard = new Card();
		cashCard.setCardId("");
		cashCard.setPan(getString(R.string.bank_cards__cash));		
		return cashCard;
	}

    /**
     * Starts the card-linking flow; the result returns through onActivityResult to the
     * OnPaymentListener methods below.
     */
    private void linkCard(){

        WorkflowController.getInstance().showProgressText("");

        // The SDK is built here only so that a failure with the configured keys is shown as an
        // add-card error before the pay form opens.
        try {
            new AcquiringSdk(TinkoffSettings.terminalKey, TinkoffSettings.password, TinkoffSettings.publicKey);
        } catch (Exception e) {
            WorkflowController.getInstance().hideProgress();
            WorkflowController.getInstance().showText( getString(R.string.bank_cards__add_card_error__prefix) + e.getMessage());
            return;
        }

        Intent intent = new Intent();
        // The current time in milliseconds keeps each link order id distinct.
        intent.putExtra( "order_id", "linkCard" + Calendar.getInstance().getTimeInMillis());
        intent.putExtra( "amount", Money.ofRubles(1L));
        intent.putExtra( "title", getString(R.string.bank_cards__link_card_title));
        intent.putExtra( "description", getString(R.string.bank_cards__link_card_description));
        intent.putExtra( "keyboard", false);
        // The recurrent flag together with the session uid as customer key lets the SDK save the
        // card under this customer.
        intent.putExtra( "reccurent_payment", true);

        intent.putExtra( "terminal_key", TinkoffSettings.terminalKey);
        intent.putExtra( "password", TinkoffSettings.password);
        intent.putExtra( "public_key", TinkoffSettings.publicKey);

        intent.putExtra("customer_key", ClientSession.getInstance().getUid());
        intent.setClass(getContext(), PayFormActivity.class);
        // Request code 1 is the one onActivityResult dispatches back to this listener.
        startActivityForResult(intent, 1);
    }

	/**
	 * Only request code 1 goes to the pay form's result dispatcher; any other code goes to the
	 * base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1)
			switch (requestCode) {
				case 1:
					PayFormActivity.dispatchResult(resultCode, data, this);
				    break;
			}
		else super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onCancelled() {
		WorkflowController.getInstance().hideProgress();
		WorkflowController.getInstance().showText(getString(R.string.bank_cards__link_card_canceled));
	}

	/**
	 * An API error whose response code is "1051" shows the no-money message. Any other error is
	 * logged and its own message is shown after the link-error prefix.
	 */
	@Override
	public void onError(Exception e) {
        if(e.getCause() instanceof AcquiringApiException){
            AcquiringApiException aae = (AcquiringApiException)e.getCause();
            if(aae.getResponse()!=null && aae.getResponse().getErrorCode()!=null && aae.getResponse().getErrorCode().equalsIgnoreCase("1051")) {
                WorkflowController.getInstance().hideProgress();
                WorkflowController.getInstance().showText( getString(R.string.bank_cards__link_card_error__prefix) + getString(R.string.bank_cards__card_error__no_money));
                return ;
            }
        }

        WorkflowController.getInstance().hideProgress();
        LogHelper.logException(e);
		WorkflowController.getInstance().showText( getString(R.string.bank_cards__link_card_error__prefix)+e.getMessage());
   	}

	/**
	 * The cancel runs as a scheduled task, keeping the network calls in cancelPayment off the
	 * callback.
	 */
	@Override
	public void onSuccess(final long paymentId) {
        TaskScheduler.getInstance().scheduleWithOptions(new SuspendableRepeatTask() {
            @Override
            protected void doRun() {
                cancelPayment(paymentId);
            }
        }, true, true);
	}


    /**
     * Refunds the 1-ruble linking payment, with two card-number patterns exempt, and then always
     * reloads the card list, on success and on either kind of failure.
     */
    private void cancelPayment(long paymentId){
        AcquiringSdk acquiringSdk =  new AcquiringSdk(TinkoffSettings.terminalKey, TinkoffSettings.password, TinkoffSettings.publicKey);
        boolean checkCardOnlyPayment = false;

        try {
            Card[] cardList = acquiringSdk.getCardList(ClientSession.getInstance().getUid());
            int cardListCount = cardList == null ? 0 : cardList.length;
            // The server count is compared with the shown list length plus one, and that shown
            // length includes the cash card. Example: shown [cash, A] has length 2, so a server
            // list of 3 cards sets the flag.
            checkCardOnlyPayment = cardListCount == (cards == null ? 0 : cards.length) + 1;
            if(checkCardOnlyPayment) {
                Card card = null;
                //add card case, only new card will be present
                if(cardListCount!=1){
                   for(Card c : cardList){
                      boolean old = false;
                      for(Card co: cards){
                          if(c.getCardId().equalsIgnoreCase(co.getCardId()))  {
                              old = true;
                              break;
                          }
                      }
                       if(!old) {
                           card = c; //new card
                           break;
                       }
                   }
                } else card = cardList[0];
                // A new card matching either of these prefix and suffix pairs skips the cancel and
                // only reloads the list.
                if (card!=null && card.getPan().startsWith("4300") && card.getPan().endsWith("0777")) {
                    completeWorkflow();
                    return;
                }
                if (card!=null && card.getPan().startsWith("4000") && card.getPan().endsWith("0333")) {
                    completeWorkflow();
                    return;
                }
            };
            // The CancelRequest built here is not sent; the cancel goes through TinkoffPayments
            // with the terminal key and password.
            TinkoffPayments payments = new TinkoffPayments();
            CancelRequest cRequest = new CancelRequest();
            cRequest.setPaymentId(paymentId);
            payments.cancel(TinkoffSettings.terminalKey, paymentId, TinkoffSettings.password).getStatus();
            PaymentStatus cancelledStatus = PaymentStatus.CANCELLED;
        } catch (AcquiringSdkException e) {
            LogHelper.logException(e);
            WorkflowController.getInstance().hideProgress();
            WorkflowController.getInstance().showText( getString(R.string.bank_cards__link_card_error_on_cancel_pay__prefix_for_pay_cancel) + e.getMessage());
        } catch (Exception e) {
            LogHelper.logException(e);
            WorkflowController.getInstance().hideProgress();
            WorkflowController.getInstance().showText( getString(R.string.bank_cards__link_card_error_on_cancel_pay__prefix_for_pay_cancel) + e.getMessage());
        }
        // Runs after both catch blocks as well, so the list is reloaded even when the cancel
        // failed.
        completeWorkflow();
    }

    /**
     * The list always starts with just the cash row and the progress indicator. Cards replace it
     * when message 66 arrives, and that only happens if a process exists to load them.
     */
    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment__card_store, container, false);

        cardProcess = (BankCardsProcess)WorkflowController.getInstance().getProcess(BankCardsProcess.class);
        cardListView = (ListView)rootView.findViewById(R.id.listView);

        // Without a process there is nothing to show, so the workflow is asked to move on and no
        // buttons are wired.
        if(cardProcess ==null){
            WorkflowController.getInstance().refreshProcess(null);
        } else {
            bindNavigationButton(rootView);
            setClickListenerById(rootView, R.id.btnClose, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseButtonClicked();
                }
            });

			setClickListenerById(rootView, R.id.btnAddCard, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linkCard();
                }
            });

            setClickListenerById(rootView, R.id.btnTestPayment, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     startTestPayment();
                }
            });
        }
        cardListView.setAdapter(new CardListAdapter(getActivity(), new Card[]{createCashCard()}, this));
        cardListView.setDivider(null);
        WorkflowController.getInstance().showProgressText("");
        if(cardProcess != null) cardProcess.loadCards();

         return rootView;
     }



    /**
     * Runs chargeTestPayment through the task scheduler rather than directly in the click handler.
     */
    private void startTestPayment(){
        TaskScheduler.getInstance().scheduleWithFlag(new SuspendableRepeatTask() {
            @Override
            protected void doRun() {
                chargeTestPayment();
            }
        }, true);
	}

	/**
	 * Creates a 2-ruble payment, charges it with the stored card's rebill id, then cancels it.
	 */
	private void chargeTestPayment()  {
        AcquiringSdk acquiringSdk =  new AcquiringSdk(TinkoffSettings.terminalKey, TinkoffSettings.password, TinkoffSettings.publicKey);
        long paymentId = acquiringSdk.init(Money.ofRubles(2L), "testPayment"+System.currentTimeMillis(),  ClientSession.getInstance().getUid(), "Тестовый автоматический платёж", "Тестовый платёж", false);
        Card[] cardList = acquiringSdk.getCardList(ClientSession.getInstance().getUid());
        String defCardId = ClientSession.getInstance().getDefcardId();
		// Without a default card id, the test stops after the payment has been created, with no
		// charge and no cancel.
		if(StringUtils.isEmpty(defCardId )) return;
        Card defCard = null;
		for(Card card : cardList){
			if(card.getCardId().equalsIgnoreCase(defCardId)){
				defCard = card;
				break;
			}
		}
		// If the default id is not in the server list, the first server card is charged instead.
		if(defCard == null) defCard = cardList[0];
		try {
			acquiringSdk.charge(paymentId, Long.valueOf(defCard.getRebillId()));
		} catch (AcquiringSdkException e) {
			WorkflowController.getInstance().showText(e.getMessage());
			return ;
		};
        // Reached only after a successful charge, since a charge error shows its message and
        // returns.
        TinkoffPayments payments = new TinkoffPayments();
        CancelRequest cRequest = new CancelRequest();
        cRequest.setPaymentId(paymentId);
        payments.cancel(TinkoffSettings.terminalKey, paymentId, TinkoffSettings.password).getStatus();
	}

}
