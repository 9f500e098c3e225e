package com.syvozo.gmobile;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric's own shadow of ZoomButtonsController leaves its fields null, and the
 * osmdroid MapView calls these members when it is set up; here they do nothing.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow {

    @Implementation
    protected void __constructor__(View ownerView) {
    }

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }

    @Implementation
    protected boolean isVisible() {
        return false;
    }

    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
