package com.github.mikephil.charting.data;

/**
 * Plain stand-in for MPAndroidChart 3.0 (not served by any registry here): only the members the app calls.
 */
public class Entry {

	private final float x;
	private final float y;
	/**
	 * Kept but never returned, since there is no getData as in MPAndroidChart.
	 */
	private final Object data;

	public Entry(float x, float y, Object data) {
		this.x = x;
		this.y = y;
		this.data = data;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
