package com.weather.with.background.widget.weather.events.flush;

/**
 * Notified by {@link FlushListenerList#notifyFlush()}.
 * */
public interface FlushListener {

    /**
     * Runs once for each registration whenever notifyFlush is called.
     */
    void onFlush();

}
