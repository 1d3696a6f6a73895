/*
 * Defines the six WP_AO_Step values, with Unknown declared first.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

public enum WP_AO_Step {
    Unknown,
    CancelInProgress,
    Finished,
    Created,
    WithDriver,
    Complited
}
