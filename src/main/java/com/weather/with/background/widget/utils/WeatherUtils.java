/*
 * Stateless helpers shared by screens, widgets and services, plus one static loading dialog that
 * showLoading and dismissLoading hand between them. Forecast values arrive in Fahrenheit, mph,
 * inches and mbar; the converters turn them into other units, and the name helpers give each
 * unit's label. Icon codes, moon phases and bearings become drawables and strings through switch
 * tables and index arrays, whose order must match their index formulas. Widget helpers broadcast
 * to both providers, and the view helpers work only on the views and dialogs they are given.
 */
package com.weather.with.background.widget.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.Precipitation;
import com.weather.with.background.widget.models.Pressure;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.service.ServiceLockScreen;
import com.weather.with.background.widget.widgets.WidgetProvider;
import com.weather.with.background.widget.widgets.hourly.WidgetHourlyDailyProvider;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Shared helpers: unit conversions and names, weather icons and texts, date patterns from the
 * settings, location keys, forecast parsing, assets, system checks, widget redraws and small view
 * helpers.
 */
public class WeatherUtils {

    /**
     * Compare against it in onActivityResult to recognise the answer to requestOverlayPermission.
     */
    public static final int REQUEST_CODE_OVERLAY = 1102;

    /**
     * Holds at most one dialog. showLoading dismisses the previous one before storing the new one,
     * and dismissLoading always clears the reference.
     */
    private static ProgressDialog loadingDialog;

    // Unit conversions. Forecast data is in Fahrenheit, mph, inches and mbar.

    public static double fahrenheitToCelsius(double fahrenheit) {
        // Example: 212 °F gives (212 - 32) * 5 / 9 = 100 °C.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double celsiusToFahrenheit(double celsius) {
        // The inverse of fahrenheitToCelsius: 100 °C gives 100 * 9 / 5 + 32 = 212 °F.
        return celsius * 9 / 5 + 32;
    }

    public static double mphToKmh(double mph) {
        // 1 mph is exactly 1.609344 km/h, so 10 mph gives 16.09344.
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        // 1 mph is exactly 0.44704 m/s, so 10 mph gives 4.4704.
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        // 25.4 mm per inch, so 0.1 in/h gives 2.54 mm/h.
        return inch * 25.4;
    }

    public static double mbarToMmHg(double mbar) {
        // Example: 1013.25 mbar gives about 760 mmHg.
        return mbar * 0.750062;
    }

    public static String formatTemperature(long value) {
        // Callers round first; a negative value keeps its minus, so -3 gives "-3".
        return String.valueOf(value);
    }

    // Unit names, in the order of the unit enums.

    public static String getWindSpeedUnitName(Context context, WindSpeed windSpeed) {
        // Kmh and any other value fall to the default, which returns the km label.
        switch (windSpeed) {
            case Mph:
                return context.getString(R.string.distance_mi);
            case Ms:
                return context.getString(R.string.distance_ms);
            default:
                return context.getString(R.string.distance_km);
        }
    }

    public static String getPressureUnitName(Context context, Pressure pressure) {
        // hPa and mbar are the same size, so only the label differs and no converter exists; any
        // other value reads mbar.
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationUnitName(Context context, Precipitation precipitation) {
        // Every value other than in, mm included, gets the mm label.
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    // Icons and texts derived from the forecast.

    /**
     * The icon of a forecast icon code; an unknown or empty code gives the cloudy icon.
     */
    public static int getWeatherIcon(String icon) {
        // A switch on a null String throws, so null is swapped for "", which lands in the default.
        if (icon == null) icon = "";
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day_max;
            case "clear-night":
                return R.drawable.ic_clear_night_max;
            case "rain":
                return R.drawable.ic_rain_max;
            case "snow":
                return R.drawable.ic_snow_max;
            case "sleet":
                return R.drawable.ic_sleet_max;
            case "wind":
                return R.drawable.ic_wind_max;
            case "fog":
                return R.drawable.ic_fog_max;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day_max;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night_max;
            default:
                return R.drawable.ic_cloudy_max;
        }
    }

    /**
     * The background of a forecast icon code; an unknown or empty code gives the default bg1.
     */
    public static int getBackgroundResource(String icon) {
        // Same null guard as getWeatherIcon. Here "cloudy" has its own background, while
        // getWeatherIcon sends it to the default icon.
        if (icon == null) icon = "";
        switch (icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            case "sleet":
                return R.drawable.sleet_widget_bg;
            case "wind":
                return R.drawable.wind_widget_bg;
            case "fog":
                return R.drawable.fog_widget_bg;
            case "cloudy":
                return R.drawable.cloudy_widget_bg;
            case "partly-cloudy-day":
                return R.drawable.partly_cloudy_day_widget_bg;
            case "partly-cloudy-night":
                return R.drawable.partly_cloudy_night_widget_bg;
            default:
                return R.drawable.bg1;
        }
    }

    /**
     * A known summary phrase gets its string ("Partly Cloudy" reads summary_partly_cloudy); any
     * other text is returned as it is.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) return "";
        // Example: " Light Rain" gives "summary_light_rain". Locale.US keeps lower-casing the same
        // in every device language.
        String name = "summary_" + summary.trim().toLowerCase(Locale.US).replace(' ', '_');
        // getIdentifier returns 0 when this package has no string of that name, and the original
        // text is then sent back.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? summary : context.getString(id);
    }

    /**
     * The forecast omits the type when nothing falls, so anything but snow or sleet reads as rain.
     */
    public static String getPrecipTypeName(Context context, String precipType) {
        if ("snow".equals(precipType)) return context.getString(R.string.precip_snow);
        if ("sleet".equals(precipType)) return context.getString(R.string.precip_sleet);
        return context.getString(R.string.precip_rain);
    }

    /**
     * The order must follow getMoonPhaseIndex: index 0 is new, 2 first quarter, 4 full and 6 last
     * quarter.
     */
    private static final int[] MOON_NAMES = {R.string.moon_new, R.string.moon_waxing_crescent,
            R.string.moon_first_quarter, R.string.moon_waxing_gibbous, R.string.moon_full,
            R.string.moon_waning_gibbous, R.string.moon_last_quarter, R.string.moon_waning_crescent};

    /**
     * Same order as MOON_NAMES, so a name and its icon share one index.
     */
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    /**
     * One of eight phases of the lunation fraction 0..1: 0 new, 0.25 first quarter, 0.5 full, 0.75
     * last quarter, each named within 1/16 of it, the crescents and gibbous phases between.
     */
    private static int getMoonPhaseIndex(double phase) {
        // ((phase % 1 + 1) % 1) folds any value, negative ones too, into 0..1. Adding 0.5 before
        // flooring rounds to the nearest eighth, and the last % 8 wraps values near 1 back to new.
        // Examples: 0.3 gives floor(2.9) = 2, first quarter; 0.97 gives floor(8.26) = 8, then 0,
        // new; -0.25 folds to 0.75 and gives 6, last quarter.
        return (int) Math.floor(((phase % 1 + 1) % 1) * 8 + 0.5) % 8;
    }

    public static String getMoonPhaseName(double phase, Context context) {
        return context.getString(MOON_NAMES[getMoonPhaseIndex(phase)]);
    }

    public static int getMoonPhaseIcon(double phase) {
        return MOON_ICONS[getMoonPhaseIndex(phase)];
    }

    /**
     * Clockwise from north in 45° steps, matching the index formula in getWindDirection.
     */
    private static final int[] DIRECTIONS = {R.string.direction_n, R.string.direction_ne, R.string.direction_e,
            R.string.direction_se, R.string.direction_s, R.string.direction_sw, R.string.direction_w,
            R.string.direction_nw};

    /**
     * The compass point of a bearing in degrees, 0 = north, clockwise.
     */
    public static String getWindDirection(double bearing, Context context) {
        // Folds the bearing into 0..360 and rounds to the nearest 45° sector. Examples: 350 gives
        // floor(8.28) = 8, wrapped to 0, N; -30 becomes 330 and gives floor(7.83) = 7, NW; 100
        // gives floor(2.72) = 2, E.
        int index = (int) Math.floor(((bearing % 360 + 360) % 360) / 45 + 0.5) % 8;
        return context.getString(DIRECTIONS[index]);
    }

    // Dates and times.

    /**
     * The date pattern chosen in the settings, one of AppConstants.DATE_FORMATS.
     */
    public static String getDateFormat(Context context) {
        // Returns DATE_FORMATS[1] while the setting has never been written; a stored value is
        // returned as it is.
        return SharedPreference.getString(context, "DATE_FORMAT", AppConstants.DATE_FORMATS[1]);
    }

    /**
     * The time in the forecast's own zone; an unknown zone id falls back to UTC.
     */
    public static String formatTime(long timeInMillis, String timeZoneId, String pattern) {
        DateTimeZone zone;
        try {
            // forID throws for an id Joda does not know, and the catch turns that into UTC.
            zone = DateTimeZone.forID(timeZoneId);
        } catch (Exception e) {
            zone = DateTimeZone.UTC;
        }
        // The zone keeps the clock time of the forecast's place, and Locale.getDefault() gives
        // month and weekday names in the device language.
        return DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault()).print(new DateTime(timeInMillis, zone));
    }

    /**
     * The weekday name of a day given in unix seconds, in the forecast's zone.
     */
    public static String getDayName(long timeInSeconds, String timeZoneId, Context context) {
        // Unix seconds become milliseconds for formatTime; "EEEE" is the full weekday name.
        return formatTime(timeInSeconds * 1000L, timeZoneId, "EEEE");
    }

    /**
     * The start of the current day on the device, in milliseconds: cached days from today on are
     * kept.
     */
    public static long getCurrentTime() {
        // Clears the time fields of the current moment in the device's own zone, so 14:30 gives
        // 00:00:00.000 of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // Keys, search text, parsing and assets.

    /**
     * The key of a place in the weather cache, the widgets and the radar: "21.03,105.85".
     */
    public static String buildLocationKey(double latitude, double longitude) {
        // Double.toString decides the text, so 21.0 gives "21.0" and 0.0001 gives "1.0E-4".
        // Coordinates must be stored as the same doubles for their keys to match.
        return latitude + "," + longitude;
    }

    /**
     * Lower case, without accents and surrounding spaces: "Hà Nội " reads "ha noi".
     */
    public static String normalizeText(String text) {
        if (text == null) return "";
        // NFD splits an accented letter into a base letter and combining marks, and \p{M} removes
        // the marks.
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // đ and Đ carry a stroke rather than a combining mark, so NFD leaves them whole and they
        // are replaced here by hand.
        return decomposed.replace('đ', 'd').replace('Đ', 'D').toLowerCase(Locale.US).trim();
    }

    /**
     * Null when the text is empty or not a forecast.
     */
    public static WeatherEntity parseWeather(String json) {
        try {
            // Malformed JSON makes Gson throw, which is logged and turned into null. JSON of
            // another shape still parses, with the fields it lacks left null or 0.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * The whole asset as text, or "" when it cannot be read.
     */
    public static String readAssetText(Context context, String assetName) {
        try {
            InputStream inputStream = context.getAssets().open(assetName);
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty asset has no token and gives "".
            Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            // Closing the scanner also closes the asset stream under it.
            scanner.close();
            return text;
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * The local cities of a country, read from the asset named as in AppConstants.COUNTRIES.
     */
    public static String getLocalCitiesData(Context context, String country) {
        for (String name : AppConstants.COUNTRIES) {
            // Case is ignored when comparing, but the asset is opened under the spelling stored in
            // COUNTRIES, not the caller's.
            if (name.equalsIgnoreCase(country)) {
                return readAssetText(context, name);
            }
        }
        // A country missing from the list gives "", just as an unreadable asset does.
        return "";
    }

    // System and state checks.

    public static boolean isNetworkConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static boolean isFahrenheit(Context context) {
        // The flag is stored as text. Only "true", in any case, gives true; a missing value or any
        // other text gives false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * No setting writes it: addresses are always shown in their short form.
     */
    public static boolean isFullAddress(Context context) {
        return false;
    }

    public static boolean hasSavedAddress(Context context) {
        return !ApplicationModules.getAddressList(context).isEmpty();
    }

    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a null list counts as not running.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                // The match is by full class name, so only the given class counts, not its
                // subclasses.
                if (service.getName().equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // An app's main process is named after its package by default. Processes of the
                // app with a suffix after the name do not match.
                if (info.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isOverlayPermissionGranted(Context context) {
        // Before Android 6.0 (M) there is no runtime overlay permission, so older systems always
        // count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the overlay permission screen; the answer comes back with request code 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        // "package:" plus the package name opens this app's own permission page rather than the
        // full list.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE_OVERLAY);
    }

    /**
     * With the lock screen switched off, its keeper stops too.
     */
    public static void handleLockScreenDisabled(Context context) {
        // stopService on a service that is not running simply returns false, so no running check
        // comes first.
        if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            context.stopService(new Intent(context, ServiceLockScreen.class));
        }
    }

    public static void prepareFirstRun(Context context) {
        // Saves true under the key "KEY_FIRT_SETTINGS"; any reader must use exactly this spelling.
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, context);
    }

    // Widgets.

    /**
     * Asks both widget providers to redraw all their widgets.
     */
    public static void updateWidgets(Context context) {
        // Each provider gets its own explicit broadcast carrying all of its widget ids. With no
        // widgets placed, the id array is empty and the broadcast is still sent.
        for (Class<?> provider : new Class<?>[]{WidgetProvider.class, WidgetHourlyDailyProvider.class}) {
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
            Intent intent = new Intent(context, provider);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Makes the list factories of the widget reload their rows.
     */
    public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Both list ids are notified on every call, whichever of them the widget holds.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    public static void setWidgetRefreshEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, "WIDGET_REFRESH_ENABLED", enabled);
    }

    // Views.

    /**
     * True when the text is cut off in its last shown line.
     */
    public static boolean isTextEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        // Before the first layout pass getLayout() is null, so a text not yet measured counts as
        // not cut off.
        if (layout == null || layout.getLineCount() == 0) return false;
        // Only the last line is checked, since with a line limit the end ellipsis lands on the
        // last shown line.
        return layout.getEllipsisCount(layout.getLineCount() - 1) > 0;
    }

    /**
     * A busy dialog, built but not shown.
     */
    public static MaterialDialog createMaterialDialog(Context context) {
        // progress(true, 0) makes the bar indeterminate, and cancelable(false) keeps back presses
        // and outside taps from closing it.
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    public static void showLoading(Context context, String message) {
        // Any earlier dialog is dismissed first, so the static field never loses track of a dialog
        // that is still showing.
        dismissLoading();
        try {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception e) {
            DebugLog.loge(e);
            // If building or showing fails, the field is cleared, so dismissLoading later has
            // nothing to touch.
            loadingDialog = null;
        }
    }

    public static void dismissLoading() {
        try {
            // isShowing skips a dialog that is already closed. An exception from dismiss is
            // logged, and the field is still cleared below.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        loadingDialog = null;
    }

    public static void setBackgroundImage(Context context, int resId, ImageView imageView) {
        imageView.setImageResource(resId);
    }

    /**
     * Width as a percentage of the screen width; height as given, -1 for match parent.
     */
    public static void resizeView(Context context, View view, int widthPercent, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that is not yet attached may have no layout params, so fresh ones are made; only
        // width and height are set afterwards.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Multiplying before dividing keeps integer precision: a 1080-pixel screen at 33 gives
        // 1080 * 33 / 100 = 356, where 33 / 100 first would give 0.
        params.width = ScreenUtils.getScreenWidth(context) * widthPercent / 100;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void addFragment(FragmentManager fragmentManager, String tag, Fragment fragment, int containerId) {
        // replace removes whatever fragment the container holds before adding this one, and commit
        // schedules the change rather than running it at once.
        fragmentManager.beginTransaction().replace(containerId, fragment, tag).commit();
    }
}
