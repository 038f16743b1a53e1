/*
 * Shows a weather radar map in a WebView for one saved address, with controls to step between
 * addresses, pick a map layer from a drop menu, reload, open location management, and go back to
 * the forecast screen with a result. The activity is the view for RadarPresenter. onCreate reads
 * the address key from the intent, builds and attaches the presenter, binds the views, and then
 * asks the presenter to restore the address. The presenter answers through showRadarUrl,
 * onAddressChanged, onSettingsLoaded and setNavigationButtonsVisible. In Windy mode the map size
 * is written into static WindyRadar fields, and the banner ad's load result changes that size and
 * rebuilds the map. A 90-second timer stops page loads that do not finish.
 */
package com.weather.with.background.widget.activities.radar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.with.background.widget.Flags;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.activities.MyLocationActivity;
import com.weather.with.background.widget.base.BaseActivity;
import com.weather.with.background.widget.activities.radar.view.DropMenuView;
import com.weather.with.background.widget.activities.radar.view.TemperatureView;
import com.weather.with.background.widget.utils.AdLoader;
import com.weather.with.background.widget.utils.AppConstants;
import com.weather.with.background.widget.utils.ScreenUtils;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.fragments.NavigationDrawerFragment2;
import com.weather.with.background.widget.models.AppSettings;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.radar.RadarType;
import com.weather.with.background.widget.radar.RadarSelector;
import com.weather.with.background.widget.radar.WindyRadar;
import com.weather.with.background.widget.weather.WeatherGlobals;

public class RadarActivity extends BaseActivity implements View.OnClickListener, RadarView {

    private Context context;

    private ImageView previousRadarButton;
    private ImageView nextRadarButton;
    private ImageView dropMenuButton;
    private ImageView closeRadarButton;
    private ImageView reloadButton;
    private WebView webView;
    private ImageView forecastButton;
    private ImageView switchWeatherButton;
    private TextView progressText;
    private RelativeLayout progressLayout;
    private TextView typeText;
    private TextView addressText;
    private FrameLayout dropMenuFrame;
    /**
     * True while the drop menu is shown. toggleDropMenu flips it, and the reload and
     * layer-selection paths set it back to false themselves because hideDropMenu does not.
     */
    private boolean dropMenuOpen = false;
    private FrameLayout temperatureFrame;
    private LinearLayout adsLayout;
    private FrameLayout navigationMenuFrame;
    private boolean pendingRefresh = false;
    /**
     * Set only when MyLocationActivity reports a changed address list, so once true it stays true
     * for this activity. finishWithResult then adds a flag extra for the caller.
     */
    private boolean addressListChanged = false;
    /**
     * Name of the address on screen. It is returned to the caller as ADDRESS_NAME and used to find
     * the same address again after the list changes.
     */
    private String formattedAddress = "";
    /**
     * Location key passed in by the caller. If it is empty, the presenter starts on the first
     * saved address.
     */
    private String addressId = "";
    private RelativeLayout pageChangeLayout;
    private ViewGroup menuButton;
    private DrawerLayout drawerLayout;
    private NavigationDrawerFragment2 navigationMenuFragment;
    private ViewGroup dropMenuContainer;
    private RadarPresenter presenter;
    /**
     * Ad space in dp that the map height last allowed for (0 or 50). updateAdProgress compares
     * against it to decide whether the map must be rebuilt.
     */
    private int adProgress = 0;
    private DropMenuView dropMenuView;
    private TemperatureView temperatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_map);
        context = this;
        // Must run before the presenter is built, because the presenter takes addressId in its
        // constructor.
        readIntentExtras();
        presenter = new RadarPresenter(context, addressId);
        presenter.attachView(this);
        // bindViews comes after the presenter exists because it can call updateAdProgress, which
        // may call the presenter. It also comes before restoreSelectedAddress, whose callbacks
        // write into the bound views.
        bindViews();
        initDialog();
        presenter.restoreSelectedAddress();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("ADDRESS_ID")) {
                addressId = getIntent().getStringExtra("ADDRESS_ID");
            }
        }
    }

    private void bindViews() {
        navigationMenuFrame = findViewById(R.id.fr_navigation_menu_radar);
        adsLayout = findViewById(R.id.ll_ads_radar);
        progressLayout = findViewById(R.id.rl_progress);
        progressText = findViewById(R.id.tv_progress);
        switchWeatherButton = findViewById(R.id.iv_switch_weather);
        forecastButton = findViewById(R.id.fab_weather_forecast);
        reloadButton = findViewById(R.id.btn_radar_reload);
        closeRadarButton = findViewById(R.id.iv_close_radar);
        dropMenuButton = findViewById(R.id.iv_drop_menu);
        nextRadarButton = findViewById(R.id.iv_next_radar);
        previousRadarButton = findViewById(R.id.iv_previous_radar);
        webView = findViewById(R.id.web_view_radar);
        addressText = findViewById(R.id.tv_address_radar);
        typeText = findViewById(R.id.tv_type_radar);
        dropMenuContainer = findViewById(R.id.btn_drop_menu_radar);
        menuButton = findViewById(R.id.btn_menu_radar);
        drawerLayout = findViewById(R.id.drawer_layout_radar);
        pageChangeLayout = findViewById(R.id.fr_change_page);

        // The forecast button starts hidden and is shown only by showForecastOnlyLayout in Windy
        // mode.
        forecastButton.setVisibility(View.GONE);

        menuButton.setOnClickListener(this);
        dropMenuContainer.setOnClickListener(this);
        nextRadarButton.setOnClickListener(this);
        previousRadarButton.setOnClickListener(this);
        switchWeatherButton.setOnClickListener(this);
        forecastButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        addressText.setOnClickListener(this);

        dropMenuFrame = findViewById(R.id.fr_drop_menu_radar);
        temperatureFrame = findViewById(R.id.fr_temperature_radar);

        // In Windy mode the map is first sized with no ad space. Since adProgress is still 0, that
        // call sets WindyRadar's size without rebuilding the map. Otherwise the temperature panel
        // is shown.
        if (RadarSelector.useWindyMap) {
            updateAdProgress(0);
            showForecastOnlyLayout();
        } else {
            temperatureFrame.setVisibility(View.VISIBLE);
        }
        typeText.setText(WindyRadar.getLabel(context, PreferenceHelper.getRadarType(context)));
        navigationMenuFragment = NavigationDrawerFragment2.newInstance();
        // The drawer fragment lives in the navigation frame, and its picks come back through
        // onItemSelected.
        WeatherUtils.addFragment(getSupportFragmentManager(), "TAG_NAVIGATION_MENU", navigationMenuFragment, R.id.fr_navigation_menu_radar);
        navigationMenuFragment.setNavigationListener(this);
    }

    /**
     * Creates the banner only when the network is connected and stores it in the shared
     * WeatherGlobals.sidebarAdView. Its listener then resizes the map to reserve 50 dp for a
     * loaded ad, or 0 dp after a failure.
     */
    public void initDialog() {
        if (Flags.alwaysTrue) {
            if (UtilsLib.isNetworkConnect(context)) {
                WeatherGlobals.sidebarAdView = AdLoader.createStandardBanner(asContext(), new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // updateAdProgress compares dp against the old adProgress, so it must run
                        // before the assignment below. Otherwise the change would never trigger a
                        // map rebuild.
                        updateAdProgress(0);
                        adProgress = 0;
                        if (WeatherGlobals.sidebarAdView != null) {
                            WeatherGlobals.sidebarAdView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        updateAdProgress(50);
                        adProgress = 50;
                        if (WeatherGlobals.sidebarAdView != null) {
                            WeatherGlobals.sidebarAdView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                AdLoader.showBannerAd(adsLayout, WeatherGlobals.sidebarAdView);
            }
        }
    }

    // Sets the map size in dp: full width, height minus the toolbar, the ad space and the status bar.
    private void updateAdProgress(int dp) {
        // Worked example with dp 50: the height loses 56 + 50 = 106 dp and the status bar. On a
        // 1920 px screen where 106 dp is 318 px and the status bar is 72 px, 1530 px remain, and
        // that is stored after conversion back to dp.
        int width = ScreenUtils.getScreenWidth(context);
        int height = ScreenUtils.getScreenHeight(context)
                - UtilsLib.convertDPtoPixel(context, 56 + dp)
                - ScreenUtils.getStatusBarHeight(context);
        WindyRadar.width = (int) UtilsLib.convertPixelsToDp(context, width);
        WindyRadar.height = (int) UtilsLib.convertPixelsToDp(context, height);

        // The map is rebuilt only when the reserved ad space actually changes. The first call from
        // bindViews passes 0 while adProgress is 0, so it only sets the size.
        if (adProgress != dp) {
            presenter.refreshRadarUrl();
        }
    }

    /**
     * Windy layout: the temperature panel and the switch button are hidden, the forecast button
     * takes their place, and the page-change controls are centred vertically.
     */
    private void showForecastOnlyLayout() {
        temperatureFrame.setVisibility(View.GONE);
        switchWeatherButton.setVisibility(View.GONE);
        forecastButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageChangeLayout.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        pageChangeLayout.setLayoutParams(params);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Only the temperature layer is rebuilt. The presenter's loadSettings reads the new unit
        // during refreshRadarUrl.
        if (PreferenceHelper.getRadarType(context).equals(WindyRadar.WindyLayer.TEMPERATURE.toString())) {
            presenter.refreshRadarUrl();
        }
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        // The wind-speed unit triggers a rebuild only for the wind, pressure, clouds and waves
        // layers.
        if (PreferenceHelper.getRadarType(context).equals(WindyRadar.WindyLayer.WIND.toString())
                || PreferenceHelper.getRadarType(context).equals(WindyRadar.WindyLayer.PRESSURE.toString())
                || PreferenceHelper.getRadarType(context).equals(WindyRadar.WindyLayer.CLOUDS.toString())
                || PreferenceHelper.getRadarType(context).equals(WindyRadar.WindyLayer.WAVES.toString())) {
            presenter.refreshRadarUrl();
        }
    }

    @Override
    public void onAddressChanged(Address address) {
        formattedAddress = address.getFormatted_address();
        addressText.setText(formattedAddress);
        typeText.setText(WindyRadar.getLabel(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void showRadarUrl(String mapUrl) {
        // The WebView settings and clients are set again on every call, so each new map replaces
        // the previous clients.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // In Windy mode the string is HTML and is loaded with an empty base URL. Otherwise it is a
        // URL, loaded with zoom enabled.
        if (RadarSelector.useWindyMap) {
            webView.loadDataWithBaseURL("", mapUrl, "text/html", "UTF-8", null);
            webView.getSettings().setAppCacheEnabled(true);
        } else {
            webView.loadUrl(mapUrl);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setAllowContentAccess(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // Shows the load percentage, such as "42%", in the progress overlay.
                    progressText.setText(progress + "%");
                } catch (Exception e) {
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DebugLog.loge("url: " + url);
                // The map stays hidden behind the progress overlay until onPageFinished, and the
                // timeout is restarted for each page start.
                webView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    progressLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // Both this callback and startLoadTimeout create the handler if it is missing,
                    // so neither depends on which runs first.
                    if (loadingHandler == null) {
                        loadingHandler = new Handler();
                    }
                    loadingHandler.removeCallbacks(loadTimeoutTask);
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

    }

    /**
     * Created on first use from UI callbacks, so the timeout runs on the thread that created it.
     */
    private Handler loadingHandler;
    // Stops a page load that takes too long and hides the progress view.
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (webView != null) {
                webView.stopLoading();
                progressLayout.setVisibility(View.GONE);
            }
        }
    };

    private void startLoadTimeout() {
        if (loadingHandler == null) {
            loadingHandler = new Handler();
        }
        // Removing before posting keeps at most one pending timeout, so each page start restarts
        // the full 90 000 ms window.
        loadingHandler.removeCallbacks(loadTimeoutTask);
        loadingHandler.postDelayed(loadTimeoutTask, 90000L);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // refreshRadarUrl reads the layer from PreferenceHelper, not from type; only the label
        // here comes from the argument.
        dropMenuOpen = false;
        typeText.setText(type.title);
        presenter.refreshRadarUrl();
        hideDropMenu();
    }

    @Override
    public void onSettingsLoaded(AppSettings appSettings) {
        // Runs on every presenter settings load, so the temperature view is replaced each time
        // instead of being stacked.
        if (temperatureFrame != null) {
            temperatureFrame.removeAllViews();
            temperatureView = new TemperatureView(asContext(), this, appSettings);
            temperatureFrame.addView(temperatureView);
        }
    }

    @Override
    public void setNavigationButtonsVisible(boolean visible) {
        // The presenter asks for these buttons only when more than one address is saved.
        if (visible) {
            nextRadarButton.setVisibility(View.VISIBLE);
            previousRadarButton.setVisibility(View.VISIBLE);
        } else {
            nextRadarButton.setVisibility(View.GONE);
            previousRadarButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_menu_radar:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.tv_address_radar:
                Intent i = new Intent(context, MyLocationActivity.class);
                // Request code 110 is handled in onActivityResult.
                startActivityForResult(i, 110);
                break;
            case R.id.fab_weather_forecast:
                // The forecast and switch buttons both return to the caller the same way, and only
                // when a network is available.
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                } else {
                    finishWithResult();
                }
                break;
            case R.id.iv_switch_weather:
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                } else {
                    finishWithResult();
                }
                break;
            case R.id.btn_radar_reload:
                // Closes the menu without going through toggleDropMenu, so the flag is reset here.
                dropMenuOpen = false;
                presenter.refreshRadarUrl();
                hideDropMenu();
                break;
            case R.id.iv_previous_radar:
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                } else {
                    // The presenter wraps around, so previous from the first address goes to the
                    // last one.
                    presenter.previousAddress();
                }
                break;
            case R.id.iv_next_radar:
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                } else {
                    presenter.nextAddress();
                }
                break;
            case R.id.btn_drop_menu_radar:
                toggleDropMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the address on screen to the caller. The list-changed flag extra is added only after
     * MyLocationActivity reported a change.
     */
    public void finishWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ADDRESS_NAME", formattedAddress);
        if (addressListChanged) {
            returnIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onItemSelected(AppConstants.Screen screen) {
        // The drawer is closed first, whichever screen was chosen, and a null screen does nothing
        // more.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        if (screen != null) {
            if (screen == AppConstants.Screen.HOME) {
                // HOME returns the first saved address name, not the address currently shown.
                formattedAddress = presenter.getFirstAddressName();
                finishWithResult();
            } else if (screen == AppConstants.Screen.MANAGER_LOCATION) {
                Intent i = new Intent(context, MyLocationActivity.class);
                startActivityForResult(i, 110);
            } else if (screen == AppConstants.Screen.WEATHER_FORECAST) {
                finishWithResult();
            }
        }
    }

    private void toggleDropMenu() {
        // Opening the menu needs a network connection, but closing does not, so a user who loses
        // the connection can still close it.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        } else {
            dropMenuOpen = !dropMenuOpen;
            if (dropMenuOpen) {
                showDropMenu();
            } else {
                hideDropMenu();
            }
        }
    }

    /**
     * A new DropMenuView is added each time the menu opens. hideDropMenu removes all child views,
     * so views do not pile up.
     */
    private void showDropMenu() {
        dropMenuFrame.setVisibility(View.VISIBLE);
        closeRadarButton.setVisibility(View.VISIBLE);
        dropMenuButton.setVisibility(View.GONE);
        temperatureFrame.setVisibility(View.GONE);

        if (dropMenuFrame != null) {
            dropMenuView = new DropMenuView(asContext(), this);
            dropMenuFrame.addView(dropMenuView);
        }
    }

    private void hideDropMenu() {
        dropMenuFrame.removeAllViews();
        dropMenuFrame.setVisibility(View.GONE);
        closeRadarButton.setVisibility(View.GONE);
        // The temperature panel comes back only outside Windy mode, as in bindViews.
        if (!RadarSelector.useWindyMap) {
            temperatureFrame.setVisibility(View.VISIBLE);
        }
        dropMenuButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to request 110 changes the selection.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 110:
                    // If the list changed, the index of the shown address may have moved, so it is
                    // found again by name and the widgets are updated. A returned
                    // KEY_FORMATTED_ADDRESS is applied afterwards and wins over it.
                    if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                        addressListChanged = true;
                        presenter.selectAddressByName(formattedAddress);
                        WeatherUtils.updateWidgets(this);
                    }
                    if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                        presenter.selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finishWithResult();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the page load, cancels the timeout and detaches the presenter, so later callbacks
        // do not reach destroyed views. Failures here are ignored so that super.onDestroy still
        // runs.
        try {
            webView.stopLoading();
            if (loadingHandler != null) loadingHandler.removeCallbacks(loadTimeoutTask);
            presenter.detachView();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

}
