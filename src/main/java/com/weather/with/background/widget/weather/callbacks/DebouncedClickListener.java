/*
 * A click listener that passes a click on to onDebouncedClick only when more than 600 ms of uptime
 * has passed since the previous click.
 */
package com.weather.with.background.widget.weather.callbacks;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;

    @Override
    public final void onClick(View v) {
        long clickTime = SystemClock.uptimeMillis();
        long delta = clickTime - lastClickTime;
        // This is updated even for dropped clicks, so taps every 500 ms stay dropped.
        lastClickTime = clickTime;

        // Do not trust anything less than 600 ms.
        if (delta > 600) {
            onDebouncedClick(v);
        }
    }

    public abstract void onDebouncedClick(View v);
}
