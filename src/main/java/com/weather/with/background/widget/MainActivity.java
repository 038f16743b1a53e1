/*
 * Hosts the home screen: a pager of weather pages, one per saved place plus a trailing
 * advertisement slot, under a toolbar, a navigation drawer and buttons for current location, a
 * lock screen and a gift ad. onCreate registers five broadcast receivers, which onDestroy
 * unregisters, decides whether to start location tracking, and schedules delayed work for views,
 * ads and cleanup. Location results reach the pager either through the address broadcast or
 * through the IP lookup callbacks, and both rebuild the shared addressList before the pager is
 * refreshed. Results from the place manager, the settings screens, the overlay permission screen
 * and the radar screen all return through onActivityResult by request code. Back and toolbar
 * navigation first pop fragments, then close the drawer, and then either exit or open the drawer.
 */
package com.weather.with.background.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.lib.ExitPrompt;
import com.weather.lib.WeatherLib;
import com.weather.with.background.widget.activities.BaseActivity;
import com.weather.with.background.widget.adapters.WeatherPagerAdapter;
import com.weather.with.background.widget.activities.MyLocationActivity;
import com.weather.with.background.widget.activities.radar.RadarActivity;
import com.weather.with.background.widget.custom.CustomViewPager;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.Preference;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.fragments.DayForecastFragment;
import com.weather.with.background.widget.fragments.HourlyForecastFragment;
import com.weather.with.background.widget.fragments.HourlyWeatherFragment;
import com.weather.with.background.widget.fragments.NavigationDrawerFragment;
import com.weather.with.background.widget.models.FamousCity;
import com.weather.with.background.widget.models.LocationNetwork;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.location.Geometry;
import com.weather.with.background.widget.models.location.Location;
import com.weather.with.background.widget.network.BaseApplication;
import com.weather.with.background.widget.network.LocationRequest2;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.service.LocationService;
import com.weather.with.background.widget.service.NotificationService;
import com.weather.with.background.widget.service.ServiceLockScreen;
import com.weather.with.background.widget.utils.AdLoader;
import com.weather.with.background.widget.utils.AppLinks;
import com.weather.with.background.widget.utils.PermissionHelper;
import com.weather.with.background.widget.utils.PlaceRepository;
import com.weather.with.background.widget.utils.ScreenUtils;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.radar.WindyRadar;
import com.weather.with.background.widget.weather.WeatherGlobals;
import com.weather.with.background.widget.weather.callbacks.DebouncedClickListener;
import com.weather.with.background.widget.weather.callbacks.OnResultListener;
import com.weather.with.background.widget.weather.customview.PageChangeListener;
import com.weather.with.background.widget.weather.indicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also acts as the OnResultListener handed to the drawer fragment through setLockListener, so lock
 * changes made there update the lock icon here.
 */
public class MainActivity extends BaseActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks,
        OnResultListener {

    private Toolbar toolbar;

    /**
     * Static so that this activity and the drawer callbacks can reach it; it is looked up by id in
     * initViews.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;

    public HourlyWeatherFragment secondaryFragment;
    public DayForecastFragment detailFragment;
    public HourlyForecastFragment hourlyForecastFragment;

    /**
     * One list object is shared with the pager adapter and PageChangeListener by setupPager. Most
     * reloads clear it and refill it in place so both see the change, while reloadAddresses
     * replaces the reference and rebuilds the pager instead. ensureAdView keeps an advertisement
     * entry at its end.
     */
    private ArrayList<Address> addressList = new ArrayList<Address>();
    private CustomViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;
    private AlertDialog networkDialog;

    private LinearLayout locationLayout;
    private ImageView locationImage, giftImage, lockImage;
    private RelativeLayout optionLayout;
    private TextView titleView, lockTextView;
    private CirclePageIndicator pageIndicator;
    private ImageView backgroundImage;
    private LinearLayout titleLayout, lockLayout;
    private View addLocationButton;
    private boolean weatherLoaded;

    private AlertDialog exitDialog;
    private ProgressDialog progressDialog;
    /**
     * Copied from KEY_CURRENT_LOCATION in loadAddressesAndLocation; other methods read the
     * preference again rather than this field.
     */
    private boolean currentLocationEnabled;

    private ConnectivityManager connectivityManager;
    private boolean lockScreenOn = false;
    private OnResultListener lockScreenListener;
    /**
     * Stays 0 until setBackgroundId is called; setBackgroundState treats 0 as "use bg1".
     */
    private int backgroundResId;
    /**
     * The place title last set through setTitleText, restored when the user leaves a stacked
     * fragment and returns to the pager.
     */
    private String savedTitle;
    /**
     * Mirrors KEY_FIRT_SETTINGS; when it is true and GPS is off at startup, the GPS settings
     * dialog is shown once and the flag is cleared in memory and in preferences.
     */
    private boolean firstSettings = false;
    /**
     * Set by the location button so the next location result moves the pager to item 1.
     * onNetworkSuccess clears it after that jump; the GPS dialogs clear it on cancel or denial.
     */
    private boolean waitingLocation = false;
    /**
     * From the launching intent's KEY_HAS_WIDGET extra. While it is true, pager rebuilds scroll to
     * widgetLocation; a tap on the location button turns it off so the jump to the current place
     * is not overridden.
     */
    private boolean hasWidget;
    private String widgetLocation;
    /**
     * Counts reload attempts after the gift interstitial fails; lockAdRetryCount does the same for
     * the full-screen interstitial. Both reset to 0 after a close or after the third retry.
     */
    private int adRetryCount = 0;
    private int lockAdRetryCount = 0;
    private PageChangeListener pageChangeListener;
    private LocationRequest2 locationRequest;
    /**
     * Incremented on every call to showFullScreenAdIfNeeded, whether or not an ad is shown, and
     * used to space the ads out.
     */
    private int fullScreenAdCount = 0;
    Handler handler;

    /**
     * Must be called before the lock layout is tapped and before overlay results arrive, because
     * those paths call lockScreenListener.onResult without a null check.
     */
    public void setLockScreenListener(OnResultListener lockScreenListener) {
        this.lockScreenListener = lockScreenListener;
    }

    /**
     * Assigned in onCreate after the location and permission checks, so code reached earlier in
     * onCreate still sees the previous value through getInstance.
     */
    public static MainActivity instance;

    /**
     * Returns current {@link MainActivity}
     *
     * @return the instance of current {@link MainActivity}, or null before the system has created one
     */
    public static MainActivity getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle bundle) {

        // Passes null rather than the saved bundle, so the support fragment manager does not
        // restore fragments from a previous instance and the pager always builds fresh pages.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        UtilsLib.preventCrashError(this);
        locationRequest = new LocationRequest2(this);
        setupDisplayConstants();
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // The five receivers registered here are unregistered together in onDestroy. The action
        // strings of the address and unlock receivers must match the broadcasts sent by the
        // location service and the lock screen.
        registerReceiver(this.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(this.localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(this.addressReceiver, new IntentFilter("com.weather.with.background.widget.location.service"));
        registerReceiver(this.lockReceiver, new IntentFilter("com.weather.with.background.widget.weather.unlock"));
        registerReceiver(this.timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        loadFamousCities();
        if (WeatherUtils.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getThisContext())) {
                // Permission granted: GPS off on the first run shows the settings dialog once; in
                // every other case tracking starts. With no network nothing is requested here, and
                // initViews shows the network dialog later.
                if (!isGpsProviderEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getThisContext());
                    showGpsSettingsDialog();

                } else {

                    startLocationTracking();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getThisContext());
            }
        }
        // Starts or stops ServiceLockScreen so it matches the saved KEY_LOCK_SCREEN setting on
        // every launch.
        updateLockScreenService();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        initViews();
        // Weather library setup and ad loading wait 1.5 s after creation and are skipped when the
        // device is offline at that moment; the network receiver calls loadAds again once a
        // connection appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    initWeatherLib();
                    loadAds();
                }
            }
        }, 1500);


        WeatherUtils.setBackgroundImage(this, R.drawable.bg1, backgroundImage);
        showProDialogIfNeeded();
        clearOldHourlyData();


    }

    /**
     * Waits 3 s after launch before deleting stale hourly rows, so the deletion runs after the
     * first screen work.
     */
    private void clearOldHourlyData() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getThisContext());
            }
        }, 3000L);
    }

    /**
     * Returns at once when Flags.alwaysFalse is set. Otherwise, half a second after launch, it
     * counts launches in GET_PRO_APP_VERSION until the user accepts or declines for good.
     */
    private void showProDialogIfNeeded() {
        if (Flags.alwaysFalse) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SharedPreference.getBoolean(getThisContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int count = SharedPreference.getInt(getThisContext(), "GET_PRO_APP_VERSION", 0) + 1;
                    SharedPreference.setInt(getThisContext(), "GET_PRO_APP_VERSION", count);
                    // Worked example: launches 1 and 2 show nothing; launch 3 shows the dialog and
                    // stores 5; later launches count 6, 7, 8, 9 and show it at 10, then at 15, 20
                    // and so on.
                    if (count > 0 && (count == 3 || count % 5 == 0)) {
                        if (count == 3) {
                            SharedPreference.setInt(getThisContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showProDialog();
                    }
                }

            }
        }, 500L);
    }

    /**
     * Both "OK" and "No thanks" set GET_PRO_APP_VERSION_DISABLE, which stops the launch counter
     * for good; "Later" leaves the counter running.
     */
    public void showProDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        SharedPreference.setBoolean(getThisContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        AppLinks.openProVersion(getThisContext());
                    }
                })
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        SharedPreference.setBoolean(getThisContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                }).build().show();
    }


    /**
     * Starts {@link LocationService}, warning first when the location mode is not high accuracy.
     */
    public boolean startLocationTracking() {
        // Warns only when GPS is on but the mode is not high accuracy. The service is started in
        // every case and the method always returns true.
        if (!isLocationEnabled() && isGpsProviderEnabled()) {
            showGpsLowAccuracyDialog();
        }
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);
        return true;
    }

    /**
     * On KitKat and later this is true only in high-accuracy mode, so device-only or
     * battery-saving modes count as disabled. If reading the setting fails, the mode stays 0 and
     * the result is false. Older versions only check that some provider is allowed.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getThisContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        } else {
            locationProviders = Settings.Secure.getString(getThisContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    /**
     * Cannot be cancelled by tapping outside. Cancel clears waitingLocation and hides progress;
     * Settings opens the location screen with request code 116, whose result is handled in
     * onActivityResult.
     */
    private void showGpsLowAccuracyDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getThisContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        waitingLocation = false;
                        dismissProgress();
                    }
                }).positiveText(R.string.settings).onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 116);
                    }
                }).build().show();
    }

    /**
     * Refreshes the lock icon, since the setting may have changed elsewhere, and reloads the
     * visible page so its data is current after the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.onActivityResumed();
        refreshLockIcon();
        if (pagerAdapter != null) {
            pagerAdapter.refreshFragment(viewPager.getCurrentItem());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.onActivityPaused();
    }

    @Override
    protected void onStop() {
        // Turns widget refresh off whenever the activity leaves the foreground;
        // handleBackNavigation and handleNavigationClick turn it off as well.
        WeatherUtils.setWidgetRefreshEnabled(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so IP lookup callbacks that arrive during or after destruction skip their
        // UI work.
        isActive = false;
        unregisterReceiver(this.addressReceiver);
        unregisterReceiver(this.localeReceiver);
        unregisterReceiver(this.networkReceiver);
        unregisterReceiver(this.lockReceiver);
        unregisterReceiver(this.timeTickReceiver);
        super.onDestroy();
    }

    /**
     * Sets up item sizes from the screen width
     */
    private void setupDisplayConstants() {
        int screenWidth = ScreenUtils.getScreenWidth(getThisContext());
        int padding = 35;

        int widthDps = (int) UtilsLib.convertPixelsToDp(getThisContext(), screenWidth);
        WindyRadar.smallWidth = widthDps + padding;
        WindyRadar.smallHeight = 220;
    }

    @Override
    protected void onStart() {
        super.onStart();
        scheduleNotification();
    }

    /**
     * Runs on every onStart when KEY_NOTIFICATION_ONGOING is set. It schedules NotificationService
     * every half hour from now and also starts it at once, so the notification does not wait for
     * the first alarm.
     */
    public void scheduleNotification() {
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT cancels any PendingIntent already issued for this intent and
            // request code 0 before a new one is created, so a repeated onStart replaces the
            // schedule rather than adding a second one.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(),
                    AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            Intent startIntent = new Intent(this, NotificationService.class);
            startService(startIntent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // shouldRestart is set only by the locale receiver. In that case the activity relaunches
        // itself in a cleared task, so the UI is rebuilt with the new language, and finishes this
        // copy.
        if (shouldRestart) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }


    private void loadAds() {
        // Returns early when Flags.alwaysTrue is false or there is no connection. Otherwise each
        // call creates new ad objects, including each time the network receiver reports a
        // connection.
        if (!Flags.alwaysTrue || !UtilsLib.isNetworkConnect(getThisContext())) {
            return;
        }
        loadBannerAd();
        loadSmallAd();
        loadGiftAd();
        loadFullScreenAd();
    }

    /**
     * The bottom banner is requested only after the top banner has loaded, so the two requests
     * never run in parallel. A failed top banner is hidden and no bottom banner is requested.
     */
    private void loadBannerAd() {

        WeatherGlobals.topAdView = AdLoader.createStandardBanner(getThisContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                WeatherGlobals.topAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherGlobals.topAdView.setVisibility(View.VISIBLE);
                loadInterstitialAd();
            }
        });
    }

    /**
     * Despite the name, this builds the second standard banner. Once it loads, the day and hourly
     * fragments are told so they can place it, if they exist yet.
     */
    private void loadInterstitialAd() {

        WeatherGlobals.bottomAdView = AdLoader.createStandardBanner(getThisContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                WeatherGlobals.bottomAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherGlobals.bottomAdView.setVisibility(View.VISIBLE);
                if (detailFragment != null)
                    detailFragment.applyTitle();
                if (secondaryFragment != null)
                    secondaryFragment.setBanner();
            }
        });
    }

    private void loadSmallAd() {
        if (!Flags.alwaysTrue) {
            return;
        }

        // The footer banner is also reused by showExitDialog, which puts it in the exit dialog.
        WeatherGlobals.footerAdView = AdLoader.createDefaultBanner(this, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (WeatherGlobals.footerAdView != null) {
                    WeatherGlobals.footerAdView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (WeatherGlobals.footerAdView != null) {
                    WeatherGlobals.footerAdView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The gift icon stays hidden until an interstitial has loaded, so tapping it shows an ad that
     * is ready. After the ad is closed, the next one is loaded straight away.
     */
    private void loadGiftAd() {
        giftImage.setVisibility(View.GONE);
        if (!Flags.alwaysTrue) {
            return;
        }

        if (!UtilsLib.isNetworkConnect(this))
            return;

        WeatherGlobals.interstitialAd = AdLoader.createGiftInterstitial(getThisContext());
        WeatherGlobals.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                giftImage.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftImage.setVisibility(View.GONE);
                adRetryCount = 0;
                WeatherGlobals.interstitialAd.loadAd(AdLoader.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                giftImage.setVisibility(View.GONE);
                // Retries up to three times after the first failure: the counter goes 1, 2, 3, and
                // the fourth failure resets it to 0 and stops until loadGiftAd or a close starts a
                // new load.
                if (adRetryCount < 3) {
                    WeatherGlobals.interstitialAd.loadAd(AdLoader.adRequest);
                    adRetryCount++;
                } else {
                    adRetryCount = 0;
                }
            }
        });
    }

    /**
     * Same retry scheme as the gift ad, using lockAdRetryCount. A successful load resets the
     * counter and a close loads the next ad.
     */
    private void loadFullScreenAd() {
        if (!Flags.alwaysTrue) {
            return;
        }
        if (!UtilsLib.isNetworkConnect(this)) {
            return;
        }
        WeatherGlobals.secondInterstitialAd = AdLoader.createFullScreenInterstitial(getThisContext());
        WeatherGlobals.secondInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                DebugLog.loge("");
                lockAdRetryCount = 0;
            }

            @Override
            public void onAdClosed() {
                lockAdRetryCount = 0;
                WeatherGlobals.secondInterstitialAd.loadAd(AdLoader.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                DebugLog.loge("");
                if (lockAdRetryCount < 3) {
                    WeatherGlobals.secondInterstitialAd.loadAd(AdLoader.adRequest);
                    lockAdRetryCount++;
                } else {
                    lockAdRetryCount = 0;
                }
            }
        });
    }

    /**
     * Returns true if gps provider is enable, false otherwise.
     */
    public boolean isGpsProviderEnabled() {
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + enabled);

        return enabled;
    }

    /**
     * Shows dialog for gps settings
     */
    private void showGpsSettingsDialog() {
        // The dialog cannot be dismissed without a choice. Settings returns through request code
        // 116; Cancel uses the IP lookup when the location button started the flow, and otherwise
        // starts LocationService anyway.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title_gps_settings);
        alertDialog.setMessage(R.string.msg_gps_settings);
        alertDialog.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 116);

                    }
                });
        alertDialog.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (waitingLocation) {
                            requestLocationByIp(true);
                        } else {
                            startService(new Intent(MainActivity.this, LocationService.class));
                        }
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                // 1004 is handled as the location permission result. On grant, GPS off shows the
                // settings dialog and clears KEY_FIRT_SETTINGS, while GPS on starts tracking. On
                // denial the app falls back to the IP lookup. An empty grantResults array counts
                // as denied.
                boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isGranted) {
                    if (!isGpsProviderEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getThisContext());
                    } else {
                        startLocationTracking();
                    }
                } else {
                    waitingLocation = false;
                    requestLocationByIp(true);
                }
                break;


            // 1010 only shows a toast when the permission is denied; there is no further fallback.
            case 1010:
                isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!isGranted) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            default:
                break;
        }

    }

    /**
     * The result is inverted: it returns true when there is no connection, after opening Wi-Fi
     * settings with request code 115, and false when connected.
     */
    public boolean checkNetworkConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = true;
        if (networkInfo == null || !networkInfo.isConnected()) {
            connected = false;
        }
        if (!connected) {
            Intent myIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(myIntent, 115);
        }
        return !connected;
    }

    private void updateLockScreenService() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    /**
     * Starts the service before checking the phone-state permission; if the permission is missing
     * it is requested, and the result arrives as code 1010 in onRequestPermissionsResult.
     */
    private void startLockScreenService() {

        startService(new Intent(this, ServiceLockScreen.class));
        boolean hasPermission = PermissionHelper.getInstance().hasPhoneStatePermission(getThisContext());
        if (!hasPermission) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getThisContext());
        }
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Any exception from WeatherLib.init is printed and swallowed, so the home screen still opens
     * without the library.
     */
    private void initWeatherLib() {
        try {
            WeatherLib.init(this);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception eX) {
                eX.printStackTrace();
            }


        }
    }

    public ViewPager getViewPager() {
        return this.viewPager;
    }

    /**
     * Shows a progress view.
     *
     * @param message Message to show over progress view.
     */
    private void showProgress(String message) {
        // Any dialog already open is dismissed first, so progressDialog always refers to the
        // single dialog on screen and dismissProgress can close it.
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAddressesAndLocation() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getThisContext()));
        ensureAdView(addressList);
        this.currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // Online, an IP lookup runs only when current location is on (requestLocationByIp checks it).
        if (WeatherUtils.isNetworkConnected(this)) {
            Address savedAddress = ApplicationModules.getCurrentAddress(getThisContext());

            if (savedAddress == null || savedAddress.getGeometry() == null) {
                requestLocationByIp(true);
            }
        } else {
            showNetworkDialog();
        }
    }

    private void requestLocationByIp(boolean showProgress) {
        // Skips the lookup when one is already running, when offline, or when current location is
        // off. In any of these cases no progress dialog appears either, and the result later
        // arrives in onNetworkSuccess or onNetworkError.
        if (!locationRequest.isRunning() && WeatherUtils.isNetworkConnected(this) && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            DebugLog.loge("requestLocationIP");
            if (showProgress)
                showProgress(getString(R.string.alert_detecting_data));
            locationRequest.requestLocation(getThisContext());
        }
    }

    /**
     * Settings calls checkNetworkConnected, which opens Wi-Fi settings with code 115 only if still
     * offline. The created dialog is kept in networkDialog so the network receiver and
     * onActivityResult can close it once a connection returns.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                this);
        alertDialog.setTitle(R.string.network_not_found);
        alertDialog.setMessage(R.string.msg_network_setttings);
        alertDialog.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkNetworkConnected();
                        dialog.dismiss();

                    }
                });
        alertDialog.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setCancelable(false);
        networkDialog = alertDialog.create();
        networkDialog.show();
    }

    /**
     * With two or more entries, page 1 is selected at first. The title comes from the first entry.
     * A single entry gets an explicit refresh of page 0, because no page change happens. Any
     * exception, such as get(0) on an empty list, is swallowed.
     */
    private void setupPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setRadius((5 * getResources().getDisplayMetrics().density));
            pageChangeListener = new PageChangeListener(viewPager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            if (addressList.size() >= 2
                    ) {
                this.viewPager.setCurrentItem(1);
            }
            setTitleText(addressList.get(0).getFormatted_address());
            if (addressList.size() == 1) {
                pagerAdapter.updateFragment(0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Picks the first place whose formatted address matches, ignoring case, and selects pager item
     * i + 1 for list index i. Without a match, or before the pager exists, nothing moves.
     */
    private void scrollToAddress(String address) {
        if (viewPager == null) {
            return;
        }
        for (int i = 0; i < addressList.size(); i++) {
            if (addressList.get(i).getFormatted_address() != null && addressList.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                viewPager.setCurrentItem(i + 1);
                return;
            }
        }
    }

    public void reloadAddresses() {
        // Builds a new list and swaps the reference, so the old list held by the previous adapter
        // is not changed; setupPager then gives a new adapter the new list.
        ArrayList<Address> addressesTemp = new ArrayList<Address>(ApplicationModules.getAddressList(getThisContext()));
        ensureAdView(addressesTemp);
        if (addressesTemp != null) {
            addressList = addressesTemp;
            setupPager();
            if (hasWidget) {
                scrollToAddress(widgetLocation);
            }
        }

    }

    /**
     * Sets up views initial
     */
    private void initViews() {
        // The stored addresses are loaded at once, but the pager is built one second later, after
        // the views below are found. The widget scroll runs only after that build.
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        loadAddressesAndLocation();
        this.widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        this.hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupPager();
                if (hasWidget) {
                    scrollToAddress(widgetLocation);
                }

            }
        }, 1000);


        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View navigationDrawerView = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);

        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        backgroundImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockTextView = (TextView) findViewById(R.id.tv_lock_home);
        addLocationButton = findViewById(R.id.iv_add_location);
        // The add button goes straight to the place manager with request code 110, without the
        // network check that the title tap performs.
        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationSettings();
            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        giftImage.setVisibility(View.GONE);

        //Navigation Drawer
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Gives the drawer fragment this activity as its lock listener, so lock toggles in the
        // drawer reach onResult.
        navigationDrawerFragment.setLockListener(this);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        assert navigationDrawerView != null;
        ViewGroup.LayoutParams params = navigationDrawerView.getLayoutParams();
        // The drawer takes 80% of the screen width in pixels; for example, a 1080 px wide screen
        // gives 864 px.
        params.width = screenWidth * 8 / 10;


        if (currentLocationEnabled) {
            locationImage.setVisibility(View.VISIBLE);

        } else {
            locationImage.setVisibility(View.GONE);
        }

        // Set up the drawer.
        navigationDrawerFragment.setUp(R.id.navigation_drawer,
                drawerLayout,
                toolbar);
        // The action bar is set after the drawer setup, and its default title is turned off so
        // only the custom title view in the toolbar shows.
        setSupportActionBar(toolbar);


        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The pager is made non-clickable while the drawer is open and clickable again
                // after it closes.
                viewPager.setClickable(false);

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNavigationClick();

            }
        });


        // Debounced so that quick repeated taps start the place manager once. Taps are ignored
        // while the drawer is open, and opening the manager locks the drawer closed until
        // navigation unlocks it.
        titleLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                        Intent intent = new Intent(MainActivity.this,
                                MyLocationActivity.class);
                        startActivityForResult(intent, 110);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNetworkDialog();
                    }
                }
            }
        });

        assert locationLayout != null;
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this as a user request: the widget scroll is turned off and
                // waitingLocation makes the coming result select page 1. Without permission the
                // request result continues in onRequestPermissionsResult; with GPS off the
                // settings dialog takes over.
                hasWidget = false;
                waitingLocation = true;
                if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getThisContext())) {
                        if (!isGpsProviderEnabled()) {
                            showGpsSettingsDialog();
                        } else {
                            showProgress(getString(R.string.alert_detecting_data));
                            startLocationTracking();

                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getThisContext());
                    }
                } else {
                    showNetworkDialog();
                }

            }
        });
        // Offline, the tap opens Wi-Fi settings through checkNetworkConnected instead of showing
        // the ad.
        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WeatherUtils.isNetworkConnected(getThisContext())) {
                    showInterstitialAd();
                } else {
                    checkNetworkConnected();
                }

            }
        });
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved setting is read again on each tap, because the drawer or the lock
                // screen may have changed it.
                lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getThisContext());
                WeatherGlobals.sessionFlag = false;
                // Turning the lock on needs the overlay permission. Without it the permission
                // screen opens, and the switch finishes in onActivityResult with
                // WeatherUtils.REQUEST_CODE_OVERLAY. Turning it off always asks for confirmation
                // first.
                if (!lockScreenOn) {
                    if (WeatherUtils.isOverlayPermissionGranted(MainActivity.this)) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getThisContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        lockScreenListener.onResult(true, "LOCK_HOME");
                        Toast.makeText(MainActivity.this.getThisContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockScreenService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }

                } else {
                    showLockOffDialog();
                }

            }
        });

        // Sets the starting lock icon from the saved setting once the views exist.
        refreshLockIcon();

    }

    /**
     * The view that opens the place manager; the pages hide it once more than three places are
     * saved.
     */
    public View getAddLocationButton() {
        return addLocationButton;
    }

    public void setWeatherLoaded(boolean weatherLoaded) {
        this.weatherLoaded = weatherLoaded;
    }

    /**
     * Returns the lock label beside the lock icon.
     */
    public TextView getLockTextView() {
        return lockTextView;
    }

    /**
     * Runs the same back handling as the back button before the default up behaviour.
     */
    @Override
    public boolean onSupportNavigateUp() {
        handleBackNavigation();
        return super.onSupportNavigateUp();
    }

    /**
     * Only "Turn off" changes anything: it clears the setting, swaps the icon, tells the listener
     * and stops the service. "Keep" just closes the dialog.
     */
    private void showLockOffDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);


        alertDialog.setMessage(R.string.txt_off_lock_screen);
        alertDialog.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getThisContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockScreenListener.onResult(false, "LOCK_HOME");
                stopLockScreenService();
            }
        });

        alertDialog.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    private void refreshLockIcon() {
        lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getThisContext());
        if (lockScreenOn) {
            lockImage.setImageResource(R.drawable.ic_lock_home);

        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Sets both the location row and the title bar to the given clickability.
     */
    public void setAddressClickable(boolean value) {
        locationLayout.setClickable(value);
        titleLayout.setClickable(value);
    }


    public void setNavigationIconDrawable(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
        startMarquee();

        savedTitle = title;
    }

    /**
     * The title first shows ellipsized, then switches to a marquee after 3 s. Removing pending
     * callbacks first keeps rapid title changes from leaving several switches queued.
     */
    public void startMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);

        if (handler == null)
            handler = new Handler();
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * A repeat limit of -1 makes the marquee scroll without end. The view also has to be
     * single-line and focusable for the marquee to run.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Hides the pager, the location icon and the option bar, leaving only the new background for a
     * full-screen fragment; handleNavigationClick and handleBackNavigation make them visible
     * again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundRes(int id) {
        backgroundImage.setBackgroundResource(id);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
    }

    /**
     * true shows the search background; false restores the place background from backgroundResId,
     * or bg1 when none is set. This changes the view's background, while setBackgroundId changes
     * its image.
     */
    public void setBackgroundState(boolean state) {
        if (!state) {
            if (backgroundResId != 0) {
                backgroundImage.setBackgroundResource(backgroundResId);
            } else {
                backgroundImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            backgroundImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Saves the id for setBackgroundState and shows it as the ImageView's image, drawn above any
     * background resource.
     */
    public void setBackgroundId(int resId) {
        backgroundResId = resId;
        backgroundImage.setImageResource(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // 115 follows the Wi-Fi settings screen. Once online, pages are only refreshed when a
        // current address with coordinates exists or current location is off. Otherwise the
        // location is fetched, by GPS when it is on and permitted or else by IP.
        if (requestCode == 115) {
            Address curAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkConnected(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getThisContext()) && currentLocationEnabled) {
                    if (!isGpsProviderEnabled() && firstSettings) {
                        showGpsSettingsDialog();
                    }
                }
                // Grouped as (address with geometry) or (current location off); && binds tighter
                // than ||.
                if (curAddress != null && curAddress.getGeometry() != null || !currentLocationEnabled) {
                    if (pagerAdapter != null) {
                        pagerAdapter.updateFragment(viewPager.getCurrentItem());
                    }
                } else {

                    if (isGpsProviderEnabled() && RuntimePermissions.checkAccessLocationPermission(getThisContext()))
                        startLocationTracking();
                    else
                        requestLocationByIp(true);
                }

            }else{
                showNetworkDialog();
            }
        }

        // 110 follows the place manager. The list is rebuilt and widgets updated only when that
        // screen reports a change; it may also name a place to scroll to.
        if (resultCode == RESULT_OK && requestCode == 110) {
            refreshLocationButton();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadChangedAddresses();
                setupPager();
                WeatherUtils.updateWidgets(getThisContext());
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                scrollToAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }


        }
        // 116 follows the location settings screen. If GPS is now on, tracking starts with a
        // progress dialog; otherwise the IP lookup is used instead.
        if (requestCode == 116) {
            if (isGpsProviderEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocationTracking();
            } else {
                requestLocationByIp(true);
            }
        }


        // The result is judged only by whether the overlay permission is now granted, because this
        // screen's result code is not used. The icon is then synced with the stored setting.
        if (requestCode == WeatherUtils.REQUEST_CODE_OVERLAY) {
            if (!WeatherUtils.isOverlayPermissionGranted(this)) {
                lockScreenListener.onResult(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getThisContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockScreenListener.onResult(true, "LOCK_HOME");
                Toast.makeText(MainActivity.this.getThisContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            refreshLockIcon();

        }


        // 888 follows RadarActivity, whose ADDRESS_NAME extra selects the matching page after an
        // optional rebuild of the list.
        if (resultCode == RESULT_OK
                && requestCode == 888
                && data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadChangedAddresses();
                setupPager();
                WeatherUtils.updateWidgets(getThisContext());
            }

            scrollToAddress(data.getExtras().getString("ADDRESS_NAME"));


        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refills the shared list in place, so the adapter does not have to be replaced here. When the
     * first entry is the current place without coordinates, an IP lookup is started. The location
     * icon is synced with the setting.
     */
    private void reloadChangedAddresses() {

        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getThisContext()));
        ensureAdView(addressList);

        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress && addressList.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getThisContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }


    /**
     * Hides progress view.
     */
    private void dismissProgress() {
        // Safe to call when nothing is shown; the field is cleared so the next showProgress starts
        // fresh.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads Preference.getAddressList, not ApplicationModules, and rebuilds the pager from it; any
     * exception leaves the pager as it was.
     */
    private void loadAddressesFallback() {
        try {
            dismissProgress();
            addressList.clear();
            if (Preference.getAddressList(this) != null)
                addressList.addAll(Preference.getAddressList(this));
            ensureAdView(addressList);
            setupPager();
        } catch (Exception e) {

        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgress();
    }

    /**
     * Only failed IP lookups are handled, and only while the activity is active. The saved address
     * is read from the same KEY_OBJECT_ADDRESS key that onNetworkSuccess writes. Without saved
     * coordinates the pager falls back to stored places and shows the server message.
     */
    @Override
    public void onNetworkError(RequestType requestType, int statusCode,
                               String statusMessage) {
        super.onNetworkError(requestType, statusCode, statusMessage);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (!isActive) {
                return;
            }
            dismissProgress();
            Address savedAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getThisContext());
            if (savedAddress == null
                    || savedAddress.getGeometry() == null) {
                loadAddressesFallback();
                UtilsLib.showToast(this, statusMessage);

                return;
            }


        }

    }

    @Override
    public void onNetworkSuccess(RequestType requestType, String response,
                                  String tag) {

        super.onNetworkSuccess(requestType, response, tag);
        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // Only a response containing "country_code" is taken as a location; anything else
                // is ignored, and any progress dialog stays open.
                if (isActive && response.contains("country_code")) {


                    locationImage.setVisibility(View.VISIBLE);

                    LocationNetwork loc = parseLocationNetwork(response);


                    Address curAddress = ApplicationModules.getCurrentAddress(getThisContext());
                    if (curAddress == null) {
                        curAddress = new Address();
                    }
                    // If parsing failed and loc is null, the getters throw here. The address then
                    // keeps its old title, or gets the generic current-location label when it has
                    // none, and is saved anyway below.
                    try {
                        curAddress.setFormatted_address(loc.getCity() + "," + loc.getCountry());
                        curAddress.setGeometry(new Geometry(new Location(loc.getLatitude(), loc.getLongitude())));
                        PreferenceHelper.saveObjectSPR(curAddress, "KEY_OBJECT_ADDRESS", getThisContext());
                        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                    } catch (Exception e) {
                        if (curAddress.getFormatted_address() == null || curAddress.getFormatted_address().isEmpty()) {
                            curAddress.setFormatted_address(getString(R.string.txt_current_location));
                        }
                    }


                    PreferenceHelper.saveObjectSPR(curAddress, "KEY_OBJECT_ADDRESS", getThisContext());


                    // Rebuilt from ApplicationModules after the save, so the new current address
                    // shows in the list the pager already holds.
                    addressList.clear();
                    addressList.addAll(ApplicationModules.getAddressList(getThisContext()));
                    ensureAdView(addressList);
                    dismissProgress();
                    if (pagerAdapter == null) setupPager();
                    else {
                        pagerAdapter.notifyDataSetChanged();
                    }

                    // Only a user-started request moves the pager to the current-place page; the
                    // flag is cleared so later updates leave the selection alone.
                    if (viewPager != null && addressList.size() >= 2 && waitingLocation) {
                        waitingLocation = false;
                        viewPager.setCurrentItem(1);
                    }
                    // Page 1 is refreshed when it is visible, whether the jump happened or the
                    // user was already there.
                    if (viewPager.getCurrentItem() == 1) {
                        pagerAdapter.updateFragment(1);
                    }

                    if (hasWidget) {
                        scrollToAddress(widgetLocation);
                    }
                    // Loads local cities for the detected country. A null loc throws here, and the
                    // outer catch ends the method silently.
                    PlaceRepository.loadLocalCities(this, loc.getCountry());


                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Parses in two steps, first to a JsonObject and then to LocationNetwork; on any parse error
     * it prints the trace and returns null.
     */
    private LocationNetwork parseLocationNetwork(String locJson) {

        LocationNetwork loc = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObj = gson.fromJson(locJson, JsonObject.class);
            loc = gson.fromJson(jsonObj, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();

        }
        return loc;

    }


    /**
     * Replaces whatever is in fragment_container. Callers that pass true can use back and the
     * toolbar button to pop back to the pager. Commit errors are swallowed.
     */
    public void showFragment(Fragment fragment, boolean isAddToBackStack) {

        try {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);

            if (isAddToBackStack) {
                transaction.addToBackStack(null);
            }

            transaction.commit();
        } catch (Exception e) {

        }
    }

    public void showFullScreenAdIfNeeded() {
        DebugLog.loge("countToShowFullScreenAd: " + fullScreenAdCount);
        if (WeatherGlobals.secondInterstitialAd != null && WeatherGlobals.secondInterstitialAd.isLoaded()) {
            // Shows a loaded ad on calls 0, 3, 6 and so on; calls 1, 2, 4 and 5 show nothing. When
            // no ad is ready, a load starts instead, and the call still counts.
            if (fullScreenAdCount == 0 || (fullScreenAdCount % 3) == 0) {
                WeatherGlobals.secondInterstitialAd.show();
            }

        } else {
            loadFullScreenAd();
        }
        fullScreenAdCount++;
    }

    @Override
    public synchronized void finishSafely() {
        handleBackNavigation();

    }

    /**
     * Works in three tiers: pop a stacked fragment, else close the drawer, else run the exit flow.
     * Popping also restores the pager and may show a full-screen ad.
     */
    public void handleBackNavigation() {

        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                WeatherUtils.setWidgetRefreshEnabled(this, false);
                showFullScreenAdIfNeeded();

                // popBackStack runs asynchronously, so this count still includes the entry being
                // popped. A count of 1 means the pager is about to be uncovered, and the home
                // toolbar, drawer and title are restored.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {

                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setBackgroundState(false);
                    setTitleText(savedTitle);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLocationButton();
                    optionLayout.setVisibility(View.VISIBLE);
                    setClickableLayouts(false);

                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {

                final String appName = getString(R.string.app_name);

                // When ExitPrompt handles the exit itself, postExit waits for it to close.
                // Otherwise the exit dialog is shown, unless the user has ticked "never show
                // again", in which case the activity just finishes.
                if (!ExitPrompt.show(MainActivity.this, 1, WeatherGlobals.supportEmail, appName)) {

                    // Same preference file and key as the checkbox in showExitDialog.
                    SharedPreferences pref = getSharedPreferences("com.weather.weatherforecast.EXIT_APP_PREF", Context.MODE_PRIVATE);
                    if (!pref.getBoolean("EXIT_APP_SEL", false)) {

                        showExitDialog();
                    } else {
                        finish();
                    }
                } else {
                    postExit();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Handler mainHandler = new Handler();

    /**
     * Starts polling every 100 ms through exitRunnable.
     */
    private void postExit() {
        mainHandler.postDelayed(exitRunnable, 100);
    }

    // Polls until the exit prompt has closed, then finishes the activity
    private Runnable exitRunnable = new Runnable() {
        public void run() {
            if (ExitPrompt.isClosed()) {
                // Resets the prompt's closed flag for the next time, then clears both references
                // so no further poll is queued before finishing.
                ExitPrompt.setClosed(false);
                mainHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                mainHandler = null;
                MainActivity.this.finish();
            } else {
                mainHandler.postDelayed(this, 100);
            }
        }
    };


    /**
     * Also re-enables the title bar, which the place manager flow may have locked.
     */
    private void refreshLocationButton() {
        titleLayout.setEnabled(true);
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setTitle(R.string.msg_exit_app);

        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_exit_app, null);
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.ll_ads_container_exit);
        // Moves the footer banner into the dialog. The checkbox below writes the same EXIT_APP_SEL
        // flag that handleBackNavigation reads.
        AdLoader.showBannerAd(layout, WeatherGlobals.footerAdView);
        ((CheckBox) dialogView.findViewById(R.id.cb_never_show_again)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences pref = getSharedPreferences("com.weather.weatherforecast.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putBoolean("EXIT_APP_SEL", isChecked);
                edit.apply();
            }
        });
        alert.setView(dialogView);
        alert.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishing is delayed 150 ms after the dismiss.
                exitDialog.dismiss();
                finishDelayed();
            }
        });
        alert.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog = alert.create();
        exitDialog.show();
    }

    /**
     * A tap with no ready ad starts a new load, and loadGiftAd hides the gift icon until it
     * arrives.
     */
    public void showInterstitialAd() {
        if (WeatherGlobals.interstitialAd != null && WeatherGlobals.interstitialAd.isLoaded()) {
            WeatherGlobals.interstitialAd.show();
        } else {
            loadGiftAd();
        }
    }


    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                MainActivity.this.finish();
            }
        }, 150);
    }


    /**
     * Same pop logic as handleBackNavigation, with differences: no full-screen ad, the saved
     * background id is reapplied, a back arrow is shown while fragments remain, and with nothing
     * stacked the drawer toggles instead of the app exiting.
     */
    public void handleNavigationClick() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                // backgroundResId may still be 0, which removes the background; setBackgroundState
                // below then puts bg1 back when this pop reaches the pager.
                backgroundImage.setBackgroundResource(backgroundResId);
                WeatherUtils.setWidgetRefreshEnabled(this, false);

                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setBackgroundState(false);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLocationButton();
                    setTitleText(savedTitle);
                    setClickableLayouts(false);

                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNavigationItemSelected(int position) {
        switch (position) {
            // Item 0 opens the place manager when online and locks the drawer; item 1 selects
            // pager item 1. Other positions are ignored.
            case 0:
                if (WeatherUtils.isNetworkConnected(this)) {
                    Intent intent = new Intent(
                            MainActivity.this,
                            MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {

                    showNetworkDialog();
                }
                break;
            case 1:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Unlike the drawer entry, this opens the place manager without checking the network.
     */
    public void openLocationSettings() {
        Intent intent = new Intent(MainActivity.this,
                MyLocationActivity.class);
        startActivityForResult(intent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The flag works in reverse: true makes the location row and title unclickable, false makes
     * them clickable again, which is how navigation restores them.
     */
    public void setClickableLayouts(boolean enabled) {
        if (enabled) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * Volatile because the receivers and network callbacks set or read them outside the normal
     * lifecycle calls. shouldRestart is read in onRestoreInstanceState; isActive is cleared in
     * onDestroy.
     */
    public volatile boolean shouldRestart = false;
    public volatile boolean isActive = true;

    /**
     * Only marks the change; the restart happens later, when the system restores instance state.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldRestart = true;
        }
    };

    /**
     * Rebuilds the pager from stored addresses. Unlike onNetworkSuccess, waitingLocation stays
     * set here, so later updates can jump to item 1 again.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            List<Address> addresses = ApplicationModules.getAddressList(context);
            MainActivity.this.addressList.clear();
            MainActivity.this.addressList.addAll(addresses);
            ensureAdView(addressList);
            if (MainActivity.this.pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.notifyDataSetChanged();

            }

            // Unlike onNetworkSuccess, the jump to item 1 does not clear waitingLocation.
            if (viewPager != null && addressList.size() >= 2 && waitingLocation) {
                viewPager.setCurrentItem(1);
            }
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.updateFragment(1);
            }

        }
    };

    /**
     * Runs for each connectivity broadcast. When connected it closes the network dialog, reloads
     * ads, and either starts an IP lookup when no current address is stored and location is
     * allowed, or rebuilds the pager. When offline it hides progress and shows a toast. Exceptions
     * are swallowed.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = false;
            try {
                isConnected = WeatherUtils.isNetworkConnected(MainActivity.this);
            } catch (Exception ex) {

            }
            try {
                if (isConnected) {
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    loadAds();
                    boolean currentLocationAllowed = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address curAddress = ApplicationModules.getCurrentAddress(getThisContext());
                    if (curAddress == null && currentLocationAllowed) {
                        requestLocationByIp(true);
                    } else {
                        reloadAddresses();
                    }
                } else {
                    dismissProgress();
                    Toast.makeText(getThisContext(), getThisContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {

            }

        }
    };

    /**
     * Syncs the lock icon with the stored setting when the unlock broadcast arrives, and reruns
     * the drawer fragment's onResume so its lock control shows the same state.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {

                lockImage.setImageResource(R.drawable.ic_lock_home);

            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);

            }
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.onResume();
            }

        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute while registered, and each tick is passed on to the
     * shared formatter.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherGlobals.FormatHelper.onTimeTick();
        }
    };

    /**
     * Mutates the passed list so that it ends with exactly one advertisement entry: an existing
     * one is moved to the end, otherwise a new one is appended. For example, [A, Ad, B] becomes
     * [A, B, Ad] and [A, B] becomes [A, B, Ad].
     */
    private void ensureAdView(ArrayList<Address> addressList) {
        try {

            if (addressList == null) {
                addressList = new ArrayList<Address>();
            }

            Address adView = null;
            // Only the first advertisement entry is moved; the loop stops after the removal, so
            // the indexes stay valid.
            for (int i = 0, count = addressList.size(); i < count; i++) {
                if (addressList.get(i).isAdView()) {
                    adView = addressList.get(i);
                    addressList.remove(i);
                    break;
                }
            }
            if (adView != null)
                addressList.add(adView);
            else
                addressList.add(new Address(getString(R.string.txt_advertisement), true));
        } catch (Exception e) {
            DebugLog.loge(e);

        }
    }

    /**
     * The lock icon follows success; the message is not read.
     */
    @Override
    public void onResult(boolean success, String message) {
        if (success) {

            lockImage.setImageResource(R.drawable.ic_lock_home);

        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Seeds the famous-city table from the Famous_Cities asset only when it is empty, so later
     * launches do not insert the cities again.
     */
    public void loadFamousCities() {
        List<FamousCity> cities = ApplicationModules.getInstance().getFamousCities(this);
        if (cities == null || cities.isEmpty()) {
            PlaceRepository.insertFamousCities(this, WeatherUtils.readAssetText(this, "Famous_Cities"));
        }
    }

    public void openRadarForAddress() {
        if (pagerAdapter != null) {
            try {
                // Maps the visible pager item back to a list index. Because ensureAdView keeps the
                // advertisement last, landing on it with at least two entries means the place just
                // before it is used.
                int index = pagerAdapter.toAddressIndex(viewPager.getCurrentItem());
                Address address = addressList.get(index);
                if (address.isAdView() && addressList.size() >= 2) {
                    address = addressList.get(index - 1);
                }
                // A place without coordinates gets a geometry at 0, 0, so the radar still opens
                // with a key instead of failing.
                if (address == null
                        || address.getGeometry() == null
                        || address.getGeometry().getLocation() == null) {
                    address = address != null ? address : new Address();
                    Location location = new Location(0d, 0d);
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);

                }
                String addrId = WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                Intent intent = new Intent(this.getThisContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_ID", addrId);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Opened with request code 888, so a place chosen on the radar screen comes back
                // through onActivityResult.
                startActivityForResult(intent, 888);

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }
}
