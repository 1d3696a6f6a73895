/*
 * Lists, removes and selects saved bank cards for the session's customer, through the Tinkoff
 * acquiring SDK and the app's own server. Each operation runs inside a task scheduled on the
 * shared TaskScheduler. Results go back as messages dispatched through the service wrapper, or as
 * text and progress calls on the host. removeCard reloads the list unless the SDK refuses the
 * removal, and loadCards hides the progress indicator that removeCard showed, so the indicator
 * stays up until the fresh list arrives. start only dispatches code 37.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import java.util.HashMap;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.api.ResultListener;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.messages.CardsMessage;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.tasks.SuspendableRepeatTask;
import ru.calbeto.utils.tasks.TaskScheduler;
import ru.calbeto.utils.logging.LogHelper;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.Card;

public class BankCardsProcess extends WorkflowProcess {
    public BankCardsProcess(WorkflowController host, WorkflowProcess parent) {
        super(host, parent);

        this.processType = WorkflowProcessType.Light;
    }

    /**
     * Does not show a progress indicator itself. The finally block hides whatever indicator is up
     * on every path, including the silent return below and any exception other than
     * AcquiringSdkException, which still propagates.
     */
    public void loadCards() {
        TaskScheduler.getInstance().scheduleWithOptions(new SuspendableRepeatTask() {
            @Override
            protected void doRun() {
                try {
                    // A fresh SDK client is built on each run from the static terminal settings,
                    // and the card list is keyed by the client session uid.
                    AcquiringSdk sdk = new AcquiringSdk(TinkoffSettings.terminalKey, TinkoffSettings.password, TinkoffSettings.publicKey);
                    try {
                        Card[] cards = sdk.getCardList(ClientSession.getInstance().getUid());
                        MaximaServiceWrapper.getInstance().dispatchMessage(new CardsMessage(cards));
                    } catch (AcquiringSdkException ex) {
                        LogHelper.logException(ex);
                        String err = ex.getMessage();
                        // For this one message the error is only logged and the user sees nothing;
                        // any other message, or a null one, is shown after the list-error prefix.
                        if (err != null && err.contains("Покупатель не найден.")) {

                            return;
                        }
                        host.showText(host.getContext().getString(R.string.bank_cards__get_card_list_error__prefix) + ex.getMessage());
                    }
                } finally {
                    host.hideProgress();
                }
            }
        }, true, true);
    }

    /**
     * The progress shown here is hidden either on the failure paths below or by the finally block
     * of the loadCards call.
     */
    public void removeCard(final String cardId) {
        host.showProgressText("");

        TaskScheduler.getInstance().scheduleWithOptions(new SuspendableRepeatTask() {
            @Override
            protected void doRun() {
                AcquiringSdk sdk = new AcquiringSdk(TinkoffSettings.terminalKey, TinkoffSettings.password, TinkoffSettings.publicKey);
                try {
                    boolean rc = sdk.removeCard(ClientSession.getInstance().getUid(), cardId);
                    // A false result means the SDK refused the removal: the error resource is
                    // shown and the list is not reloaded.
                    if (!rc) {
                        host.hideProgress();
                        host.showMessageRes(R.string.bank_cards__remove_error);
                        return;
                    }
                    loadCards();
                } catch (Exception ex) {
                    LogHelper.logException(ex);
                    host.hideProgress();
                    loadCards();
                }
            }
        }, true, true);
    }

    public void payCard(final Card card) {
        host.showProgressText("");
        TaskScheduler.getInstance().scheduleWithOptions(new SuspendableRepeatTask() {
            @Override
            protected void doRun() {
                HashMap<String, String> request = new HashMap<>();
                try {
                    // The card id and rebill id are joined with a newline, so ids 12 and 34 become
                    // "12\n34". That text is encrypted with the app key and IV before going into
                    // the PAYMENT_PARAMS field.
                    request.put("PAYMENT_PARAMS", CryptoUtils.getInstance().encrypt(card.getCardId() + "\n" + card.getRebillId(), AppConfig.cryptoKey, AppConfig.cryptoIv));
                } catch (Exception ex) {
                    LogHelper.logException(ex);
                    host.hideProgress();
                    host.showText(ex.getMessage());
                    return;
                }

                RequestUtils.defaultServer().changeProfileExtra(IdGenerator.nextLongId(), AppConfig.apiKey, request, new ResultListener() {
                    @Override
                    public void onResult(long requestId, Object result) {
                        // The card is stored as the session default only after the server accepts
                        // the change; message 26 is then dispatched and the service wrapper
                        // reconnects.
                        host.hideProgress();
                        ClientSession.getInstance().setDefcard(card.getCardId(), card.getRebillId());
                        MaximaServiceWrapper.getInstance().dispatchMessage(new Message2(26));
                        MaximaServiceWrapper.getInstance().connect();
                    }

                    @Override
                    public void onRequestError(long requestId, String error, Object result) {
                        host.hideProgress();
                        host.showText(error);
                    }
                });
            }
        }, true, true);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public void start() {
        MaximaServiceWrapper.getInstance().dispatchMessage(new CodeMessage(37));
    }
}
