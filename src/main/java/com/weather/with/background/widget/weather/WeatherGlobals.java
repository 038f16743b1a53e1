/*
 * Holds process-wide static state for the weather screens, plus five small event buses. Static
 * fields keep ad views, ad flags, a page index, fragment tags and five listener lists from the
 * events package. Each nested bus class owns a private Listeners set, and register and unregister
 * accept any object. A notify call reaches only registered BaseActivity and BaseFragment
 * instances, with activities first. After each fragment's specific callback it also calls
 * onSettingsChanged.
 */
package com.weather.with.background.widget.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.weather.with.background.widget.base.BaseActivity;
import com.weather.with.background.widget.fragments.BaseFragment;
import com.weather.with.background.widget.weather.events.flush.FlushListenerList;
import com.weather.with.background.widget.weather.events.pause.PauseListenerList;
import com.weather.with.background.widget.weather.events.resume.ResumeListenerList;
import com.weather.with.background.widget.weather.events.tick.TickListenerList;
import com.weather.with.background.widget.weather.events.view.ViewListenerList;

import java.util.ArrayList;
import java.util.List;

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

    public static int currentPage = 0;

    /**
     * These five lists are separate from the nested buses below, and registering with one does not
     * register with the other.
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

    /**
     * The listeners of one event bus, each kept once. A notification goes to the listeners
     * registered when it starts, so a callback may register or unregister.
     */
    private static class Listeners {

        /**
         * Held as Object so any caller can register. Registration order is the notification order
         * among activities and among fragments.
         */
        private final List<Object> list = new ArrayList<>();

        void register(Object listener) {
            // The contains check uses equals and makes repeated registration a no-op, so one
            // unregister removes the listener completely.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }

        void unregister(Object listener) {
            list.remove(listener);
        }

        /**
         * Builds a fresh filtered copy on every call, which is what lets callbacks change the set
         * during a notification. Objects of other types are skipped.
         */
        List<BaseFragment> fragments() {
            List<BaseFragment> fragments = new ArrayList<>();
            for (Object listener : list) {
                if (listener instanceof BaseFragment) fragments.add((BaseFragment) listener);
            }
            return fragments;
        }

        List<BaseActivity> activities() {
            List<BaseActivity> activities = new ArrayList<>();
            for (Object listener : list) {
                if (listener instanceof BaseActivity) activities.add((BaseActivity) listener);
            }
            return activities;
        }
    }

    /**
     * Temperature unit changes.
     */
    public static class ForecastLoader {

        private static final Listeners listeners = new Listeners();

        public static void register(Object listener) {
            listeners.register(listener);
        }

        public static void unregister(Object listener) {
            listeners.unregister(listener);
        }

        /**
         * Activities get only onTemperatureUnitChanged. Fragments get it followed by
         * onSettingsChanged.
         */
        public static void notifyTemperatureUnitChanged() {
            for (BaseActivity activity : listeners.activities()) {
                activity.onTemperatureUnitChanged();
            }
            for (BaseFragment fragment : listeners.fragments()) {
                fragment.onTemperatureUnitChanged();
                fragment.onSettingsChanged();
            }
        }

        /**
         * notifyListeners, load and reset all perform exactly this notification. None of them
         * loads or clears any state.
         */
        public static void notifyListeners() {
            notifyTemperatureUnitChanged();
        }

        public static void load() {
            notifyTemperatureUnitChanged();
        }

        public static void reset() {
            notifyTemperatureUnitChanged();
        }
    }

    /**
     * Wind speed unit changes.
     */
    public static class CurrentWeatherLoader {

        private static final Listeners listeners = new Listeners();

        public static void register(Object listener) {
            listeners.register(listener);
        }

        public static void unregister(Object listener) {
            listeners.unregister(listener);
        }

        /**
         * Fragments receive onTick and then onSettingsChanged. Activities receive
         * onWindSpeedUnitChanged only.
         */
        public static void notifyWindSpeedUnitChanged() {
            for (BaseActivity activity : listeners.activities()) {
                activity.onWindSpeedUnitChanged();
            }
            for (BaseFragment fragment : listeners.fragments()) {
                fragment.onTick();
                fragment.onSettingsChanged();
            }
        }

        /**
         * Identical to notifyWindSpeedUnitChanged.
         */
        public static void reset() {
            notifyWindSpeedUnitChanged();
        }
    }

    /**
     * Time format and date format changes, and the minute tick.
     */
    public static class FormatHelper {

        /**
         * This bus dispatches only to fragments, so activities registered here are kept but never
         * called.
         */
        private static final Listeners listeners = new Listeners();

        public static void register(Object listener) {
            listeners.register(listener);
        }

        public static void unregister(Object listener) {
            listeners.unregister(listener);
        }

        public static void notifyTimeFormatChanged() {
            for (BaseFragment fragment : listeners.fragments()) {
                fragment.onTimeFormatChanged();
                fragment.onSettingsChanged();
            }
        }

        /**
         * Both notifyListeners and reset fire the time-format notification, not the date-format
         * one.
         */
        public static void notifyListeners() {
            notifyTimeFormatChanged();
        }

        public static void reset() {
            notifyTimeFormatChanged();
        }

        public static void notifyDateFormatChanged() {
            for (BaseFragment fragment : listeners.fragments()) {
                fragment.onDateFormatChanged();
                fragment.onSettingsChanged();
            }
        }

        /**
         * Each tick calls onMinuteTick and then onSettingsChanged on every registered fragment.
         */
        public static void onTimeTick() {
            for (BaseFragment fragment : listeners.fragments()) {
                fragment.onMinuteTick();
                fragment.onSettingsChanged();
            }
        }
    }

    /**
     * Pressure unit changes.
     */
    public static class ForecastEvents {

        private static final Listeners listeners = new Listeners();

        public static void register(Object listener) {
            listeners.register(listener);
        }

        public static void unregister(Object listener) {
            listeners.unregister(listener);
        }

        /**
         * Fragments get onResume2 and then onSettingsChanged.
         */
        public static void notifyPressureUnitChanged() {
            for (BaseFragment fragment : listeners.fragments()) {
                fragment.onResume2();
                fragment.onSettingsChanged();
            }
        }
    }

    /**
     * Precipitation unit changes.
     */
    public static class AlertEvents {

        private static final Listeners listeners = new Listeners();

        public static void register(Object listener) {
            listeners.register(listener);
        }

        public static void unregister(Object listener) {
            listeners.unregister(listener);
        }

        /**
         * Fragments get onFlush and then onSettingsChanged.
         */
        public static void notifyPrecipitationUnitChanged() {
            for (BaseFragment fragment : listeners.fragments()) {
                fragment.onFlush();
                fragment.onSettingsChanged();
            }
        }
    }
}
