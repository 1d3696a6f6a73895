/*
 * A light process of kind 2 whose start only dispatches code 4 through the service wrapper.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;

public class NotifyProcess extends WorkflowProcess {
    public NotifyProcess(WorkflowController host, WorkflowProcess parent) {
        super(host, parent);

        this.processType = WorkflowProcessType.Light;
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public void start() {
        MaximaServiceWrapper.getInstance().dispatchMessage(new CodeMessage(4));
    }
}
