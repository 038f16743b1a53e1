/*
 * Callback for an item's checked state changing at a position.
 */
package com.weather.with.background.widget.weather.callbacks;

import android.view.View;

public interface OnItemCheckListener {

    void onItemCheck(View view, int position, boolean isChecked);
}
