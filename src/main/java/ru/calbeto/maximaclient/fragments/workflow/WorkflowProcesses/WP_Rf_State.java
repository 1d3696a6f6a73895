/*
 * Two states: Prefs and a contact selector variant of it.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

public enum WP_Rf_State {
    Prefs,
    Prefs_ContactSelector
}
