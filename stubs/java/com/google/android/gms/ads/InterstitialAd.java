package com.google.android.gms.ads;

import android.content.Context;

/**
 * Plain stand-in for the Google Mobile Ads SDK, which no registry serves: an interstitial that never
 * loads, so isLoaded() stays false.
 */
public class InterstitialAd implements AdRequest.AdListenerHolder {

	private AdListener adListener;
	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	@Override
	public AdListener getAdListener() {
		return adListener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.reportNoFill(this);
	}

	public boolean isLoaded() {
		return false;
	}

	/**
	 * Empty; the SDK shows a full-screen ad once one has loaded.
	 */
	public void show() {
	}
}
