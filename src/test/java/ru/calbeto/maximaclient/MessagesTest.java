/*
 * Sends messages through the MaximaServiceWrapper singleton and records where they arrive: at a
 * workflow process's listener and at main-looper handlers. Messages sent while no handler is
 * registered are kept, and flush hands them to the handler registered next. Each delivery is also
 * checked to run on the main looper. The steps depend on order: the process exists first, then a
 * handler registers and flushes, then the process finishes and the handler is removed before a
 * second handler takes over.
 */
package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WorkflowProcess;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.stubserver.DispatchServer;

/**
 * Messages sent through MaximaServiceWrapper reach the sinks the app registers: a workflow process's listener and
 * an activity's handler, on the main thread; what comes while no activity handler is registered is kept and handed
 * to the next one on flush.
 */
@RunWith(AppHost.FreshRunner.class)
public class MessagesTest {

    @Test
    public void wrapperMessagesReachProcessAndHandlerAndWaitForTheNextHandler() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            MaximaClientService service = Robolectric.setupService(MaximaClientService.class);
            // The wrapper is a singleton, the same instance the service sends through.
            final MaximaServiceWrapper wrapper = MaximaServiceWrapper.getInstance();
            final List<Message2> toProcess = new ArrayList<>();
            final List<Message2> toHandler = new ArrayList<>();
            // Any message delivered off the main looper lands here, and the list must stay empty
            // at the end.
            final List<Message2> offMain = new ArrayList<>();

            // a process registers its listener in its constructor
            WorkflowProcess process = new WorkflowProcess(WorkflowController.getInstance(), null) {
                @Override
                protected void onMessage(Message2 msg) {
                    record(msg, toProcess, offMain);
                }

                @Override
                public int getKind() {
                    // The kind and an empty start are enough here, because the test sends messages
                    // itself.
                    return 0;
                }

                @Override
                public void start() {
                }
            };

            // sent from a worker thread, as the service's replies are; no activity handler yet
            final Message2 early = new Message2(2, "early");
            // The worker is joined before idling, so the send has happened by then, and idling
            // runs the delivery on the main looper.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    wrapper.sendMessage(early);
                }
            });
            worker.start();
            worker.join();
            AppHost.idle(200);
            // The process listener receives the message even while no activity handler exists.
            assertTrue(toProcess.contains(early));

            // the activity registers its handler, then flushes: the kept message reaches it
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    record((Message2) msg.obj, toHandler, offMain);
                }
            };
            wrapper.registerHandler(handler, true);
            // Flushing hands the message kept since the early send to the handler registered just
            // before.
            wrapper.flush();
            AppHost.idle(200);
            assertTrue(toHandler.contains(early));
            // The flush did not send the message to the process a second time.
            assertEquals(1, count(toProcess, early));

            CodeMessage code = new CodeMessage(7);
            wrapper.sendMessage(code);
            AppHost.idle(200);
            assertTrue(toHandler.contains(code));
            assertTrue(toProcess.contains(code));
            // A second flush repeats nothing, because the counts stay at 1: the first flush
            // emptied the kept messages, and the code message was delivered directly.
            wrapper.flush();
            AppHost.idle(200);
            assertEquals(1, count(toHandler, early));
            assertEquals(1, count(toHandler, code));

            // a finished process and a destroyed activity get nothing more; the message waits for the next handler
            process.finish();
            // After this call with the registered handler, that handler gets no more messages, so
            // the late message is kept.
            service.handleCommentsResult(handler);
            Message2 late = new Message2(9, "late");
            wrapper.sendMessage(late);
            AppHost.idle(200);
            assertFalse(toProcess.contains(late));
            assertFalse(toHandler.contains(late));
            List<Message2> next = new ArrayList<>();
            Handler nextHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    record((Message2) msg.obj, next, offMain);
                }
            };
            wrapper.registerHandler(nextHandler, true);
            wrapper.flush();
            AppHost.idle(200);
            assertTrue(next.contains(late));
            // The early message went to the first handler already, so the new handler does not get
            // it again.
            assertFalse(next.contains(early));
            assertTrue(offMain.isEmpty());
            // The new handler is removed as well, so the wrapper keeps no handler from this test.
            service.handleCommentsResult(nextHandler);
        } finally {
            server.stop();
        }
    }

    /**
     * Records a message and notes it separately if it arrived off the main looper.
     */
    static void record(Message2 msg, List<Message2> into, List<Message2> offMain) {
        into.add(msg);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            offMain.add(msg);
        }
    }

    /**
     * Counts by identity (==), so a different message that is equal to msg is not counted.
     */
    static int count(List<Message2> list, Message2 msg) {
        int n = 0;
        for (Message2 m : list) {
            n += m == msg ? 1 : 0;
        }
        return n;
    }
}
