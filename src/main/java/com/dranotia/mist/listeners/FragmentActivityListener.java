package com.dranotia.mist.listeners;

/**
 * Implemented by the activity that hosts a fragment, which reports its events through it.
 */
public interface FragmentActivityListener {
    void performFragmentActivityAction(String tag, Object object);
}
