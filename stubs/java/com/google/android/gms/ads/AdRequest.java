package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the Google Mobile Ads SDK, which no registry serves: a request that never fills.
 */
public class AdRequest {

	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	/**
	 * Every load reports "no fill" on the main thread, to the listener set at that time.
	 */
	static void reportNoFill(final AdListenerHolder holder) {
		// No ad is requested: every load reports no fill once the main looper runs, where the SDK
		// fetches an ad.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = holder.getAdListener();
				if (listener != null) {
					listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	interface AdListenerHolder {
		AdListener getAdListener();
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
