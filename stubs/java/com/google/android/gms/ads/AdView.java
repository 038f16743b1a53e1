package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Plain stand-in for the Google Mobile Ads SDK, which no registry serves: an empty banner view whose
 * every load reports "no fill".
 */
public class AdView extends FrameLayout implements AdRequest.AdListenerHolder {

	private AdListener adListener;
	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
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

	/**
	 * Unchecked; the SDK throws IllegalStateException if size or unit id is unset.
	 */
	public void loadAd(AdRequest request) {
		AdRequest.reportNoFill(this);
	}
}
