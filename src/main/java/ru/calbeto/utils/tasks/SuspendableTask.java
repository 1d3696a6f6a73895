package ru.calbeto.utils.tasks;

/**
 * While isEnabled is true, the scheduler runs the task on its next pass and then calls disable.
 */
public interface SuspendableTask extends PeriodicTask {

	/**
	 * Запрос на наемедленно выполнение
	 */
	public boolean isEnabled();

	/**
	 * После этого задание не будет выполнено до следующей установки
	 */
	public void disable();
	
}
