/*
 * Package-private pair of states: Settings and PermissionsInfo.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

enum WP_S_State {
    Settings,
    PermissionsInfo
}
