package com.google.android.gms.ads;

/**
 * Plain stand-in for the Google Mobile Ads SDK, which no registry serves: banner sizes in dp.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize LARGE_BANNER = new AdSize(320, 100);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	/**
	 * No getters read these, unlike the SDK's getWidth and getHeight.
	 */
	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
