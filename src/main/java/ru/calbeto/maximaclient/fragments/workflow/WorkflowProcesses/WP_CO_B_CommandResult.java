/*
 * Package-private set of five result kinds: three for tariffs and two for preferences.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

enum WP_CO_B_CommandResult {
    GetTarrifs,
    GetTarrifsForCreateOrderStep,
    GetPreferencesForCreateOrderStep,
    GetPreferencesForEditCreateOrderStep,
    GetTarrifsForSummaryStep
}
