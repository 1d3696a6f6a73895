package ru.calbeto.utils;

/**
 * Результат сравнения первой версии со второй.
 */
public enum CompareResult {
	Less,
	Equal,
	Greater
}
