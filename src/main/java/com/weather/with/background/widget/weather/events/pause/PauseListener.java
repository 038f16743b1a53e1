package com.weather.with.background.widget.weather.events.pause;

/**
 * Notified by {@link PauseListenerList#notifyPause()}.
 * */

public interface PauseListener {

    /**
     * Runs once for each registration whenever notifyPause is called.
     */
    void onPause();

}
