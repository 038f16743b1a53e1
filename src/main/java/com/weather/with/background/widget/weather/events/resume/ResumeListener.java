package com.weather.with.background.widget.weather.events.resume;

/**
 * Notified by {@link ResumeListenerList#notifyResume()}.
 * */

public interface ResumeListener {

    /**
     * Runs once for each registration whenever notifyResume is called.
     */
    void onResume2();

}
