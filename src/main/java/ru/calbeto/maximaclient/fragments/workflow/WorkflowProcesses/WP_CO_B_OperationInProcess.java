/*
 * Package-private operation flag with None as its first value, followed by InitOrderByOther.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

enum WP_CO_B_OperationInProcess {
    None,
    InitOrderByOther
}
