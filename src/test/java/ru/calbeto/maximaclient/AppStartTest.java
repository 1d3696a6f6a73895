/*
 * Checks one cold start of the app against the stub dispatch server. AppHost.launch binds the
 * client service and starts the launcher activity. The test then checks the application class, the
 * activity and its drawer, the map fragment in the container and the address text. Last,
 * destroying the activity must release its service binding. AppHost.FreshRunner gives this method
 * a sandbox of its own, so the app's static state starts empty.
 */
package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import ru.calbeto.maximaclient.activities.MainActivityOsmNew;
import ru.calbeto.maximaclient.app.AppApplication;
import ru.calbeto.maximaclient.fragments.AddressFromMapFragment;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.stubserver.DispatchServer;

/** The app starts from its manifest and shows the first ordering screen on the map. */
@RunWith(AppHost.FreshRunner.class)
public class AppStartTest {

    @Test
    public void startShowsDrawerAndPickupOnMap() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
            ActivityController<Activity> controller = AppHost.launch(null);
            Activity activity = controller.get();
            assertTrue(activity instanceof MainActivityOsmNew);
            assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
            assertTrue(((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentById(R.id.container) instanceof AddressFromMapFragment);
            // the map centre was reverse-geocoded by the stub server
            String address = ((TextView) activity.findViewById(R.id.short_text)).getText().toString();
            // The address must be some text, a comma, a space and digits, as in "Тверская, 1"; the
            // assert message shows the actual text when it fails.
            assertTrue(address, address.matches(".+, \\d+"));
            // the screen closed lets go of the service
            controller.pause().stop().destroy();
            // The activity is itself the ServiceConnection it bound with, so it is what must show
            // up among the unbound connections.
            assertTrue(Shadows.shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(activity));
        } finally {
            // Stopping in finally frees the fixed port 18080 even when an assert fails.
            server.stop();
        }
    }
}
