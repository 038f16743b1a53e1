/*
 * Adds no behaviour of its own: both constructors pass straight to CirclePageIndicator, so these
 * dots draw and relay page events exactly as there.
 */
package com.weather.with.background.widget.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page dots of the lock screen's pager.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
