package ru.calbeto.maximaclient.ui.controls;

import android.support.v4.app.Fragment;

/**
 * Интерфейс для отлавливания событий показа фрагментов на экране 
 */
public interface FragmentListener {
    /**
     * Обработчик события, вызываемого при показе фрагмента на экране
     * 
     * @param fragment фрагмент, показанный на экране
     */
    void onFragmentShown(Fragment fragment);
    /**
     * Обработчик события, вызываемого при скрытии фрагмента с экрана
     * 
     * @param fragment фрагмент, скрытый с экрана
     */
    void onFragmentHidden(Fragment fragment);
}
