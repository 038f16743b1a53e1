/*
 * Callback that passes a view together with its item position.
 */
package com.weather.with.background.widget.weather.callbacks;

import android.view.View;

public interface OnItemPositionListener {

    void onItemPosition(View view, int position);
}
