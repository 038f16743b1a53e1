package com.weather.with.background.widget.weather.events.tick;

/**
 * Notified by {@link TickListenerList#notifyTick()}.
 * */
public interface TickListener {

    /**
     * Runs once for each registration whenever notifyTick is called.
     */
    void onTick();

}
