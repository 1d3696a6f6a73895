/*
 * Sub-states stacked on top of the current step; EditOrderProcess pops the newest one on back.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

public enum WP_CO_B_SubState {
    editAddrFrom,
    editAddrFromConfirm,
    editAddrTo,
    tutorial,
    editAddrFromMap
}
