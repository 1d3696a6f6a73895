package ru.calbeto.utils.maps;

public interface LocatorProvider {

	/**
	 * Запустить определение координат
	 */
	public void start();
	
	/**
	 * Остановить определение координат
	 */
	public void stop();

	/**
	 * Высвободить ресурсы
	 */
	public void release();
}
