package com.dranotia.mist.listeners;

/**
 * Receives the events of a list adapter.
 */
public interface AdapterListener {
    void performAdapterAction(String tag, Object object);
}
