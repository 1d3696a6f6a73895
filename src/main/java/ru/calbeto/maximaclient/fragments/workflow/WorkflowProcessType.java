package ru.calbeto.maximaclient.fragments.workflow;

/**
 * Тип процесса: легкий или основной.
 */
public enum WorkflowProcessType {
    /**
     * Unknown comes first, so its ordinal is zero.
     */
    Unknown, Light, Main
}
