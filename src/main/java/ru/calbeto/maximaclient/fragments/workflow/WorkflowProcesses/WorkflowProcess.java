/*
 * Base class for each workflow process. It keeps the host controller and an optional parent, and
 * owns a MessageSink that forwards service messages to onMessage, logging anything onMessage
 * throws instead of passing it on. The sink is handed to the service wrapper in the constructor
 * and again in detach, and register adds it to a given service. execute and finish guard start and
 * detach with flags that are set only after the call returns. Subclasses override onMessage,
 * handlesCommand and the lifecycle hooks.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSink;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.logging.LogHelper;

public abstract class WorkflowProcess {

    boolean executed = false;
    boolean stopped = false;
    public WorkflowProcess parent;
    public WorkflowController host;
    protected WorkflowProcessType processType;
    MessageSink listener;

    public WorkflowProcess(WorkflowController host, WorkflowProcess parent) {
        this.parent = parent;
        this.host = host;

        // Subclasses overwrite this after super returns; those that don't keep Unknown.
        this.processType = WorkflowProcessType.Unknown;

        this.listener = new MessageSink() {
            @Override
            public void dispatch(Message2 msg) {
                try {
                    onMessage(msg);
                } catch (Exception ex) {
                    LogHelper.logException(ex);
                }
            }
        };

        MaximaServiceWrapper.getInstance().sendMessage(listener);
    }

    protected void onMessage(Message2 msg) {
    }

    public void register(MaximaClientService service) {
        service.addListener(listener);
    }

    /**
     * A code is handled if this process or any ancestor up the parent chain accepts it. For
     * example, a child whose own handlesCommand refuses code 5 still returns true when its parent
     * accepts 5.
     */
    public final boolean canHandle(int code) {
        if (handlesCommand(code)) {
            return true;
        }

        if (parent != null) {
            return parent.canHandle(code);
        }

        return false;
    }

    protected boolean handlesCommand(int code) {
        return false;
    }

    public abstract int getKind();

    public abstract void start();

    public final void execute() {
        if (executed)
            return;
        // The flag is set only after start returns, so if start throws, the next execute calls it
        // again.
        start();
        executed = true;
    }

    public void onHide() {
    }

    public WorkflowProcessType getProcessType() {
        return processType;
    }

    public void onResume() { }

    public boolean canGoBack() {
        return false;
    }

    public void onReturn() {

    }

    public void finish() {
        if (stopped) {
            return;
        }
        // stopped is set only after detach returns, so a throwing detach leaves finish callable
        // again.
        detach();
        stopped = true;
    }

    protected void detach() {
        listener.setEnabled(true);
        MaximaServiceWrapper.getInstance().postMessage(listener);
    }

    public int getRequestCode() {
        return -1;
    }
}
