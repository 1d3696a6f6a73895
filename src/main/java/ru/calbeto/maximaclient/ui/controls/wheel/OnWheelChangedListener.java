package ru.calbeto.maximaclient.ui.controls.wheel;

/**
 * Called whenever the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
