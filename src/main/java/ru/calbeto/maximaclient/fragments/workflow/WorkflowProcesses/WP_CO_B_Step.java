/*
 * Steps of the order-creation flow; EditOrderProcess starts at Summary, and its back handling maps
 * most of these steps.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

public enum WP_CO_B_Step {
    Unknown,
    AddrFromMap,
    AddrFromList,
    AddrFromConfirm,
    AddrToSelector,
    AddrToList,
    AddrToFromMap,
    Commment,
    DateTime,
    Options,
    Summary,
    CreateOrder,
    List,
    TariffSelector,
    Preferences,
    UserPrice
}
