/*
 * Shows a weather lock screen as system windows drawn over other apps, from a started service.
 * onCreate inflates the layout, checks the overlay permission and adds the windows. It then binds
 * views, shows the weather saved in preferences and calls refreshWeather. refreshWeather either
 * reuses database data younger than 15 minutes or sends a network request, whose answer arrives in
 * the NetworkListener callbacks. updateWeatherView builds a new pager adapter for each forecast,
 * and the adapter and swipe gestures report back through onViewToggle, onLoadStarted and
 * onLoadFinished, which end the screen with stopSelf plus onDestroy.
 */
package com.weather.with.background.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.adapters.LockScreenAdapter;
import com.weather.with.background.widget.utils.AppLinks;
import com.weather.with.background.widget.utils.NotificationPermission;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.weather.WeatherEntity;
import com.weather.with.background.widget.network.BaseApplication;
import com.weather.with.background.widget.network.NetworkListener;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.network.WeatherNetwork;
import com.weather.with.background.widget.weather.callbacks.OnLoadStateListener;
import com.weather.with.background.widget.weather.callbacks.OnViewToggleListener;
import com.weather.with.background.widget.weather.indicator.CirclePageIndicatorLockScreen;
import com.weather.with.background.widget.weather.kenburnsview.KenBurnsView;

import java.util.List;

/**
 * The service itself implements every callback interface, so the adapter, the network layer and
 * the pager all report to this instance and share its view fields, address and weatherEntity.
 */
public class LockScreen extends Service implements Response.ErrorListener, LockScreenAdapter.Callback, NetworkListener, OnViewToggleListener, OnLoadStateListener {
    private View overlayView;
    private View lockView;
    private SwipeLayout swipeLayout;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private KenBurnsView backgroundView;
    private CirclePageIndicatorLockScreen pageIndicator;

    private LockScreenAdapter pagerAdapter;
    private WindowManager windowManager;
    private Context context;
    /**
     * Starts as an empty Address so refreshWeather has a non-null value before a saved address is
     * found; a later refresh with an empty address list keeps whatever address was loaded last.
     */
    private Address address = new Address();
    private WeatherEntity weatherEntity;

    private NotificationPermission helper;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Returns true only when the windows were added. On Android 6.0 and later without the
     * draw-over permission, it opens the system settings page for this package as a new task and
     * returns false, which makes onCreate stop the service. Older versions have no such check, so
     * the windows are added at once.
     */
    public boolean checkOverlayPermission() {
        boolean overlayAdded = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                overlayAdded = true;
                addOverlayViews();
            }
        } else {
            overlayAdded = true;
            addOverlayViews();
        }

        return overlayAdded;
    }

    /**
     * Adds two windows, a zero-sized overlayView and the full-screen lockView. windowManager and
     * lockView must already be set, so onCreate assigns both before calling this. onDestroy
     * removes both.
     */
    public void addOverlayViews() {
        //Add the view to the window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0,// Width of pixel
                0, // Height of pixel
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Fetched again here, while the lock window below uses the windowManager field; both come
        // from this service's own context.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        //add the view to the window manager
        wm.addView(overlayView, params);

        // FILL_PARENT in both directions makes the lock window cover the screen, and
        // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, localLayoutParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = LockScreen.this;
        helper = new NotificationPermission(context);

        overlayView = new View(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because this view becomes the root of its own window in
        // addOverlayViews, so no parent layout params apply.
        lockView = layoutInflater.inflate(R.layout.activity_lock_screen, null);
        // Views are bound only after the windows were added; on the denied path nothing touches
        // refreshLayout or viewPager before stopSelf.
        if (checkOverlayPermission()) {
            bindViews();
            // The last forecast stored under this key is shown at once, so the screen is not blank
            // while refreshWeather works; a null result leads to an empty adapter in
            // updateWeatherView.
            weatherEntity = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            updateWeatherView(weatherEntity);
            refreshWeather();
            // for hide navigation status bar - 100 % lock screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            stopSelf();
        }
    }

    private void bindViews() {
        // lock screen views
        swipeLayout = (SwipeLayout) lockView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) lockView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) lockView.findViewById(R.id.viewpager_lock_screen);
        backgroundView = (KenBurnsView) lockView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) lockView.findViewById(R.id.indicator_lock);
        // Converts 5 dp to pixels for the indicator dots, for example 5 * 2.0 = 10 px on a
        // density-2.0 screen.
        float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);
        // With the layout disabled the user cannot pull to refresh; refreshWeather still drives
        // the spinner directly through setRefreshing.
        refreshLayout.setEnabled(false);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });
        // Returning true consumes every touch on the indicator, so tapping the dots does not
        // change pages.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The pager starts on page 0, so the left-edge drag matches the first page until
        // onPageChanged switches it.
        setLeftSwipeMode();
    }

    /**
     * Only the left edge can be dragged, pulling out the img_background view; opening it fully
     * ends the lock screen through onOpen in updateWeatherView.
     */
    private void setLeftSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of setLeftSwipeMode for the right edge, used while page 1 is shown.
     */
    private void setRightSwipeMode() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Change swipe mode
     */
    private void onPageChanged() {
        // Pages past index 1 leave the current swipe mode unchanged.
        if (viewPager.getCurrentItem() == 0)
            setLeftSwipeMode();
        else if (viewPager.getCurrentItem() == 1) {
            setRightSwipeMode();
        }
    }

    private void refreshWeather() {
        // The spinner is turned on first, and each exit below, including the later network answer,
        // turns it off again.
        refreshLayout.setRefreshing(true);
        // The first saved address is the one the lock screen shows.
        List<Address> arrAddress = ApplicationModules.getAddressList(context);
        if (arrAddress != null && !arrAddress.isEmpty()) {
            address = arrAddress.get(0);
        }

        // Without coordinates there is nothing to request, so the screen keeps whatever it already
        // shows.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            refreshLayout.setRefreshing(false);
            return;
        }

        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        if (WeatherUtils.isNetworkConnected(LockScreen.this)) {
            // Cached data is looked up by the exact lat and lng of the address.
            weatherEntity = ApplicationModules.getInstance().getWeatherData(LockScreen.this, lat, lng);
            // data younger than 15 minutes is used as it is
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L) {
                // For example, data updated 10 minutes ago is 600000 ms old, below 900000, so the
                // database copy is shown; at 20 minutes, 1200000 ms, a request is sent instead.
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                refreshLayout.setRefreshing(false);
                // The address text comes from the current address and is set before display, so
                // the pager shows this address's name.
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                updateWeatherView(weatherEntity);
            } else {
                // The answer arrives in onNetworkSuccess, onNetworkError or onErrorResponse, and
                // each of them clears the spinner.
                new WeatherNetwork(RequestType.LOCK_WEATHER, LockScreen.this).requestLockScreenWeather(lat, lng, 0L);
            }
        } else {
            // Offline, the database is not read at all; the screen keeps the preference copy shown
            // in onCreate.
            refreshLayout.setRefreshing(false);
            Toast.makeText(LockScreen.this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewToggle(View view, boolean isChecked) {
        // Buttons on the adapter pages report here by view id. Every branch except tvDoneLock
        // closes the lock screen by calling stopSelf and then onDestroy directly, so the windows
        // disappear at once; tvDoneLock closes it only while KEY_LOCK_SCREEN is false and
        // otherwise does nothing.
        switch (view.getId()) {
            case R.id.tvDoneLock:
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    // The unlock broadcast is sent only from this branch, after the windows are
                    // gone.
                    sendBroadcast(new Intent("com.weather.with.background.widget.weather.unlock"));
                }
                break;
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;
            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                // The windows are removed first; the share and rate screens would otherwise open
                // beneath the full-screen lock window.
                AppLinks.shareApp(context);
                break;
            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.rateApp(context);
                break;
            case R.id.iv_camera_lock:
                // If the app's process is not running, it is started from its launcher intent. If
                // it runs but no activity is visible, any existing MainActivity is finished and a
                // new one starts in a cleared task. If an activity is visible, nothing is started,
                // and the lock screen closes in all three cases.
                if (!WeatherUtils.isAppRunning(context, "com.weather.with.background.widget")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.weather.with.background.widget");
                    if (launchIntent != null){
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else if (!BaseApplication.isActivityVisible()) {// need check  is activity runs
                    if (MainActivity.getInstance() != null) MainActivity.getInstance().finish();
                    Intent mainIntent = new Intent(LockScreen.this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainIntent);
                }

                stopSelf();
                onDestroy();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Each removal can throw, for example when the permission was denied and the windows were
        // never added, or when onDestroy runs again after an explicit call; the catch lets the
        // rest of the teardown continue.
        try {
            if (lockView != null && windowManager != null)
                windowManager.removeView(lockView);
            if (overlayView != null && windowManager != null)
                windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // pagerAdapter is null if no weather view was ever built; this separate try keeps that
            // case from skipping super.onDestroy.
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        super.onDestroy();
    }

    @Override
    public void onNetworkSuccess(RequestType requestType, String response, String appendParam) {
        // Answers to other request types are ignored.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            // A parse failure gives null, so the view and database keep their previous contents
            // and only the spinner stops.
            weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                // Stamping the fetch time here lets refreshWeather treat this copy as fresh for
                // the next 15 minutes.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // Geometry and location are not checked here because refreshWeather sends the
                    // request only after checking both.
                    ApplicationModules.getInstance().saveWeatherData(LockScreen.this, address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), weatherEntity);
                }
                updateWeatherView(weatherEntity);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Pages keep the data their adapter was built with, so each forecast gets a new adapter. With
     * no forecast an empty adapter is created only once.
     */
    private void updateWeatherView(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            backgroundView.setImageResource(WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));
            String strAddress = weatherEntity.getAddressFormatted();
            // The old adapter's time receiver is unregistered before the adapter is replaced, so
            // it stops receiving once its pages are gone.
            if (pagerAdapter != null) {
                pagerAdapter.unregisterTimeReceiver();
            }
            pagerAdapter = new LockScreenAdapter(this, weatherEntity, strAddress, this, this, this, helper, viewPager);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
        } else {
            // A null forecast keeps an existing adapter, so a failed load does not wipe a forecast
            // already shown.
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(this, null, null, this, this, this, helper, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        pagerAdapter.notifyDataSetChanged();
        // Each call adds one more page listener and one more swipe listener, so after several
        // updates every event runs each added copy.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout view) {
            }

            @Override
            public void onOpen(SwipeLayout view) {
                // A fully opened swipe unlocks by closing the service.
                onLoadFinished();
            }

            @Override
            public void onStartClose(SwipeLayout view) {
            }

            @Override
            public void onClose(SwipeLayout view) {
                viewPager.setAlpha(1.0f);
            }

            @Override
            public void onUpdate(SwipeLayout view, int leftOffset, int topOffset) {
                // Fades the pager while dragging: an offset of 0 gives alpha 1.0, 150 px gives 0.5
                // and 300 px gives 0.
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300f);
            }

            @Override
            public void onHandRelease(SwipeLayout view, float x, float y) {
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley and network errors only stop the spinner; the screen keeps the data it had.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onNetworkError(RequestType requestType, int error, String appendParam) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoadStarted() {
        // Asks the pager's parents not to take over the touch stream while the adapter reports a
        // load in progress.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onLoadFinished() {
        // Called by the adapter and by a full swipe; it closes the lock screen the same way the
        // buttons do.
        stopSelf();
        onDestroy();
    }
}
