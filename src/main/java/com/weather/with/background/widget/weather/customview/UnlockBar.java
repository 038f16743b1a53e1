/*
 * Turns a SeekBar into a drag-to-unlock slider. The constructor fixes the range at 0 to 100.
 * onTouchEvent first lets SeekBar move the thumb, then, when the finger lifts or the gesture is
 * cancelled, either fires the listener or calls reset.
 */
package com.weather.with.background.widget.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A slider that unlocks: dragged to its end it calls UnlockListener.onUnlock(); released before
 * the end it slides back to the start.
 */
public class UnlockBar extends SeekBar {

    public interface UnlockListener {
        void onUnlock();
    }

    private UnlockListener unlockListener;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
    }

    public void setOnUnlockListener(UnlockListener unlockListener) {
        this.unlockListener = unlockListener;
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Only a thumb at exactly the maximum counts, so progress 99 of 100 resets; with no
            // listener set, the bar also resets rather than stay at the end.
            if (getProgress() >= getMax() && unlockListener != null) {
                unlockListener.onUnlock();
            } else {
                reset();
            }
        }
        return handled;
    }
}
