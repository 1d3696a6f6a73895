/*
 * A light workflow process that holds a title and a URL. start() only posts code message 36
 * through the service wrapper, and the ProcessContract methods hand out the URL as the key and the
 * title as the label.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import ru.calbeto.maximaclient.fragments.options.ProcessContract;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;

public class InfoProcess extends WorkflowProcess implements ProcessContract {

    String title;
    String url;

    public InfoProcess(WorkflowController host, WorkflowProcess parent, String title, String url) {
        super(host, parent);
        // Set after super() so that this value, not whatever the base constructor leaves, marks
        // the process as Light.
        processType = WorkflowProcessType.Light;
        this.title = title;
        this.url = url;
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public void start() {
        MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(36));
    }

    @Override
    public String getKey() {
        return url;
    }

    @Override
    public String getLabel() {
        return title;
    }
}
