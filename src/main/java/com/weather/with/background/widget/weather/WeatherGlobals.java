package com.weather.with.background.widget.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.weather.with.background.widget.weather.events.flush.FlushListenerList;
import com.weather.with.background.widget.weather.events.pause.PauseListenerList;
import com.weather.with.background.widget.weather.events.resume.ResumeListenerList;
import com.weather.with.background.widget.weather.events.tick.TickListenerList;
import com.weather.with.background.widget.weather.events.view.ViewListenerList;

/**
 * Process-wide static state shared by screens: ad views and flags, the current page index, event
 * listener lists and fragment tags. Values last only as long as the process does.
 */
public class WeatherGlobals {

    public static InterstitialAd interstitialAd;
    public static InterstitialAd secondInterstitialAd;
    public static NativeExpressAdView nativeAdView;
    public static AdView topAdView;
    public static AdView bottomAdView;
    public static AdView middleAdView;
    public static AdView headerAdView;
    public static AdView footerAdView;
    public static AdView sidebarAdView;

    public static boolean adsInitialized;

    public static boolean adsEnabled;

    /**
     * Page index starts at the first page, 0.
     */
    public static int currentPage = 0;

    /**
     * The listener lists are plain ArrayLists with no locking, so use them from one thread.
     */
    public static ViewListenerList viewListeners = new ViewListenerList();

    public static PauseListenerList pauseListeners = new PauseListenerList();

    public static TickListenerList tickListeners = new TickListenerList();

    public static ResumeListenerList resumeListeners = new ResumeListenerList();

    public static FlushListenerList flushListeners = new FlushListenerList();

    public static String dayFragmentTag = "WeatherListDayFragment";
    public static String hourFragmentTag = "WeatherListHourFragment";

    public static String supportEmail = "contact@mail.example";

    public static boolean sessionFlag = false;

}
