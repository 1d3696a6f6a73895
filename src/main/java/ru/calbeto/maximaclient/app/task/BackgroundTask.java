package ru.calbeto.maximaclient.app.task;

import ru.calbeto.utils.tasks.PeriodicTask;
import ru.calbeto.utils.logging.LogHelper;

/*
 * Выполняется не в основном потоке; новый запуск пропускается, пока предыдущий не завершился
 */
public abstract class BackgroundTask implements PeriodicTask {

    /**
     * Guarded by lock, and true while a worker thread is running runTask.
     */
    boolean running = false;
    Object lock = new Object();

    boolean cancelled = false;

    protected abstract void runTask();

    @Override
    public void run2() {

        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runTask();
                } catch (Exception e) {
                    LogHelper.logThrowable(e);
                } finally {
                    // Cleared after runTask ends, which lets a later run2 start a new thread.
                    synchronized (lock) {
                        running = false;
                    }
                }

            }
        }, "AsyncTask");
        t.start();
    }

    @Override
    public boolean isFinished() {
        return cancelled;
    }

    @Override
    public boolean shouldRun() {
        synchronized (lock) {
            return !running;
        }
    }

}
