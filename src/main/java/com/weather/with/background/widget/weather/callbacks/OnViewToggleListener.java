/*
 * Callback reporting a view and whether it is now visible.
 */
package com.weather.with.background.widget.weather.callbacks;

import android.view.View;

public interface OnViewToggleListener {
    void onViewToggle(View view, boolean isVisible);
}
