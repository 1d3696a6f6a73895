/*
 * Describes an order step's position and its read-only, optional and checked flags.
 */
package ru.calbeto.maximaclient.fragments.options;

public interface OrderStep {
   boolean isReadOnly();
   boolean isOptional();
   int getPosition();
   boolean isChecked();
}
