package ru.calbeto.maximaclient;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/** Robolectric's ZoomButtonsController shadow leaves a field null that MapView's zoom buttons use. */
@Implements(ZoomButtonsController.class)
public class ZoomShadow extends ShadowZoomButtonsController {
    @Implementation protected void setZoomInEnabled(boolean enabled) { }
    @Implementation protected void setZoomOutEnabled(boolean enabled) { }
    @Implementation protected void setVisible(boolean visible) { }
    @Implementation protected boolean isVisible() { return false; }
}
