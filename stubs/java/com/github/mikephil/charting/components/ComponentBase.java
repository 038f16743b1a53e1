package com.github.mikephil.charting.components;

/**
 * Plain stand-in for MPAndroidChart 3.0 (not served by any registry here): only the members the app calls.
 */
public abstract class ComponentBase {

	protected boolean enabled = true;
	protected int textColor;

	/**
	 * Stored only: nothing here draws a component, so disabling one changes nothing, unlike
	 * MPAndroidChart.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}
}
