package com.weather.with.background.widget.weather.events.resume;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an abstraction over a list of resume listeners.
 * It allows adding, removing and notifying the listeners.
 * */
public class ResumeListenerList {

    private List<ResumeListener> listeners = new ArrayList<>();

    /**
     * Duplicates are kept, and remove drops only one entry.
     */
    public void addListener(ResumeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ResumeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called in order of addition. Changing the list inside onResume2 can throw
     * ConcurrentModificationException.
     */
    public void notifyResume() {
        for (ResumeListener listener : listeners) {
            listener.onResume2();
        }
    }

}
