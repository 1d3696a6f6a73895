/*
 * Code 35 message whose payload is a WorkflowProcess, so toString prints that process.
 */
package ru.calbeto.maximaclient.messages;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WorkflowProcess;

public class ProcessMessage extends Message2 {

    public ProcessMessage(WorkflowProcess process) {
        super(35, process);
    }

}
