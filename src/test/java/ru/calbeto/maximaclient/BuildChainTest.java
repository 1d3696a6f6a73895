package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.HandlerMessageSink;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;

/** The build chain: aapt's R and resource package read by Robolectric on SDK 35, running the app's code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildChainTest {

    @Test
    public void resourcesResolveAndHandlerSinkDeliversOnMainThread() {
        assertEquals("Такси", RuntimeEnvironment.getApplication().getString(R.string.app_name));

        final List<Message2> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                got.add((Message2) msg.obj);
            }
        };
        CodeMessage message = new CodeMessage(7);
        new HandlerMessageSink(handler).dispatch(message);
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
        assertSame(message, got.get(0));
    }
}
