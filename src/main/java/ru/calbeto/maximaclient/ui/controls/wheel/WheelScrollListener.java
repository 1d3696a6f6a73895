package ru.calbeto.maximaclient.ui.controls.wheel;

/**
 * Called when the user starts and finishes moving a wheel by touch.
 */
public interface WheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);
    void onScrollingFinished(AbstractWheel wheel);
}
