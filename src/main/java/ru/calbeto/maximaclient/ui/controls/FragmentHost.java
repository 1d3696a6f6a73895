package ru.calbeto.maximaclient.ui.controls;

import ru.calbeto.maximaclient.fragments.BaseFragment;

/**
 * An activity that keeps track of the fragments attached to it.
 */
public interface FragmentHost {
    void registerFragment(BaseFragment fragment);
    void unregisterFragment(BaseFragment fragment);
}
