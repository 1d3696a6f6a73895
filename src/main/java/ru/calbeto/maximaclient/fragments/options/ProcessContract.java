/*
 * Gives a process a string key and a display label.
 */
package ru.calbeto.maximaclient.fragments.options;

public interface ProcessContract {
    String getKey();
    String getLabel();
}
