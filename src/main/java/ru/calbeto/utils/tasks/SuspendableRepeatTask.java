/*
 * Starts enabled, which makes TaskScheduler pick it on its next pass, and disable clears that.
 * Like OneShotTask, run2 marks it finished after the first doRun.
 */
package ru.calbeto.utils.tasks;

public abstract class SuspendableRepeatTask implements SuspendableTask {

	boolean finished;
	boolean enabled;
	
	public SuspendableRepeatTask() {
		finished = false;
		enabled = true;
	}
	
	public int getInterval() {
		return 0;
	}

	public void run2() {
		try {
			doRun();
		}
		finally {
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

	@Override
	public void disable() {
		this.enabled = false;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}
	
}
