/*
 * Singleton that runs registered PeriodicTask objects on one background thread. The worker wakes
 * every five seconds or when notified through waitLock. On each pass it scans the list under
 * taskLock, removes finished tasks, collects the due ones, and runs them after releasing the lock.
 * A task is due if a run was requested, if it is an enabled SuspendableTask, or if its interval
 * has elapsed and shouldRun agrees. start creates the worker; stop sets a flag, wakes the worker
 * and interrupts it.
 */
package ru.calbeto.utils.tasks;

import java.util.Vector;

import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;

public class TaskScheduler {

	Thread worker;
	Object taskLock = new Object();
	Object waitLock = new Object();
	Vector<TaskEntry> tasks = new Vector<>();
	private boolean stopRequested = false;

	private class TaskEntry {
		public PeriodicTask task;
		public long lastRunTime;
		public int interval;
		public boolean runRequested;

		public TaskEntry(PeriodicTask t, boolean runFirstly) {
			task = t;
			// Timing starts at registration, so an interval task first runs one interval later
			// rather than right away.
			lastRunTime = System.currentTimeMillis();
			interval = t.getInterval();
			runRequested = runFirstly;
		}

	}

	static TaskScheduler instance;

	protected TaskScheduler() {
	}

	public static synchronized TaskScheduler getInstance() {
		if (instance == null)
			instance = new TaskScheduler();
		return instance;
	}

	private void runLoop() {
		while (!stopRequested)
			try {
				synchronized (waitLock) {
					try {
						// The five-second cap bounds the delay: a 10000 ms task registered at t=0
						// is picked on the first pass after t=10000.
						waitLock.wait(5 * 1000);
					} catch (InterruptedException e1) {
						LogHelper.logException(e1);
						// An interrupt during the wait ends this worker's loop, which is how stop
						// and a repeated start retire it.
						return;
					}
				}
				;

				try {
					long locTime = System.currentTimeMillis();

					Vector<PeriodicTask> tasksToRun = new Vector<>();
					synchronized (taskLock) {
						// Walking backwards lets remove(i) drop an entry without skipping the next
						// one.
						for (int i = tasks.size() - 1; i >= 0; i--) {
							TaskEntry entry = tasks.elementAt(i);

							// && binds tighter than ||, so the condition reads: requested, or an
							// enabled suspendable task, or (interval elapsed and shouldRun). With
							// interval 0, any pass a millisecond after the last run qualifies.
							if (entry.task.isFinished())
								tasks.remove(i);
							else if (entry.runRequested
									|| entry.task instanceof SuspendableTask
									&& ((SuspendableTask) entry.task)
											.isEnabled()
									|| locTime - entry.lastRunTime > entry.task
											.getInterval()
									&& entry.task.shouldRun()) {
								// The request is cleared and a suspendable task disabled before it
								// runs, so each request produces one run.
								entry.runRequested = false;
								if (entry.task instanceof SuspendableTask)
									((SuspendableTask) entry.task)
											.disable();
								entry.lastRunTime = locTime;
								tasksToRun.add(entry.task);
							}
						}
					}

					// Tasks run in reverse registration order because they were collected
					// backwards; one failure is logged and the rest still run.
					for (int i = 0; i < tasksToRun.size(); i++)
						try {
							tasksToRun.elementAt(i).run2();
						} catch (Exception ex) {
							LogHelper
									.logError(
											"Ошибка при выполнении задания",
											ex);
						}

				} catch (Exception e) {
					LogHelper
							.logError(
									"Ошибка при выполнении периодических заданий",
									e);
				}
				if (stopRequested)
					return;
				
			} catch (Exception e) {
				ErrorReporter.report("Ошибка при обработке периодических заданий", e);
			}
	}

	public final void schedule(PeriodicTask task) {
		scheduleWithOptions(task, false, true);
	}

	public final void scheduleWithFlag(PeriodicTask task,
			boolean runRequested) {
		scheduleWithOptions(task, runRequested, true);
	}

	public final void scheduleWithOptions(PeriodicTask task,
			boolean runRequested, boolean scheduleOnly) {
		synchronized (taskLock) {
			// Registering the same instance again is ignored, since entries are compared by
			// identity.
			for (int i = 0; i < tasks.size(); i++)
				if (tasks.elementAt(i).task == task)
					return;
			tasks.add(new TaskEntry(task, runRequested));
		}

		// будим обработчик только для заданий с немедленным запуском
		if (scheduleOnly && task instanceof SuspendableTask) {
			synchronized (waitLock) {
				waitLock.notify();
			}
			;
		}
	}

	public boolean hasTasks() {
		synchronized (waitLock) {
			return tasks.size() != 0;
		}
	}

	public void start() {
		// A previous worker that is still running is interrupted so that its loop ends.
		if (worker != null && !worker.isInterrupted())
			worker.interrupt();
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				runLoop();
			}
		}, "Обработчик заданий службы");	
		this.stopRequested = false;
		worker.start();
		
	}

	public void stop() {
		// The flag is checked after each pass; the notify cuts the current wait short.
		this.stopRequested = true;
		
		synchronized (waitLock) {
			waitLock.notify();
		}

		try {
			if (worker != null && !worker.isInterrupted())
				if (worker.isAlive())
					worker.interrupt();
		} catch (Exception e) {
			ErrorReporter.report("Ошибка при остановке контролера периодических заданий", e);
		}
	}

	public void wakeUp() {
		synchronized (waitLock) {
			waitLock.notify();
		}		
	}
}
