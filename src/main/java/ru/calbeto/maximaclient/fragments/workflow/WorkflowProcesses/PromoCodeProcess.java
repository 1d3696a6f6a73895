/*
 * Activates a promo code on the server and shows the outcome. applyPromo rejects an empty code
 * locally; otherwise it shows progress and sends the code. On success it finishes this process,
 * refreshes the client session and dispatches code 42, then shows either the server's message or a
 * stock success text. start dispatches code 35 and runs again on each resume; dialogMode is only
 * stored for callers to read.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.api.ResultListener;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.response.MessageResponse;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.RequestMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.StringUtils;

public class PromoCodeProcess extends WorkflowProcess {

    boolean dialogMode;

    public PromoCodeProcess(WorkflowController host, WorkflowProcess parent) {
        this(host, parent, false);
    }

    public PromoCodeProcess(WorkflowController host, WorkflowProcess parent, boolean dialogMode) {
        super(host, parent);

        this.dialogMode = dialogMode;
    }

    public void applyPromo(String thisCode) {
        // Null or empty codes never reach the server.
        if (StringUtils.isEmpty(thisCode)) {
            host.showMessageRes(R.string.input_promo__empty_code);
            return;
        }

        host.showProgressText("");
        RequestUtils.defaultServer().activatePromoCode(IdGenerator.nextLongId(), AppConfig.apiKey, thisCode, new ResultListener() {
            @Override
            public void onResult(long requestId, Object result) {
                host.hideProgress();

                MessageResponse response = MessageResponse.create(result);
                // A reply that parses as failed is shown with the same prefix as a transport error
                // and leaves the process open.
                if (response.isFailed()) {
                    host.showText(host.getContext().getString(R.string.input_promo__error__send_promo) + response.getErrorMessage());
                    return;
                }

                // The process is finished before the session is updated and the messages are
                // dispatched.
                host.finishProcess(PromoCodeProcess.this);
                ClientSession.getInstance().setPcActive(false);
                ClientSession.getInstance().reload();
                MaximaServiceWrapper.getInstance().dispatchMessage(new Message2(42));

                if (!StringUtils.isEmpty(response.message)) {

                    // A non-empty server message is shown through a RequestMessage whose icon
                    // depends on AppConfig.isPremium, and the stock success text is then skipped.
                    MaximaServiceWrapper.getInstance().dispatchMessage(new RequestMessage(response.message, AppConfig.isPremium()? R.drawable.bonus : R.drawable.attention, "", R.string.references__recived_bonus__close_button));

                    return;
                }

                host.showMessageRes(R.string.input_promo__success);
            }

            @Override
            public void onRequestError(long requestId, String error, Object result) {
                host.hideProgress();
                host.showText(host.getContext().getString(R.string.input_promo__error__send_promo) + error);
            }
        });
    }

    public boolean isDialogMode() {
        return dialogMode;
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public void start() {
        MaximaServiceWrapper.getInstance().dispatchMessage(new CodeMessage(35));
    }

    @Override
    public void onResume() {
        // Resuming repeats the code 35 dispatch.
        start();
    }
}
