package com.dranotia.mist.listeners;

/**
 * Receives the events of a list adapter that a fragment or activity owns.
 */
public interface FragmentListener {
    void performFragmentAction(String tag, Object object);
}
