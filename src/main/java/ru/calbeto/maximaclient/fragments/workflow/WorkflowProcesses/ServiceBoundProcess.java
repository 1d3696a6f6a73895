/*
 * An order-creation process that clears the service wrapper's state after the inherited start.
 * When detached, it refreshes the wrapper and dispatches a ContactsMessage with null contents.
 * locationPending starts true and is changed only through its setter.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.messages.ContactsMessage;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;

public class ServiceBoundProcess extends CreateOrderProcess {

    /**
     * Ждем первое местоположение (сообщение 27)
     */
    boolean locationPending = true;

    public ServiceBoundProcess(WorkflowController host, WorkflowProcess parent) {
        super(host, parent);
    }

    @Override
    public void start() {
        super.start();
        MaximaServiceWrapper.getInstance().clearAll();
    }

    public boolean isLocationPending() {
        return locationPending;
    }

    public void setLocationPending(boolean pending) {
        locationPending = pending;
    }

    @Override
    protected void detach() {
        super.detach();
        MaximaServiceWrapper.getInstance().refresh();
        MaximaServiceWrapper.getInstance().dispatchMessage(new ContactsMessage(null));
    }
}
