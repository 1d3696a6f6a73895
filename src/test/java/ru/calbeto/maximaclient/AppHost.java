package ru.calbeto.maximaclient;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.stubserver.DispatchServer;

/**
 * The host's part: the stub dispatch server, the client service bound as the system would bind it, and the
 * manifest's launcher activity started with its intent. Run alone (mvn -q test -Dtest=AppHost) it starts the
 * app and saves a PNG of the first screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static DispatchServer startServer() throws Exception {
        DispatchServer server = new DispatchServer(18080);
        server.start();
        return server;
    }

    /** Binds MaximaClientService for the app and starts the launcher activity from its intent. */
    public static ActivityController<Activity> launch(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MaximaClientService service = Robolectric.setupService(MaximaClientService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MaximaClientService.class), service.onBind(null));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) cls, intent);
        controller.setup();
        idle(3000);
        return controller;
    }

    /** Lets the app's worker threads and the main looper run for about ms milliseconds. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        DispatchServer server = startServer();
        try {
            Activity activity = launch(null).get();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
