/*
 * Holds a bar's progress and its min and max; the constructor sets those three and leaves
 * progressMax at 0.
 */
package com.weather.with.background.widget.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
