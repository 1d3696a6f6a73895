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
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;

import ru.calbeto.maximaclient.helpers.http.HttpClient;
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

    /**
     * Runs each test method in a sandbox (class loader) of its own, as a fresh process would: the app keeps its
     * singletons and static settings for the life of the process, so a second start in one sandbox is no start.
     */
    public static class FreshRunner extends RobolectricTestRunner {
        public FreshRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedPackage("fresh." + method.getDeclaringClass().getSimpleName() + "." + method.getName())
                    .build();
        }
    }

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

    /** Registers the phone (10 digits after +7) through the drawer as a user would, then closes the welcome message. */
    public static void register(Activity a, DispatchServer server, String phone) throws Exception {
        a.findViewById(ru.calbeto.maximaclient.org2947.disp2.R.id.btnDrawerRegister).performClick();
        idle(500);
        ((android.widget.EditText) a.findViewById(ru.calbeto.maximaclient.org2947.disp2.R.id.etActivationCode)).setText(phone);
        a.findViewById(ru.calbeto.maximaclient.org2947.disp2.R.id.btnReady).performClick();
        idle(2000);
        ((android.widget.EditText) a.findViewById(ru.calbeto.maximaclient.org2947.disp2.R.id.etActivationCode)).setText(server.codeFor("+7" + phone));
        a.findViewById(ru.calbeto.maximaclient.org2947.disp2.R.id.confirm).performClick();
        idle(2000);
        a.findViewById(ru.calbeto.maximaclient.org2947.disp2.R.id.btnClose).performClick();
        idle(1000);
    }

    /**
     * Places an order from the pickup map with the fewest steps, as a registered user: "next" on the pickup, entrance,
     * destination (none), tariff and summary screens. The active-order screen follows.
     */
    public static void placeOrder(Activity a) throws Exception {
        for (int i = 0; i < 5; i++) {
            a.findViewById(ru.calbeto.maximaclient.org2947.disp2.R.id.btnNext).performClick();
            idle(1500);
        }
    }

    /**
     * Lets the app's worker threads and the main looper run for about ms milliseconds, and on (up to 15 s more) while
     * the app's HTTP client still holds requests or undelivered answers, so a slow machine gets the same steps done.
     */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms || (t < ms + 15000 && httpBusy()); t += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    static boolean httpBusy() {
        try {
            for (String queue : new String[] {"requestQueue", "retryQueue"}) {
                Field field = HttpClient.class.getDeclaredField(queue);
                field.setAccessible(true);
                if (!((Collection<?>) field.get(null)).isEmpty()) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
