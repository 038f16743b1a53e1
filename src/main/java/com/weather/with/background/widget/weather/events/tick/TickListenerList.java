package com.weather.with.background.widget.weather.events.tick;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an abstraction over a list of tick listeners.
 * It allows adding, removing and notifying the listeners.
 * */
public class TickListenerList {

    private List<TickListener> listeners = new ArrayList<>();

    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    public void addListener(TickListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TickListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called in order of addition. Adding or removing listeners during this loop can throw
     * ConcurrentModificationException.
     */
    public void notifyTick() {
        for (TickListener listener : listeners) {
            listener.onTick();
        }
    }

}
