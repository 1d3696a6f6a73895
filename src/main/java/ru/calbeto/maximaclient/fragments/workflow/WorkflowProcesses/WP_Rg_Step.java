/*
 * Package-private two-step sequence, phone input and code confirmation, declared in that order.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

enum WP_Rg_Step {
    PhoneInput,
    CodeConfirm
}
