/*
 * Single callback reporting success or failure along with a message.
 */
package com.weather.with.background.widget.weather.callbacks;

public interface OnResultListener {
    void onResult(boolean isSuccess, String message);
}
