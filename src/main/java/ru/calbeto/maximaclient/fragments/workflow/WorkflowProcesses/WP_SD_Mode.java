/*
 * Package-private modes: three new-message stages and a replies view.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

enum WP_SD_Mode {
    NewMessage_Init,
    NewMessage_Theme,
    NewMessage_Comment,
    ViewReplies
}
