/*
 * Tracks one placed order on the client side. It turns service messages into updates of
 * activeOrder, the crew list and the driver-photo caches, and asks the host to refresh, finish or
 * swap processes. getStep derives the current step from cancelInProgress, the finished flag and
 * the order state, and that step picks both the request code and the code message sent on resume.
 * Cancelling takes two steps: requestCancelOrder loads reasons under cancelRequestId, and the code
 * 10 reply carrying that id is routed to handleCancelResponse. Card payment runs startCardPayment,
 * then payByCard through the acquiring SDK, then finishPayment, which reports the result to the
 * server and retries while the process is still hosted, ending in sendRating and closeOrder.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.OrderStatus;
import ru.calbeto.maximaclient.app.VehicleStatus;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.api.ResultListener;
import ru.calbeto.maximaclient.app.feedback.CommentItem;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.app.marker.Marker;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.LabeledPlace;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderEvent;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.OrderNotifier;
import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.app.pricing.PriceList;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.response.CancelReasonsResponse;
import ru.calbeto.maximaclient.http.response.JsonResponse;
import ru.calbeto.maximaclient.messages.AccountInfoMessage;
import ru.calbeto.maximaclient.messages.AccountMessage;
import ru.calbeto.maximaclient.messages.CheckoutMessage;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.ContactsMessage;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSender;
import ru.calbeto.maximaclient.messages.NamedItemsMessage;
import ru.calbeto.maximaclient.messages.OrderMessage;
import ru.calbeto.maximaclient.messages.PaymentDetailsMessage;
import ru.calbeto.maximaclient.messages.PaymentResult;
import ru.calbeto.maximaclient.messages.PaymentResultMessage;
import ru.calbeto.maximaclient.messages.ProcessMessage;
import ru.calbeto.maximaclient.messages.RangeMessage;
import ru.calbeto.maximaclient.messages.ResultMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.FileNames;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.notifications.NotificationHelper;
import ru.calbeto.utils.tasks.OneShotTask;
import ru.calbeto.utils.tasks.TaskScheduler;
import ru.calbeto.utils.logging.LogHelper;
import ru.tinkoff.acquiring.sdk.AcquiringApiException;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.Card;
import ru.tinkoff.acquiring.sdk.Money;
import ru.tinkoff.acquiring.sdk.responses.AcquiringResponse;

public class MainWorkflowProcess extends WorkflowProcess {
    /**
     * Replaced as a whole by order updates in onMessage and setActiveOrder; most methods
     * dereference it, so it must be non-null once the process is running.
     */
    Order2 activeOrder;
    /**
     * While true, crew lists arriving with checkout messages are ignored; setActive(false) also
     * drops crewMember.
     */
    boolean active;
    /**
     * When true, getStep reports CancelInProgress whatever the order state is; canGoBack clears
     * it.
     */
    boolean cancelInProgress = false;
    boolean tripFlag = false;
    /**
     * Decoded driver photos keyed by marker id, so that repeated crew lists reuse a bitmap instead
     * of reading the file again.
     */
    private HashMap<Integer, Bitmap> photoCache = new HashMap<>();
    /**
     * Last step other than Unknown, stored by onResume.
     */
    WP_AO_Step currentStep = WP_AO_Step.Unknown;
    long lastUpdateTime = 0;
    GeoPoint2 selectedPosition = null;
    /**
     * Request ids matched against the requestId of code 10 replies, which decides whether a reply
     * belongs to the cancel-reason load or to an edit start.
     */
    long cancelRequestId = 0;
    long editRequestId = 0;
    /**
     * Ids of option items the user ticked; getSelectedItems keeps the items of optionItems whose
     * id is in this list.
     */
    Vector<Integer> selectedOptionIds = new Vector<>();
    Vector<ScoredItem> optionItems = null;
    /**
     * Overwritten by the status string of each checkout message in advanced mode; getDriverStatus
     * maps null to "none".
     */
    private String driverStatus = "none";
    private Vector<Marker> crewList;
    private Marker crewMember;
    /**
     * Key of the order whose cancel reasons were last requested, with a third component of 0;
     * together with reasonAdded it decides whether requestCancelOrder can reuse cancelReasons.
     */
    OrderKey lastRequestPoint;
    Vector<Place> cancelReasons;
    /**
     * Set with cancelCode and cancelMessage by requestCancelWithCode; canGoBack resets all three.
     */
    public boolean cancelPending;
    boolean ratingSent = false;
    public int cancelCode;
    public String cancelMessage;
    /**
     * True once the "other reason" entry has been appended to a fully loaded reason list.
     */
    private boolean reasonAdded;
    Place editCancelReason = new Place("Отмена заказа из-за редактирования");
    /**
     * Both maps are keyed by the request id from requestDriverPhoto and keep its arguments, so a
     * failed photo request can be sent again with the same driver and checksum.
     */
    HashMap<Long, Integer> photoDrivers = new HashMap<>();
    HashMap<Long, Long> photoCrcs = new HashMap<>();
    /**
     * Instance title saved at payment start. finishPayment pings with it when the cache no longer
     * holds a title, and a failed ping sets it to "" so that later retries skip the ping.
     */
    String paymentToken;
    /**
     * Requires getOptionItems to have been called first, because this walks optionItems; the
     * result keeps the order of optionItems, not the order in which options were selected.
     */
    private List<ScoredItem> getSelectedItems() {
        List<ScoredItem> result = new ArrayList<>();
        for(ScoredItem item : optionItems){
            if(selectedOptionIds.contains(item.getItemId())){
                result.add(item);
            }
        }
        return result;
    }
    /**
     * Re-runs onResume only while the step is Complited and no rating has been marked as sent.
     */
    private void refreshIfCompleted(){
        if(getStep() == WP_AO_Step.Complited) {
            if (!ratingSent)
                onResume();
        }
    }
    /**
     * A fresh id is generated for each request, so a retry gets a new id and new map entries; the
     * stored id is what code 10 and code 22 replies are matched on.
     */
    private void requestDriverPhoto(int driverId, long crc){
        long nextId = IdGenerator.nextLongId();
        photoDrivers.put(nextId, driverId);
        photoCrcs.put(nextId, crc);
        MaximaServiceWrapper.getInstance().requestDriverPhoto(nextId, activeOrder.getIdent(), driverId, crc);
    }

    /**
     * The id must be one created by requestDriverPhoto, since the stored driver id is unboxed to
     * an int.
     */
    private void retryDriverPhoto(long requestId){
        requestDriverPhoto(photoDrivers.get(requestId), photoCrcs.get(requestId));
    }

    /**
     * A zero amount skips the bank entirely and goes straight to finishPayment(Success). Otherwise
     * the card list is loaded for the session user, the card whose id matches the default card id
     * (ignoring case) is picked, and then the payment is initialised and charged. Every failure
     * path hides progress, shows a message and returns without calling finishPayment.
     */
    private void payByCard(String orderId, double amount, String orderUID, String description) {
        if(!NumberUtils.isZero(amount)) {
            AcquiringSdk sdk = new AcquiringSdk(TinkoffSettings.terminalKey, TinkoffSettings.password, TinkoffSettings.publicKey);
            Card[] cards;
            try {
                cards = sdk.getCardList(ClientSession.getInstance().getUid());
            } catch (Exception e) {
                host.hideProgress();
                WorkflowController.getInstance().showText(host.getContext().getString(R.string.bank_cards__get_card_list_error__prefix) + e.getMessage());
                LogHelper.logException(e);
                return;
            }
            // A user with no linked cards cannot pay; the message asks them to link at least one
            // card.
            if(cards.length == 0){
                host.hideProgress();
                WorkflowController.getInstance().showText("Ошибка при выполнении платежа: \nНет првязанных карт.\nДля совершения платежа привяжите хотя бы одну карту.");
                return;
            }
            Card cardToPay = null;
            // Example: default id "abc" matches a card whose id is "ABC", because the comparison
            // ignores case.
            String cardId = ClientSession.getInstance().getDefcardId();
            for(Card c : cards){
                if(c.getCardId().equalsIgnoreCase(cardId)){
                    cardToPay = c;
                    break;
                }
            }
            if(cardToPay == null){
                host.hideProgress();
                WorkflowController.getInstance().showText("Ошибка при выполнении платежа: \nВ списке привязанных карт нет карты, выбранной для оплаты заказа");
                return;
            }
            long paymentID;
            // showError only writes a debug log on tablets; nothing is shown to the user.
            showError(String.format("Оплата заказа %s (%s, %.2fруб)", orderUID, description, amount) + ": cardId: " + (cardToPay == null ? "NULL":cardToPay.getCardId()));
            // cards with this PAN pattern are not charged, only the payment details are sent
            if (cardToPay != null && cardToPay.getPan().startsWith("4300") && cardToPay.getPan().endsWith("0777")) {
                MaximaServiceWrapper.getInstance().sendMessage(new PaymentDetailsMessage(activeOrder.getCost(), activeOrder.getIdent().toString(), description, cardToPay.getCardId()));
                return;
            }else {
                try {
                    // Registers the payment for the amount in rubles under orderUID and the
                    // session user. The returned id is needed by charge below.
                    paymentID = sdk.init(Money.ofRubles(amount), orderUID, ClientSession.getInstance().getUid(), description, host.getContext().getString(R.string.payment_by_card__order_payment_title), false);
                } catch (AcquiringSdkException e1) {
                    // Only an AcquiringApiException cause that carries a response error code is
                    // inspected. Code "8" is treated as already paid and finishes as
                    // Success_IsPaymentYet; code "1051" shows the no-money text; anything else
                    // falls through to the generic message.
                    if(e1.getCause()!=null && e1.getCause() instanceof AcquiringApiException){
                        AcquiringApiException cause = (AcquiringApiException) e1.getCause();
                        if(cause.getResponse()!=null && cause.getResponse().getErrorCode()!=null){
                            if(cause.getResponse().getErrorCode().equalsIgnoreCase("8")){
                                //платеж уже выполнен
                                finishPayment(PaymentResult.Success_IsPaymentYet);
                                return;
                            }else{
                                if(cause.getResponse().getErrorCode().equalsIgnoreCase("1051")){
                                    WorkflowController.getInstance().showText("Ошибка при обработке платежа: \n" + host.getContext().getString(R.string.bank_cards__card_error__no_money));

                                    host.hideProgress();
                                    return;
                                }
                            }
                        }
                    }
                    WorkflowController.getInstance().showText("Ошибка при обработке платежа: \n" + e1.getMessage());
                    host.hideProgress();
                    LogHelper.logException(e1);
                    return;
                }
                showError(String.format("Оплата заказа %s (%s, %.2fруб)", orderUID, description, amount) + ": paymentId: " + paymentID);
                try {
                    // Charges the registered payment against the chosen card's saved rebill id, so
                    // no card details are entered here.
                    sdk.charge(paymentID, Long.valueOf(cardToPay.getRebillId()));
                } catch (AcquiringSdkException e) {
                    // The message is taken from the first non-empty source: the exception, then
                    // the API exception cause, then the cause's response. It can still be null,
                    // and it is then shown as the text "null".
                    String errorMessage = null;
                    errorMessage = e.getMessage();
                    if(StringUtils.isEmpty(errorMessage)) {
                        Throwable cause = e.getCause();
                        if (cause != null && cause instanceof AcquiringApiException) {
                            AcquiringApiException apiEx = (AcquiringApiException) cause;
                            errorMessage = apiEx.getMessage();
                            if(StringUtils.isEmpty(errorMessage)) {
                                AcquiringResponse response = apiEx.getResponse();
                                if (response != null) {
                                    errorMessage = response.getMessage();
                                }
                            }
                        }
                    }
                    WorkflowController.getInstance().showText("Ошибка при выполнении платежа: \n" + errorMessage);
                    host.hideProgress();
                    LogHelper.logException(e);
                    return;
                }
            }
        }
        // Reached after a zero amount or a successful charge; the payment-details branch returns
        // before this point.
        finishPayment(PaymentResult.Success);
    }
    /**
     * Sends three flags to the server: success is true for both Success and Success_IsPaymentYet,
     * and cancelled and failed match their own results. On a reply it hides progress, sends the
     * rating (which also closes the order) and refreshes; on a request error it schedules another
     * finishPayment with the same result.
     */
    private void checkPaymentStatus(final String paymentId, final PaymentResult result) {
        RequestUtils.defaultServer().cardPaymentFinished(IdGenerator.nextLongId(), paymentId, "tinkoff", activeOrder.getIdent(), result == PaymentResult.Success || result == PaymentResult.Success_IsPaymentYet, result == PaymentResult.Cancelled, result == PaymentResult.Failed, "", new ResultListener() {
            @Override
            public void onResult(long requestId, Object response) {
                host.hideProgress();
                sendRating();
                host.refreshProcess(MainWorkflowProcess.this);
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                scheduleFinishPayment(result);
            }
        });
    }
    private void sendOptions(Vector<VehicleStatus> account) {
        MaximaServiceWrapper.getInstance().sendMessage(new ContactsMessage(account));
    }
    private void sendOrderEvent(CarInfo contacts) {
        MaximaServiceWrapper.getInstance().sendMessage(new AccountInfoMessage(contacts));
    }

    /**
     * The first finished update copies the cost and bonus fields into activeOrder, marks it
     * finished, saves it in OrderCache and re-runs onResume so the step becomes Finished. Later
     * finished updates only trigger refreshIfCompleted. bonusFullCost is set only when a bonus
     * discount applies.
     */
    private void applyOrderState(Order updatedOrder) {
        if (!activeOrder.isFinished()) {
            activeOrder.setFinished(true);
            activeOrder.setHasBonusDiscount(updatedOrder.hasBonusDiscount());
            activeOrder.setCostWithoutBonuses(updatedOrder.getCostWithoutBonuses());
            activeOrder.setCost(updatedOrder.getCost());
            if (updatedOrder.hasBonusDiscount()) {
                activeOrder.setBonusFullCost(updatedOrder.getCostWithoutBonuses());
                activeOrder.setBonusDiscountApplied(true);
            }
            OrderCache.getInstance().updateOrder(activeOrder);
            onResume();
            return;
        }
        refreshIfCompleted();
    }

    /**
     * A full refresh is needed when the order crosses the boundary between active and inactive
     * states, when the finished flag flips, or when it reaches Complited. Example: Wait to Running
     * stays active, so only a ProcessMessage is sent; Created to Leave enters an active state, so
     * the host refreshes.
     */
    private void handleOrderChange(Order2 prevOrder, Order2 newOrder){
        if(isActiveState(prevOrder.getState()) != isActiveState(newOrder.getState())
                || prevOrder.isFinished() != newOrder.isFinished()
                || newOrder.getState() == OrderState.Complited) {
            host.refreshProcess(this);
        }else{
            MaximaServiceWrapper.getInstance().sendMessage(new ProcessMessage(this));
        }
    }
    /**
     * The token comes from the cached instance title first, then from paymentToken after a
     * successful ping. Without either, the call retries later through scheduleFinishPayment.
     */
    private void finishPayment(final PaymentResult result) {
        host.showEmptyProgress();
        CachedInstance afterCheckout = InstanceCache.getInstance().loadInstance(activeOrder.getIdent(), null);
        if(afterCheckout!=null && !StringUtils.isEmpty(afterCheckout.title)) {
            checkPaymentStatus(afterCheckout.title, result);
        }else{
            if(!StringUtils.isEmpty(paymentToken)){
                RequestUtils.defaultServer().ping(IdGenerator.nextLongId(), paymentToken, new ResultListener() {
                    @Override
                    public void onResult(long requestId, Object response) {
                        checkPaymentStatus(paymentToken, result);
                    }

                    @Override
                    public void onRequestError(long requestId, String error, Object response) {
                        paymentToken = "";
                        scheduleFinishPayment(result);
                    }
                });
                return;
            }
            scheduleFinishPayment(result);
        }
    }

    /**
     * Only errors are handled here; successful photo data arrives as a code 22 message.
     */
    private void handlePhotoResult(final ErrorMessage data) {
        if(data.hasError){
            retryDriverPhoto(data.requestId);
        }
    }

    private void showError(String message){
        Context context = host.getContext();
        if(AppConfig.isTablet(context)){
            LogHelper.logDebugIfAllowed(message);
        }
    }

    /**
     * highestOrder becomes activeOrder, which the rest of the class assumes is non-null.
     */
    public MainWorkflowProcess(WorkflowController proc, WorkflowProcess host, Order2 highestOrder) {
        super(proc, host);
        processType = WorkflowProcessType.Main;
        activeOrder = highestOrder;
    }
    /**
     * A one-shot retry after an interval of 5000. It only runs while the host still holds a
     * MainWorkflowProcess, which is what ends the retry loop once the process is finished.
     */
    private void scheduleFinishPayment(final PaymentResult result) {
        TaskScheduler.getInstance().schedule(new OneShotTask() {
            @Override
            public int getInterval() {
                return 5000;
            }

            @Override
            protected void doRun() {
                if(host.getProcess(MainWorkflowProcess.class) != null)
                    finishPayment(result);
            }
        });
    }
    /**
     * A missing server and a timeout get their own resource messages; other errors show the raw
     * text. On success the server's reasons are stored, an "other reason" entry is appended, and
     * cancelInProgress is set so that the refresh shows the cancel step. Any throwable hides
     * progress and shows its message.
     */
    private void handleCancelResponse(ErrorMessage data) {
        try {
            host.hideProgress();

            if (data.hasError) {
                if (RequestUtils.isNoServer(data.errorMessage)) {
                    host.showMessageRes(R.string.active_order__cancel__error__server_not_set);
                    return;
                } else if (RequestUtils.isTimeout(data.errorMessage)) {
                    host.showMessageRes(R.string.active_order__cancel__server_not_return_result_for_query__by_timeout);
                    return;
                }
                host.showText(data.errorMessage);
                return;
            }
            CancelReasonsResponse cancelInfo = CancelReasonsResponse.fromObject(data.payload);
            if(cancelInfo.isFailed()){
                host.showText(cancelInfo.getErrorMessage());
            }else {
                cancelReasons = cancelInfo.reasons;
                cancelReasons.add(new LabeledPlace(host.getContext().getString(R.string.active_order__cancel__other_reason)));
                reasonAdded = true;
                cancelInProgress = true;
                host.refreshProcess(this);
            }
        } catch (Throwable e) {
            host.hideProgress();
            host.showText(e.getMessage());
            LogHelper.logThrowable(e);
        }
    }
    public String getDriverStatus() {
        if (driverStatus == null)
            return "none";
        return driverStatus;
    }

    public Marker getCrewMember() {
        return crewMember;
    }

    public void markRatingSent() {
        this.ratingSent = true;
    }

    /**
     * Removes this process from the host, then reconnects the service wrapper.
     */
    void closeOrder() {
        host.finishProcess(this);
        MaximaServiceWrapper.getInstance().connect();
    }
    /**
     * The score is truncated, not rounded: 4.7 becomes 4. Scoring stays allowed only for a score
     * of 0, and in that case sendRating sends nothing to the server.
     */
    public void setRating(float totalScore) {
        int score = Double.valueOf(totalScore).intValue();
        activeOrder.score = score;
        activeOrder.setAllowScore(score == 0);
        OrderCache.getInstance().updateOrder(activeOrder);
    }


    /**
     * Returns silently when the service wrapper has no entry with a title for the order. The code
     * and reason are kept for later: sendConfirmation sends cancelCode, and canGoBack clears them.
     */
    public void requestCancelWithCode(int code, String cancelReason) {
        CachedInstance instance = MaximaServiceWrapper.getInstance().fetchEntry(activeOrder.getIdent());
        OrderKey cartId = activeOrder.getIdent();
        if (instance == null || StringUtils.isEmpty(instance.title)) {
            return;
        }
        cancelPending = true;
        cancelCode = code;
        cancelMessage = cancelReason;
        MaximaServiceWrapper.getInstance().sendMessage(new Message2(50, cartId));
    }

    /**
     * The reply arrives as a code 10 message carrying editRequestId; on success onMessage opens an
     * EditOrderProcess over this one.
     */
    public void startEdit(String progressText) {
        host.showProgressText(progressText);
        editRequestId = IdGenerator.nextLongId();
        MaximaServiceWrapper.getInstance().startOrderEdit(editRequestId, activeOrder.getIdent());
    }

    /**
     * The crew list is cleared and the empty list is broadcast before anything else, so listeners
     * drop the old markers even if the request cannot be sent.
     */
    public void selectCrewMember(final Marker marker) {
        crewList = null;
        MessageSender.send(new Message2(68, crewList));
        OrderKey cartId = activeOrder.getIdent();
        CachedInstance instance = InstanceCache.getInstance().loadInstance(cartId, null);
        // The auction is confirmed only in advanced mode with a cached instance; in all other
        // cases the no-connection message is shown.
        if (AppConfig.isAdvanced() && instance != null) {
            try {
                RequestUtils.defaultServer().confirmAuction(IdGenerator.nextLongId(), instance.title, cartId, marker, new ResultListener() {
                    @Override
                    public void onResult(long requestId, Object result) {
                        JsonResponse response = JsonResponse.fromObject(result);
                        // A failure caused by a timeout keeps the process active and progress
                        // shown; other failures stop both. Error text is shown in either case, and
                        // the service is disconnected after any reply.
                        if(response.isFailed()){
                            if(!RequestUtils.isTimeout(response.getErrorMessage())) {
                                setActive(false);
                                WorkflowController.getInstance().hideProgress();
                            }
                            WorkflowController.getInstance().showText(response.getErrorMessage());
                        }else{
                            // On success the chosen marker becomes crewMember and the driver
                            // status becomes "waiting".
                            driverStatus = "waiting";
                            crewMember = marker;
                            if(AppConfig.isTablet(AppApplication.getContext()))
                                WorkflowController.getInstance().showText("SUCCESS");
                        }
                        MaximaServiceWrapper.getInstance().disconnect();
                    }

                    @Override
                    public void onRequestError(long requestId, String error, Object data) {
                        setActive(false);
                        WorkflowController.getInstance().hideProgress();
                        if (RequestUtils.isTimeout(error)) {
                            WorkflowController.getInstance().showMessageRes(R.string.error_net_server_not_answer);
                        } else {
                            WorkflowController.getInstance().showText(error);
                        }
                        MaximaServiceWrapper.getInstance().disconnect();
                    }
                });

            } catch (Exception e) {
                WorkflowController.getInstance().hideProgress();
                ErrorReporter.report(e);
            }
            return;
        }

        WorkflowController.getInstance().showMessageRes(R.string.error__no_server_connection);
    }

    /**
     * Cancelling is refused while OrderNotifier reports the order as in progress; otherwise the
     * cancel request is sent and a code 17 message is posted.
     */
    public void setCancelReason(Place cancelReason) {
        if(OrderNotifier.isInProgress(activeOrder.getState())){
            host.showMessageRes(R.string.active_order__error__cancel_active_order);
            return;
        }else{
            MaximaServiceWrapper.getInstance().cancelOrder(activeOrder, cancelReason);
            MaximaServiceWrapper.getInstance().sendMessage(new Message2(17));
        }
    }


    public void onPointSelected(OrderKey pointId) {
    }

    /**
     * Replacing the order always triggers a full host refresh.
     */
    public void setActiveOrder(Order2 activeOrder) {
        this.activeOrder = activeOrder;
        host.refreshProcess(this);
    }

    /**
     * Branches that end with break fall through to super.onMessage; branches that return skip it.
     */
    @Override
    protected void onMessage(Message2 msg) {

        switch (msg.code) {
            case 10: {
                ErrorMessage data = (ErrorMessage) msg;
                // Code 10 replies are told apart by request id: the edit start, the cancel-reason
                // load, or a driver photo request.
                if (data.requestId == editRequestId) {
                    host.hideProgress();
                    if (!data.hasError) {
                        host.setProcess(new EditOrderProcess(host, this, activeOrder), true);
                        return;
                    }
                    // An edit start that failed forwards the error text as a code 9 message.
                    MaximaServiceWrapper.getInstance().sendMessage(new Message2(9, data.errorMessage));
                    return;
                }else if(data.requestId == cancelRequestId){
                    handleCancelResponse(data);
                }
                else if (photoDrivers.containsKey(data.requestId)) {
                    handlePhotoResult(data);
                }
            }
            break;
            case 12: {
                Object val = msg.payload;
                Vector<OrderKey> orders = (Vector<OrderKey>) val;
                // The process closes when the service lists the active order's key; an empty or
                // null list is ignored.
                if (orders != null && orders.size() > 0){
                    boolean activeOrderFront = orders.contains(activeOrder.getIdent());
                    if(activeOrderFront){
                        closeOrder();
                        return;
                    }
                }
            }
            break;
            case 13: {
                // Only the first order matching the active key is handled. A finished order goes
                // to applyOrderState and returns, so in this branch activeOrder itself is not
                // replaced.
                List<Order> toFind = (List<Order>) msg.payload;
                Iterator<Order> iterator = toFind.iterator();
                while(iterator.hasNext()){
                    Order order = iterator.next();
                    if(order.getIdent().matches(activeOrder.getIdent())){
                        Order2 prevOrder = activeOrder;
                        Order updated = order;
                        if(updated.isFinished()){
                            applyOrderState(updated);
                            return;
                        }
                        activeOrder = (Order2) order;
                        handleOrderChange(prevOrder, activeOrder);
                        // In advanced mode, once the order is in an active state, a pending
                        // auction wait is ended.
                        if(AppConfig.isAdvanced() && isActiveState(activeOrder.getState())) {
                            if (isActive()) {
                                WorkflowController.getInstance().hideProgress();
                                setActive(false);
                            }
                        }
                        // Entering Wait from another state sends the crew details along.
                        if(prevOrder.getState() != order.getState() && order.getState() == OrderState.Wait){
                            MaximaServiceWrapper.getInstance().sendMessage(new AccountMessage(activeOrder.getCrew()));
                        }
                        break;
                    }
                }
            }
            break;
            case 16: {
                CheckoutMessage data = (CheckoutMessage) msg;
                OrderEvent checkout = data.checkout;
                // An open edit is closed when the checkout is for the order being edited and
                // OrderNotifier reports a state change between the edited original and the current
                // order.
                WorkflowProcess editProc = host.getProcess(EditOrderProcess.class);
                if(editProc!=null){
                    EditOrderProcess proc = (EditOrderProcess) editProc;
                    Order2 oldOrder = proc.originalOrder;
                    if(oldOrder.getIdent().matches(checkout.key)){
                        if(OrderNotifier.isStateChanged(oldOrder, activeOrder)){
                            host.finishProcess(editProc);
                        }
                    }
                }
                // A removed order is deleted from the cache and this process ends without further
                // handling.
                if (checkout != null && checkout.isRemoved()) {
                    OrderCache.getInstance().deleteOrder(checkout.key);
                    host.finishProcess(this);
                    return;
                }
                if(checkout!=null) {
                    OrderState newState = OrderNotifier.fromCode(checkout.newState);
                    Order2 newOrder = checkout.order;
                    OrderState oldState = activeOrder.getState();
                    Order2 prevOrder = activeOrder;
                    // applyOrderState copies the new cost fields into the old activeOrder object
                    // and saves it before the reference is switched to newOrder.
                    if(newOrder.isFinished()){
                        applyOrderState(newOrder);
                        activeOrder = newOrder;
                        return;
                    }
                    activeOrder = newOrder;
                    // A cancelled order also closes any open edit, and the user is told that the
                    // order was cancelled.
                    if (activeOrder.getState() == OrderState.Canceled) {
                        if(editProc!=null)
                            host.finishProcess(editProc);
                        closeOrder();
                        host.showMessageRes(R.string.order_canceled);
                        return;
                    }
                    // A state change ends the edit and refreshes. With the state unchanged and an
                    // edit open, the rest of the message is skipped so the edit screen is not
                    // disturbed.
                    if(oldState != newState) {
                        if(editProc!=null)
                            host.finishProcess(editProc);
                        handleOrderChange(prevOrder, newOrder);
                        if(newState == OrderState.Wait){
                            MaximaServiceWrapper.getInstance().sendMessage(new AccountMessage(activeOrder.getCrew()));
                        }
                    }else if(editProc !=null) {
                        return;
                    }
                }
                // Account details are forwarded outside test mode and only once the order is past
                // Created.
                if (data.account != null && !AppConfig.testMode && activeOrder.state != OrderState.Created) {
                    sendOrderEvent(data.account);
                }
                if (data.contacts != null) {
                    sendOptions(data.contacts);
                }
                // Only a message flagged express for this same order starts a cancel, using its
                // count and address fields as code and reason.
                if(AppConfig.isSupported() && data.express && activeOrder.getIdent().matches(data.cart)){
                    requestCancelWithCode(data.count, data.address);
                }
                if(AppConfig.isAdvanced()) {

                    // Once the order has a driver in an active state, the auction UI is finished
                    // and the crew data below is ignored.
                    if(isActiveState(activeOrder.getState())) {
                        if (isActive()) {
                            WorkflowController.getInstance().hideProgress();
                            setActive(false);
                        }
                        break;
                    }
                    if(!StringUtils.isEmpty(data.email)){
                        WorkflowController.getInstance().showText(data.email);
                    }
                    // Evaluates as (status leaves waiting) or (state is neither Created nor
                    // Unknown). Example: status "waiting" becoming anything else stops the wait
                    // even for a Created order.
                    if ((OrderStatus.isWaiting(driverStatus) && !OrderStatus.isWaiting(data.phone))
                            || activeOrder.getState() != OrderState.Created && activeOrder.getState() != OrderState.Unknown) {
                        WorkflowController.getInstance().hideProgress();
                        setActive(false);
                    }

                    driverStatus = data.phone;
                    if (data.items != null && !isActive()) {
                        // the list counts as new when it holds a crew missing from the previous list
                        boolean newData = true;
                        // When no previous list exists, including right after selectCrewMember
                        // cleared it, the list counts as new. Example: old ids {3,5} and new ids
                        // {5,7} give true because 7 is missing; new ids {3} give false.
                        if(crewList!=null){
                            newData = false;
                            for(Marker mark : data.items){
                                boolean contained = false;
                                for(Marker old : crewList){
                                    if(mark.getId() == old.getId()){
                                        contained = true;
                                        break;
                                    }
                                }
                                newData = newData || !contained;
                            }
                        }
                        crewList = data.items;

                        if(crewList!=null) {

                            // Photos are handled only for markers with a non-zero timestamp. A
                            // cached bitmap is reused; otherwise a stored file is decoded if
                            // present, and a fresh photo is requested with the timestamp as
                            // checksum even when the file existed.
                            for (Marker car : crewList) {
                                if(car.getTimestamp()!=0) {
                                    if (photoCache.containsKey(car.getId())) {
                                        car.setIcon(photoCache.get(car.getId()));
                                    }else {
                                        String fileName = "small_foto_" + car.getId();
                                        fileName = FileNames.fileNameFor(fileName);
                                        String filePath = AppApplication.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "drivers";
                                        File targetFile = new File(filePath, fileName);
                                        if (targetFile.exists()) {
                                            final Bitmap carIcon = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
                                            photoCache.put(car.getId(), carIcon);
                                            car.setIcon(carIcon);
                                        }
                                        requestDriverPhoto(car.getId(), car.getTimestamp());
                                    }
                                }
                            }
                        }
                        MessageSender.send(new NamedItemsMessage(driverStatus, crewList));
                        // For a new non-empty list: if the app is not visible and the driver
                        // status is active, notification 500 opens the order info; otherwise that
                        // notification is removed and the default notification sound plays, with
                        // failures only logged.
                        if(newData && crewList!=null && crewList.size()>0){
                            Context context = AppApplication.getContext();
                            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if(!AppConfig.isVisible() && OrderStatus.isActive(driverStatus)){
                                Intent notificationIntent = new Intent(context, MainActivityOsmNew.class);

                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.putExtra("EXTRA_PARAM__OPEN_ORDER_INFO", activeOrder.getIdent().toString());

                                NotificationHelper.showNotification(
                                        context, mNotificationManager, notificationIntent, 500,
                                        R.layout.notification_for_order, R.id.tvTitle, R.id.tvComment,
                                        context.getString(R.string.service__auction_attention_title),
                                        context.getString(R.string.service__auction_attention_content),
                                        true, true);

                            } else {
                                mNotificationManager.cancel(500);
                                try {
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(AppApplication.getContext(), notification);
                                    r.play();
                                } catch (Exception e) {
                                    LogHelper.logException(e);
                                }
                            }
                        }
                    }
                }
            }
            break;
            case 17:
                // Only a ResultMessage is handled here. Success ends the process and reconnects;
                // failure forwards its text as a code 9 message.
                if(msg instanceof ResultMessage) {
                    ResultMessage resultMessage = (ResultMessage) msg;
                    if (resultMessage.success) {
                        host.finishProcess(this);
                        MaximaServiceWrapper.getInstance().connect();
                    }else {
                        MaximaServiceWrapper.getInstance().sendMessage(new Message2(9, resultMessage.message));
                    }
                }
                break;
            case 22: {
                // In this reply, start carries the photo request id and name carries the decoded
                // file's path; an empty path means the download failed and the request is retried.
                RangeMessage data = (RangeMessage) msg;
                long requestId = data.start;
                String fileName = data.name;

                if (!StringUtils.isEmpty(fileName)) {
                    Bitmap carIcon = BitmapFactory.decodeFile(fileName);
                    // The request id must be one created by requestDriverPhoto, since the stored
                    // driver id is unboxed to an int.
                    int carId = photoDrivers.get(requestId);
                    photoCache.put(carId, carIcon);
                    for (int i = 0; crewList != null && i < crewList.size(); i++) {
                        Marker car = crewList.get(i);
                        if (car.getId() == carId) {
                            car.setIcon(carIcon);
                            break;
                        }
                    }
                    // The code 69 message is posted after the cache and the matching marker are
                    // updated, so listeners see the new icon.
                    MessageSender.send(new Message2(69));
                }else{
                    retryDriverPhoto(requestId);
                }
            }
            break;
            case 36:
                host.refreshProcess(this);
                break;
            case 37: {
                // The map is keyed by crew sequence; when the order's crew is present, its
                // position is updated from it and also stored as selectedPosition, otherwise
                // selectedPosition is cleared.
                HashMap<String, CarInfo> selected = (HashMap<String, CarInfo>) msg.payload;
                if (activeOrder.getCrew() != null) {
                    if (selected.containsKey(activeOrder.getCrew().sequence)) {
                        CarInfo car = selected.get(activeOrder.getCrew().sequence);
                        selectedPosition = activeOrder.getCrew().position = car.position;
                        MaximaServiceWrapper.getInstance().sendMessage(new AccountInfoMessage(car));
                    } else {
                        selectedPosition = null;
                    }
                }
            }
            break;
            case 65: {
                host.hideProgress();
                // Progress is hidden first, but finishPayment shows its own progress again while
                // the result is reported.
                PaymentResultMessage payment = (PaymentResultMessage) msg;
                finishPayment(payment.getResult());
            }
            break;
            case 73: {
                refreshIfCompleted();
            }
            break;
        }
        super.onMessage(msg);
    }

    /**
     * Clearing the flag also forgets the chosen crew member; setting it keeps the current one.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            this.crewMember = null;
        }
    }

    /**
     * Returns true as soon as the request is sent, not when it succeeds; false only when there is
     * no connection entry. The selected price is formatted before and after discount, and in
     * premium mode the bonus flag, index and value are sent too; otherwise they stay false, 0 and
     * 0. The new price list is saved only on a successful reply.
     */
    public boolean updateCostForOrder(final OrderKey cartId, int optionId, final PriceList data) {
        CachedInstance instance = MaximaServiceWrapper.getInstance().fetchEntry(cartId);
        if(instance == null || StringUtils.isEmpty(instance.title)){
            host.showMessageRes(R.string.error__no_server_connection);
            return false;
        }
        data.selectIndex(optionId);
        boolean bonusDeactivate = false;
        int bonusSequence = 0;
        double bonusStep = 0;
        if(AppConfig.isPremium()) {
            bonusDeactivate = data.hasBonuses();
            bonusSequence = data.findIndex(data.getSelected().format());
            bonusStep = data.bonusValue(bonusSequence);
        }
        String bonusAdjust = data.getSelected().formatAfterDiscount(bonusStep);
        String priceVolume = data.getSelected().format();
        RequestUtils.defaultServer().changeOrderPrice(0, cartId, bonusAdjust, priceVolume, bonusDeactivate, bonusSequence, bonusStep, instance.title, new ResultListener() {
            @Override
            public void onResult(long requestId, Object result) {
                try {
                    JsonResponse response = JsonResponse.fromObject(result);
                    if(response.isFailed()){
                        host.showText("Ошибка при изменении стоимости:\n" + response.getErrorMessage());
                        return;
                    }else{
                        OrderCache.getInstance().saveOrderContent(cartId, data);
                    }
                }catch(IllegalArgumentException e){
                    LogHelper.logException(e);
                    host.showText("Ошибка при изменении стоимости:\n" + e.getMessage());
                    return;
                }
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                host.showText("Ошибка при изменении стоимости:\n" + error);
                return;
            }
        });
        return true;
    }
    /**
     * Leave, Wait, Running and Stop count as active; getStep maps the same four states to
     * WithDriver.
     */
    boolean isActiveState(OrderState state){
        return state == OrderState.Leave || state == OrderState.Wait || state == OrderState.Running || state == OrderState.Stop;
    }
    void stopTracking(){
        MaximaServiceWrapper.getInstance().clearAll();

    }
    @Override
    public int getKind() {
        return 5;
    }

    /**
     * Loads the items only on the first call and appends an empty comment item; orderSize has no
     * effect on later calls.
     */
    public Vector<ScoredItem> getOptionItems(int orderSize) {
        if (optionItems == null) {
            optionItems = MaximaServiceWrapper.getInstance().loadItems(orderSize);
            optionItems.add(new CommentItem(""));
        }
        return optionItems;
    }

    /**
     * The host is refreshed before the order is submitted to the service, then the service-bound
     * process is removed and tracking stops.
     */
    @Override
    public void start() {
        host.refreshProcess(this);
        MaximaServiceWrapper.getInstance().submitEntry(activeOrder);
        host.removeProcessOfType(ServiceBoundProcess.class);
        stopTracking();
    }

    public boolean containsOption(int id) {
        if(selectedOptionIds == null) return false;
        return selectedOptionIds.contains(id);
    }

    public void addOption(int code) {
        if (!selectedOptionIds.contains(code))
            selectedOptionIds.add(code);
    }

    /**
     * With an int argument, removeElement autoboxes it and removes by value, not by index.
     */
    public void removeOption(int code) {
        if (selectedOptionIds.contains(code))
            selectedOptionIds.removeElement(code);
    }

    /**
     * Active orders reset the service state, others stop tracking. Each known step sends its own
     * code message; an Unknown step retries with a host refresh after an interval of 2000, with
     * failures only logged.
     */
    @Override
    public void onResume() {
        if(isActiveState(activeOrder.getState())) {
            clearServiceState();
        }else{
            stopTracking();
        }
        WP_AO_Step step = getStep();
        if(step != WP_AO_Step.Unknown) {
            currentStep = step;
            switch (currentStep) {
                case Created:
                    MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(15));
                    break;
                case WithDriver:
                    MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(16));
                    break;
                case Finished:
                case Complited:
                    MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(17));
                    break;
                case CancelInProgress:
                    MessageSender.send(new Message2(72));
                    break;
            }
        }else {
            TaskScheduler.getInstance().schedule(new OneShotTask() {
                @Override
                public int getInterval() {
                    return 2000;
                }

                @Override
                protected void doRun() {
                    try {
                        host.refreshProcess(MainWorkflowProcess.this);
                    }catch(Exception e){
                        LogHelper.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Each back press unwinds one layer: a pending coded cancel is cleared first, then the cancel
     * step; only after both are cleared does the call defer to the parent.
     */
    @Override
    public boolean canGoBack() {
        if(cancelPending){
            cancelPending = false;
            cancelCode = 0;
            cancelMessage = "";
            return true;
        }
        if(cancelInProgress){
            cancelInProgress = false;
            return true;
        }else
            return super.canGoBack();
    }

    /**
     * The service entry is removed before the base class finishes the process.
     */
    @Override
    public void finish() {
        MaximaServiceWrapper.getInstance().removeEntry(activeOrder);
        super.finish();
    }

    @Override
    protected void detach() {
        super.detach();
        clearServiceState();
    }

    /**
     * Uses the same step mapping as onResume, with CancelInProgress giving 26.
     */
    @Override
    public int getRequestCode() {
        WP_AO_Step step = getStep();
        switch (step) {
            case WithDriver:
                return 16;
            case Created:
                return 15;
            case Finished:
            case Complited:
                return 17;
            case CancelInProgress:
                return 26;
            default:
                return super.getRequestCode();
        }   }

    void clearServiceState() {
        MaximaServiceWrapper.getInstance().refresh();
        MaximaServiceWrapper.getInstance().sendMessage(new Message2(63));
        MaximaServiceWrapper.getInstance().sendMessage(new ContactsMessage(null));
    }

    /**
     * The checks run in order of priority: cancel in progress, then finished, then state. Example:
     * a finished order still in Running reports Finished, not WithDriver.
     */
    final WP_AO_Step getStep() {
        if (cancelInProgress)
            return WP_AO_Step.CancelInProgress;
        if(activeOrder != null) {
            if(activeOrder.isFinished())
                return WP_AO_Step.Finished;
            switch (activeOrder.getState()) {
                case Unknown:
                case Created:
                    return WP_AO_Step.Created;
                case Leave:
                case Wait:
                case Running:
                case Stop:
                    return WP_AO_Step.WithDriver;
                case Complited:
                    return WP_AO_Step.Complited;
            }
        }
        return WP_AO_Step.Unknown;
    }

    public Order2 getActiveOrder() {
        return activeOrder;
    }

    public void requestRefresh() {
        MaximaServiceWrapper.getInstance().sendMessage(new Message2(15));
    }

    /**
     * In test mode the call is made directly only when the server's extra params allow it with
     * mode 1. Outside test mode the direct call depends on the config flag and mode 1. Any other
     * case, including an empty driver phone, falls back to a call request with a new id.
     */
    public void requestDriverCall() {
        if(!StringUtils.isEmpty(activeOrder.getDriverPhone())) {
            CachedInstance afterCheckout = InstanceCache.getInstance().loadInstance(activeOrder.getIdent(), null);
            if(AppConfig.testMode && afterCheckout!=null && afterCheckout.isConnected()) {
                CachedInstance.ExtraParams params = afterCheckout.getParams();
                if (params != null && params.isAllowCallToDriver() && params.getCallToDriverMode() == 1) {
                    //если сервер поддерживает вызов водителя, то вызвать его
                    MaximaServiceWrapper.getInstance().sendMessage(new Message2(61, activeOrder.getDriverPhone()));
                    return;
                }
            }else
            if(!AppConfig.testMode && AppConfig.flagR && AppConfig.callToDriverMode == 1){
                MaximaServiceWrapper.getInstance().sendMessage(new Message2(61, activeOrder.getDriverPhone()));
                return;
            }
        }
        long replaceId = IdGenerator.nextLongId();
        MaximaServiceWrapper.getInstance().requestDriverCall(replaceId, activeOrder.getIdent());
    }

    public void sendPositionRequest() {
        // Without a crew or with an empty crew position, an error message is shown instead.
        if (activeOrder.hasCrew())
            if (!GeoPoint2.isEmpty(activeOrder.getCrew().position)) {
                selectedPosition = activeOrder.getCrew().position;
                MaximaServiceWrapper.getInstance().sendMessage(new OrderMessage(selectedPosition));
                return;
            }
        host.showMessageRes(R.string.error_on_active_order__no_crew_position);
    }

    public void requestCancelOrder() {
        // The key keeps origin and destination with 0 as third part, so it is compared the same
        // way each time reasons are requested.
        OrderKey tmpKey = new OrderKey(activeOrder.getIdent().originId, activeOrder.getIdent().destinationId, 0);
        // Reasons are reloaded for a different order or when the last load did not complete;
        // otherwise the stored list is reused and the cancel step is shown at once.
        if(lastRequestPoint == null || !lastRequestPoint.matches(tmpKey) || !reasonAdded) {
            try {
                host.showProgressRes(R.string.active_order__cancel__loading);
                lastRequestPoint = tmpKey;
                reasonAdded = false;
                cancelRequestId = IdGenerator.nextLongId();
                MaximaServiceWrapper.getInstance().requestCancelReasons(cancelRequestId, activeOrder.getIdent());
            }catch(Exception e){
                LogHelper.logException(e);
                host.hideProgress();
            }
        }else {
            cancelInProgress = true;
            host.refreshProcess(this);
        }
    }

    public Vector<Place> getCancelReasons() {
        return cancelReasons;
    }

    /**
     * Ratings are sent only when scoring is no longer allowed; a score of 5 sends no selected
     * items. The order is always closed, and the thanks text depends on whether scoring was left
     * for later.
     */
    public void sendRating() {
        if(!activeOrder.isAllowScore()){
            MaximaServiceWrapper.getInstance().sendTripRatings(
                    activeOrder.getIdent(), activeOrder.score, (activeOrder.score == 5)?null:getSelectedItems());
        }
        closeOrder();
        MaximaServiceWrapper.getInstance().sendMessage(new Message2(9,
                host.getContext().getString(activeOrder.isAllowScore()? R.string.trip_rating_thanks_later : R.string.trip_rating_thanks)));
    }

    public void sendConfirmation() {
        CachedInstance instance = MaximaServiceWrapper.getInstance().fetchEntry(activeOrder.getIdent());
        OrderKey cartId = activeOrder.getIdent();
        if (instance == null || StringUtils.isEmpty(instance.title)) {
            return;
        }
        // cancelCode is sent as the operation code; a successful reply is ignored and only errors
        // are logged.
        RequestUtils.defaultServer().confirmCustomPriceOperation(cancelCode, instance.title, new ResultListener() {
            @Override
            public void onResult(long requestId, Object result) {
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                LogHelper.logErrorMessage("Ошибка при отправке подтверждения по операции с кодом: " + cancelCode + " - " + error);
            }
        });
    }

    /**
     * Fails early without a cached instance title, which is also saved as paymentToken for
     * finishPayment. The description reads "от <first address>", with " до <last address>" added
     * when a last address exists.
     */
    public void startCardPayment() {
        host.showEmptyProgress();
        CachedInstance afterCheckout = InstanceCache.getInstance().loadInstance(activeOrder.getIdent(), null);
        if(afterCheckout==null || StringUtils.isEmpty(afterCheckout.title)){
            host.showMessageRes(R.string.error__no_server_connection);
            return;
        }
        paymentToken = afterCheckout.title;
        StringBuilder sb = new StringBuilder();
        sb.append("от ");
        sb.append(activeOrder.getFirstAddress().formatLabel(host.getContext()));
        if(activeOrder.getLastAddress()!=null) {
            sb.append(" до ");
            sb.append(activeOrder.getLastAddress().formatLabel(host.getContext()));
        }
        final String description = sb.toString();
        RequestUtils.defaultServer().cardPaymentStart(IdGenerator.nextLongId(), afterCheckout.title, activeOrder.getIdent(),
                activeOrder.getCost(), "", new ResultListener() {
            @Override
            public void onResult(long requestId, Object result) {
                    // The bank steps start only after the server has accepted the payment start,
                    // and the amount charged is the order's cost.
                    payByCard(activeOrder.getCardId(), activeOrder.getCost(), activeOrder.getIdent().toString(), description);
            }

            @Override
            public void onRequestError(long requestId, String error, Object data) {
                host.hideProgress();
                host.showText(host.getContext().getString(R.string.error_message__on_payment_by_card__from_server, error));
            }
        });
    }

    public boolean isActive() {
        return active;
    }

    public Vector<Marker> getCrewList() {
        return crewList;
    }

}
