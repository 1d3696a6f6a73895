package ru.calbeto.utils.tasks;

/**
 * A unit of work polled by TaskScheduler; once isFinished returns true the scheduler drops it.
 */
public interface PeriodicTask {
	
	/**
	 * жизненный цикл задания
	 * @return true - если задание выполнено и более не актуально
	 */
	public boolean isFinished();
	
	/**
	 * Признак того, что задание должно быть выполнено сейчас
	 */
	public boolean shouldRun();

	/**
	 * Основная работа, которую осуществляет задание
	 */
	public void run2();

	/**
	 * Интервал (мс)
	 */
	public int getInterval();

}
