/*
 * Reuses the order-creation flow to edit an existing order: the constructor loads the order, jumps
 * straight to the Summary step and hides the options. The unchanged order is kept in
 * originalOrder, from which each new request is copied. Submitting calls completeOrderEdit.
 * Backing out of Summary instead asks the service to cancel the edit, then waits for a code 10
 * reply with the matching id before finishing the process.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.logging.LogHelper;

public class EditOrderProcess extends CreateOrderProcess {

    /**
     * Id of the last cancelOrderEdit request. 0 means none was sent, and onMessage ignores replies
     * with id 0.
     */
    long requestId = 0;
    Order2 originalOrder;

    public EditOrderProcess(WorkflowController host, WorkflowProcess parent, Order2 order) {
        super(host, parent);

        // pendingOrder and originalOrder start as the same object.
        this.pendingOrder = order;
        this.originalOrder = order;
        this.currentStep = WP_CO_B_Step.Summary;

        restoreOrder(order);

        setShowOptions(false);
    }

    /**
     * Handles the reply to the cancel request: an error keeps the process open and is shown
     * through formatCreateOrderError; otherwise the process finishes.
     */
    private void handleExtrasResponse(ErrorMessage msg) {
        host.hideProgress();
        if (msg.hasError) {
            host.showText(formatCreateOrderError(msg.errorMessage));
            return;
        }

        host.finishProcess(this);
    }

    /**
     * Sends cancelOrderEdit for the ident of pendingOrder under a fresh id kept in requestId; the
     * reply comes back through onMessage.
     */
    private void getScheduledTime() {
        host.showEmptyProgress();

        requestId = IdGenerator.nextLongId();

        MaximaServiceWrapper.getInstance().cancelOrderEdit(requestId, pendingOrder.getIdent());
    }

    @Override
    protected Order2 newOrderRequest() {

        try {
            // The original is copied through a JSON round trip, so each request starts from the
            // order as it was before editing. Any failure, including a null originalOrder, is
            // logged and falls back to the inherited request.
            JSONObject json = new JSONObject(originalOrder.toJsonString());
            return new Order2(json);
        } catch (Exception ex) {
            LogHelper.logException(ex);
        }

        return super.newOrderRequest();
    }

    @Override
    public void submitOrder() {
        host.showProgressRes(R.string.edit_order__apply_edit_in_progress_title);

        // lastRequestId is replaced on each submit, so only the latest completeOrderEdit call has its
        // id stored.
        Order2 order = createOrderRequest();
        lastRequestId = IdGenerator.nextLongId();
        MaximaServiceWrapper.getInstance().completeOrderEdit(lastRequestId, order, startTime);
    }

    @Override
    public String getSubtitle() {
        if (originalOrder == null)
            return null;

        // Cost is cut to an int, not rounded: 349.9 shows as "349". With no positive cost the fact
        // value is preferred, then the plan.
        if (originalOrder.getCost() > 0)
            return "" + ((int)originalOrder.getCost());

        if (originalOrder.hasFact()) {
            return originalOrder.getFact();
        }

        return originalOrder.getPlan();
    }

    @Override
    public void onAddressItemSelected(int position, AddressItem item) {

        // Pricing is reset only when the chosen item differs from the option at that position; the
        // inherited handler is not called.
        if (addressChanged(addressOptions.elementAt(position), item)) {
            resetPricing();
        }
    }

    @Override
    protected void saveOrderRequest(Order2 order) {
        OrderCache.getInstance().updateOrder(order);

        // If no MainWorkflowProcess is open, the order is only cached and this process stays open.
        WorkflowProcess proc = host.getProcess(MainWorkflowProcess.class);
        if (proc != null) {
            final MainWorkflowProcess mwp = (MainWorkflowProcess)proc;
            mwp.activeOrder = order;

            host.finishProcess(this);
        }
    }

    @Override
    protected void onMessage(Message2 msg) {

        if (msg.code == 10) {
            ErrorMessage error = (ErrorMessage) msg;
            // Only a non-zero id equal to the pending cancel request is handled, and the message
            // always continues to the inherited handler afterwards.
            if (error.requestId != 0) {
                if (error.requestId == requestId) {
                    handleExtrasResponse(error);
                }
            }
        }
        super.onMessage(msg);
    }

    @Override
    public void startEditFromAddress() {

        // The comment and entrance of the from address are copied into the editing fields, and
        // editingToAddress is pointed at the same from address before the confirm sub-state is
        // pushed.
        fromAddressText = fromAddress.comment;
        fromAddressSecond = fromAddress.entrance;
        editingToAddress = fromAddress;

        subStates.add(WP_CO_B_SubState.editAddrFromConfirm);

        host.refreshProcess(this);
    }

    @Override
    protected String formatCreateOrderError(String text) {
        return String.format(host.getContext().getString(R.string.edit_order__error__on_edit_order), text);
    }

    @Override
    public boolean canGoBack() {
        // Open sub-states form a stack: back pops the newest one before any step changes.
        if (subStates != null && subStates.size() > 0) {
            subStates.removeElementAt(subStates.size() - 1);
            return true;
        }

        switch (currentStep) {
            case AddrFromList:
                currentStep = WP_CO_B_Step.AddrFromConfirm;
                break;
            case AddrToSelector:
                // With no address options there is no list to return to, so back goes to Summary.
                if (getAddressOptions() == null || getAddressOptions().size() == 0)
                    currentStep = WP_CO_B_Step.Summary;
                else
                    currentStep = WP_CO_B_Step.AddrToList;
                break;
            case AddrFromConfirm:
            case AddrToList:
            case Commment:
            case DateTime:
            case Options:
                currentStep = WP_CO_B_Step.Summary;
                break;
            case List:
                currentStep = WP_CO_B_Step.Options;
                break;
            // Back is consumed, but the step stays where it is while the order is being created.
            case CreateOrder:
                break;
            case Summary:
                // Back from Summary starts the cancel request; the process finishes only after a
                // successful reply.
                getScheduledTime();
                break;
            // Any other step, such as Unknown or AddrFromMap, returns false.
            default:
                return false;
        }

        return true;
    }
}
