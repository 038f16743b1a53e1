/*
 * Pair of callbacks marking the start and finish of a load.
 */
package com.weather.with.background.widget.weather.callbacks;

public interface OnLoadStateListener {
    void onLoadStarted();
    void onLoadFinished();
}
