/*
 * Behaves exactly like a plain ImageView: both constructors only call the matching ImageView
 * constructor, and nothing is overridden.
 */
package com.weather.with.background.widget.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The lock screen's background image.
 */
public class KenBurnsView extends ImageView {

    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
