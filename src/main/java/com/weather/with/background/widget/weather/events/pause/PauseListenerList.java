package com.weather.with.background.widget.weather.events.pause;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an abstraction over a list of pause listeners.
 * It allows adding, removing and notifying the listeners.
 * */

public class PauseListenerList {

    private List<PauseListener> listeners = new ArrayList<>();

    /**
     * Duplicates are kept, and remove drops only one entry.
     */
    public void addListener(PauseListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PauseListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called in order of addition. Changing the list inside onPause can throw
     * ConcurrentModificationException.
     */
    public void notifyPause() {
        for (PauseListener listener : listeners) {
            listener.onPause();
        }
    }

}
