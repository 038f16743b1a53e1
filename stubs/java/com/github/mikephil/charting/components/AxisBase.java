package com.github.mikephil.charting.components;

/**
 * Plain stand-in for MPAndroidChart 3.0 (not served by any registry here): only the members the app calls.
 */
public abstract class AxisBase extends ComponentBase {

	protected boolean drawGridLines = true;
	protected boolean drawAxisLine = true;
	protected Float axisMinimum;
	protected Float axisMaximum;

	public void setDrawGridLines(boolean enabled) {
		this.drawGridLines = enabled;
	}

	public void setDrawAxisLine(boolean enabled) {
		this.drawAxisLine = enabled;
	}

	public void setAxisMinimum(float min) {
		this.axisMinimum = min;
	}

	public void setAxisMaximum(float max) {
		this.axisMaximum = max;
	}

	/**
	 * Null until set, unlike MPAndroidChart, whose float getter reports a minimum computed from
	 * the data.
	 */
	public Float getAxisMinimum() {
		return axisMinimum;
	}

	public Float getAxisMaximum() {
		return axisMaximum;
	}
}
