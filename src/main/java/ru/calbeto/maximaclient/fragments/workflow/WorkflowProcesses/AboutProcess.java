/*
 * A light workflow process for the about screen: start dispatches code 8 through the service
 * wrapper, and getKey and getLabel give the address and title shown for it.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.options.ProcessContract;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.StringUtils;

public class AboutProcess extends WorkflowProcess implements ProcessContract {
    String url;

    public AboutProcess(WorkflowController host, WorkflowProcess parent) {
        super(host, parent);

        this.processType = WorkflowProcessType.Light;
    }

    @Override
    public String getKey() {
        // An address set through setUrl wins; a null or empty url falls back to the about_url
        // string resource.
        if (!StringUtils.isEmpty(url))
            return url;
        return host.getContext().getString(R.string.about_url);
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getLabel() {

        if (AppConfig.testMode) {

        }
        return host.getContext().getString(R.string.drawer_about);
    }

    @Override
    public int getKind() {
        // Kind 0, the same kind the promo and item selection processes report.
        return 0;
    }

    @Override
    public void start() {
        MaximaServiceWrapper.getInstance().dispatchMessage(new CodeMessage(8));
    }
}
