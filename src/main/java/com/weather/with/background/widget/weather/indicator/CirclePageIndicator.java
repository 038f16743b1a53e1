/*
 * Draws page dots for a ViewPager and relays its page events. setViewPager registers this view as
 * the pager's listener and moves it off any earlier pager. onPageSelected records the page and
 * redraws, and every callback is then forwarded to the single listener set with
 * setOnPageChangeListener, which therefore sees each event after the dot has been updated. onDraw
 * centres the row and, for a WeatherPagerAdapter, maps pager positions to place indexes.
 */
package com.weather.with.background.widget.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.weather.with.background.widget.adapters.WeatherPagerAdapter;

/**
 * A row of dots, one per page of a ViewPager (one per place for the home pager), the current page
 * filled. It listens to the pager and hands each page event on to the listener set with
 * setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Dot radius in pixels; the constructor sets 3 dp, e.g. 9 px at density 3, and dot centres sit
     * 3 radii apart.
     */
    private float radius;
    /**
     * Pager position of the selected page, not a place index; onDraw converts it.
     */
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setViewPager(ViewPager viewPager) {
        // Without this removal, both the old and the new pager would keep calling this view.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        // Read at once because no onPageSelected arrives for the page already shown.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits one dot plus vertical padding, with one extra pixel for the float truncation, e.g.
        // radius 9 and no padding gives 19.
        int height = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // There is nothing to count until a pager with an adapter is attached.
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        int current = currentPage;
        // The home pager's wrap-around pages repeat places, so it gets one dot per place.
        if (viewPager.getAdapter() instanceof WeatherPagerAdapter) {
            count = ((WeatherPagerAdapter) viewPager.getAdapter()).getAddressCount();
            current = ((WeatherPagerAdapter) viewPager.getAdapter()).toAddressIndex(currentPage);
        }
        // A single page or place gets no dots at all.
        if (count < 2) return;
        float gap = 3 * radius;
        // Centres the row: with width 300, radius 9 and 3 dots, the gap is 27 and the row spans
        // 54, so the first centre is at 123 and the last at 177.
        float startX = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * gap, y, radius, i == current ? fillPaint : strokePaint);
        }
    }
}
