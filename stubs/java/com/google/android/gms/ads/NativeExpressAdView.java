package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Plain stand-in for the Google Mobile Ads SDK, which no registry serves: an empty native ad view.
 */
public class NativeExpressAdView extends FrameLayout {

	/**
	 * Has no ad size, unit id or loading, unlike the SDK's view.
	 */
	public NativeExpressAdView(Context context) {
		super(context);
	}
}
