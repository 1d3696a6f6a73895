/*
 * Handler that redraws one view: a message whose what code is 0 invalidates the view given to the
 * constructor, and other codes are ignored.
 */
package org.osmdroid.tileprovider.b;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class b_2 extends Handler {

    private final View a;

    /**
     * Constructor
     *
     * @param view view to invalidate.
     */
    public b_2(final View view) {
        super();
        this.a = view;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 0:
                a.invalidate();
        }
    }
}
