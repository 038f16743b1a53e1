/*
 * Builds AdMob banner, medium-rectangle, large-banner and interstitial ads, and places a banner or
 * native express view in a host container. Each create method sets the size and unit id and starts
 * loading with the one shared request. The banner kinds return the view hidden (GONE), so showing
 * it is up to the caller. showBannerAd and showNativeAd take the view off any old parent and make
 * it the container's only child, or hide the container when there is no view.
 */
package com.weather.with.background.widget.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.weather.with.background.widget.Flags;
import com.weather.with.background.widget.R;

public class AdLoader {

    /**
     * Built once when the class loads and passed to every loadAd call below.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    /**
     * A view that already has a parent cannot be added to another, so it is first removed from its
     * old parent. If it already sits in this container, nothing changes. When adView is null, or
     * Flags.alwaysTrue is false, the container is hidden instead. Any exception, including one
     * from a null container, is swallowed, so the caller gets no signal.
     */
    public static void showNativeAd(ViewGroup container, NativeExpressAdView adView) {
        try {
            if (Flags.alwaysTrue && adView != null) {
                if (adView.getParent() == null) {
                    container.setVisibility(View.VISIBLE);
                    // Removing all views before adding makes the ad the container's only child,
                    // replacing any placeholder or earlier ad.
                    container.removeAllViews();
                    container.addView(adView);
                } else {
                    // Returns early and leaves the container's visibility as it is.
                    if (adView.getParent() == container) {
                        return;
                    }
                    ((ViewGroup) adView.getParent()).removeAllViews();
                    container.setVisibility(View.VISIBLE);
                    container.removeAllViews();
                    container.addView(adView);
                }
            } else container.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as showNativeAd, for AdView banners.
     */
    public static void showBannerAd(ViewGroup container, AdView adView) {
        try {
            if (Flags.alwaysTrue && adView != null) {
                if (adView.getParent() == null) {
                    container.setVisibility(View.VISIBLE);
                    container.removeAllViews();
                    container.addView(adView);
                } else {
                    if (adView.getParent() == container) {
                        return;
                    }
                    ((ViewGroup) adView.getParent()).removeAllViews();
                    container.setVisibility(View.VISIBLE);
                    container.removeAllViews();
                    container.addView(adView);
                }
            } else container.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }


    /**
     * Returns a MEDIUM_RECTANGLE ad for the banner_medium_exit_dialog unit. It is built with the
     * application context, so the view does not reference the calling activity.
     */
    public static AdView createDefaultBanner(Context context, AdListener adListener) {
        return createMediumRectangleAd(context.getApplicationContext(), context.getString(R.string.banner_medium_exit_dialog), adListener);
    }

    public static AdView createBannerAd(Context context, String adId, AdListener adListener) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adId);
        // Here the listener is set before loadAd and a null listener is passed straight in. The
        // medium and large variants set the listener after loading and only when it is non-null.
        adView.setAdListener(adListener);
        adView.loadAd(adRequest);
        // The view starts hidden even though loading has begun; nothing in this class makes it
        // VISIBLE again, so the caller or its listener must.
        adView.setVisibility(View.GONE);
        return adView;
    }

    public static AdView createStandardBanner(Context context, AdListener adListener) {
        return createBannerAd(context.getApplicationContext(),
                context.getResources().getString(R.string.banner_ads), adListener);
    }

    public static AdView createMediumRectangleAd(Context context, String adId, AdListener adListener) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adId);
        adView.loadAd(adRequest);
        if (adListener != null) adView.setAdListener(adListener);
        adView.setVisibility(View.GONE);
        return adView;
    }

    public static AdView createLargeBannerAd(Context context, String adId, AdListener adListener) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.LARGE_BANNER);
        adView.setAdUnitId(adId);
        adView.loadAd(adRequest);
        if (adListener != null) adView.setAdListener(adListener);
        adView.setVisibility(View.GONE);
        return adView;
    }

    /**
     * Each call makes a new interstitial and returns before loading finishes, so isLoaded may
     * still be false when the caller first checks it.
     */
    public static InterstitialAd createGiftInterstitial(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_gift));
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    /**
     * Same as createGiftInterstitial, with the interstitial_full_screen unit.
     */
    public static InterstitialAd createFullScreenInterstitial(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_full_screen));
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

}
