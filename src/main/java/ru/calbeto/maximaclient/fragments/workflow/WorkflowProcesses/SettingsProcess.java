/*
 * Settings screen process with two states, Settings and PermissionsInfo. start() posts code
 * message 7, showPermissionsInfo switches state and refreshes, and onResume posts the message that
 * matches the current state. Back from permissions info returns to Settings, and the
 * ProcessContract methods supply the privacy-policy URL and label from string resources.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import ru.calbeto.maximaclient.fragments.options.ProcessContract;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;

public class SettingsProcess extends WorkflowProcess implements ProcessContract {

    public SettingsProcess(WorkflowController host, WorkflowProcess parent) {
        super(host, parent);
        processType = WorkflowProcessType.Light;
    }

    /**
     * Every new process starts on the main settings view.
     */
    WP_S_State state = WP_S_State.Settings;

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public void start() {
        MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(7));
    }

    @Override
    public void onResume() {
        switch (state) {
            case Settings:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(7));
                break;
            case PermissionsInfo:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(34));
                break;
            default:break;
        }
    }

    /**
     * Only the PermissionsInfo state is handled here. It returns to Settings without calling
     * host.refreshProcess, unlike showPermissionsInfo, and every other state defers to the base
     * class.
     */
    @Override
    public boolean canGoBack() {
        if (state == WP_S_State.PermissionsInfo) {
            state = WP_S_State.Settings;
            return true;
        }
        return super.canGoBack();
    }

    public void showPermissionsInfo() {
        state = WP_S_State.PermissionsInfo;
        host.refreshProcess(this);
    }

    @Override
    public String getKey() {
        // The key is read from resources on each call, so it needs the host to have a context.
        return host.getContext().getString(R.string.privacy_policy_url);
    }

    @Override
    public String getLabel() {
        return host.getContext().getString(R.string.option_name__permissions_info);
    }
}
