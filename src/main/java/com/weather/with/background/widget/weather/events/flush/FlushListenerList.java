package com.weather.with.background.widget.weather.events.flush;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an abstraction over a list of flush listeners.
 * It allows adding, removing and notifying the listeners.
 * */
public class FlushListenerList {

    private List<FlushListener> listeners = new ArrayList<>();

    /**
     * Duplicates are kept, and remove drops only one entry.
     */
    public void addListener(FlushListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FlushListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called in order of addition. Changing the list inside onFlush can throw
     * ConcurrentModificationException.
     */
    public void notifyFlush() {
        for (FlushListener listener : listeners) {
            listener.onFlush();
        }
    }

}
