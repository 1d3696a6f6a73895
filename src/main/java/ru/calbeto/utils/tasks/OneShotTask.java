/*
 * Runs its work once: it always asks to run, has interval 0, and marks itself finished after doRun
 * returns or throws, so a scheduler drops it afterwards.
 */
package ru.calbeto.utils.tasks;

/**
 * Класс одноразового выполнения
 *
 */
public abstract class OneShotTask implements PeriodicTask {

	boolean finished;

	public OneShotTask() {
		finished = false;
	}

	public int getInterval() {
		return 0;
	}

	public void run2() {
		try {
			doRun();
		} finally {
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean shouldRun() {
		return true;
	}

	protected abstract void doRun();

}
