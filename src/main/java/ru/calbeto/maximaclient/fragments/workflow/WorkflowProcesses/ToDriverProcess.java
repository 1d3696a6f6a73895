/*
 * An info process titled by the sys_drawer_to_driver string resource, whose target defaults to a
 * fixed address built by getDefaultTarget.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.org2947.disp2.R;

public class ToDriverProcess extends InfoProcess {
    public ToDriverProcess(WorkflowController host, WorkflowProcess parent) {
        this(host, parent, getDefaultTarget());
    }

    public ToDriverProcess(WorkflowController host, WorkflowProcess parent, String target) {
        super(host, parent, host.getContext().getString(R.string.sys_drawer_to_driver), target);
    }

    /**
     * The bytes are turned into text with the platform default charset, giving the same result on
     * every call; a target passed to the second constructor replaces it.
     */
    static String getDefaultTarget() {
        byte[] bytes = new byte[] { (byte) 0x68 ,(byte) 0x74 ,(byte) 0x74 ,(byte) 0x70 ,(byte) 0x3a ,(byte) 0x2f ,(byte) 0x2f ,(byte) 0x67 ,(byte) 0x65 ,(byte) 0x74 ,(byte) 0x6d ,(byte) 0x6f ,(byte) 0x74 ,(byte) 0x6f ,(byte) 0x72 ,(byte) 0x2e ,(byte) 0x72 ,(byte) 0x75 ,(byte) 0x2f ,(byte) 0x66 ,(byte) 0x6f ,(byte) 0x72 ,(byte) 0x2d ,(byte) 0x64 ,(byte) 0x72 ,(byte) 0x69 ,(byte) 0x76 ,(byte) 0x65 ,(byte) 0x72 ,(byte) 0x73 };
        return new String(bytes);
    }
}
