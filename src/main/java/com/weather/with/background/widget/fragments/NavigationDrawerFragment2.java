/*
 * Builds the navigation drawer, which has menu rows that report a screen to a NavigationListener
 * or open share, rate and store links. It also has toggles for temperature unit, 12-hour time,
 * lock screen, daily notification and ongoing notification. initViews sets each toggle's first
 * state from single preference keys or from a saved Settings object, depending on KEY_REMEMBER,
 * and only then attaches listeners. Those listeners write preferences and start or stop alarms,
 * the lock screen service or widget refreshes. Enabling the lock screen may need overlay
 * permission, whose outcome arrives in onActivityResult, and disabling it asks for confirmation.
 * ignoreNextChange lets code move that toggle without starting either flow. A broadcast receiver
 * and onResume resync the toggles from preferences.
 */
package com.weather.with.background.widget.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.utility.UtilsLib;
import com.weather.with.background.widget.Flags;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.utils.AppConstants;
import com.weather.with.background.widget.utils.AppLinks;
import com.weather.with.background.widget.utils.AlarmScheduler;
import com.weather.with.background.widget.utils.NotificationPermission;
import com.weather.with.background.widget.utils.PermissionHelper;
import com.weather.with.background.widget.custom.UnitSettingsDialog;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.Settings;
import com.weather.with.background.widget.service.ServiceLockScreen;
import com.weather.with.background.widget.weather.WeatherGlobals;

/**
 * The fragment itself is the click listener for every menu row, and onClick tells the rows apart
 * by view id.
 */
public class NavigationDrawerFragment2 extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private View fullVersionLayout;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    /**
     * Created in onCreate, before initViews uses it. It decides whether the notification toggles
     * act or only show a toast.
     */
    private NotificationPermission notificationHelper;
    /**
     * May be null, in which case navigateTo does nothing.
     */
    private NavigationListener listener;
    /**
     * Set just before a programmatic setChecked on lockScreenToggle so that its listener skips one
     * call. That listener clears it, and so do the unlock receiver and onResume after their refresh.
     */
    private boolean ignoreNextChange = false;

    /**
     * The bundle is empty and nothing reads it back.
     */
    public static NavigationDrawerFragment2 newInstance() {
        Bundle args = new Bundle();
        NavigationDrawerFragment2 fragment = new NavigationDrawerFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    public void setNavigationListener(NavigationListener listener) {
        this.listener = listener;
    }

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreNextChange = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            // An unchanged value runs no listener, so the flag is lowered here too.
            ignoreNextChange = false;
            // The daily toggle is set without any guard, so if the stored value differs its
            // listener runs. That listener schedules or cancels alarms and writes the same value
            // back when notifications are allowed, and shows a toast otherwise.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onCreateView, since initViews asks it whether notifications can be
        // posted.
        notificationHelper = new NotificationPermission(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        initViews();
        try {
            // Registered each time the view is created and removed in onDestroy. A failure to
            // register is ignored, leaving the toggles to be refreshed only by onResume.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.weather.with.background.widget.weather.unlock"));
        } catch (Exception ignored) {
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are already attached at this point. The flag keeps a changed lock value
        // from opening the confirm dialog or asking for permission, and is lowered after, as a
        // refresh that changes nothing fires no listener.
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        // Like the daily toggle above, this runs its listener when the stored value differs from
        // the shown one, so notifications are scheduled or cancelled to match.
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        ignoreNextChange = true;
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        ignoreNextChange = false;
    }

    /**
     * Every setChecked call before the listeners are attached below runs no callback. That
     * ordering keeps the first fill from saving preferences, opening the confirm dialog or
     * scheduling alarms.
     */
    public void initViews() {

        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        try {
            // If the package lookup throws, the exception is ignored and the version label keeps
            // its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception ignored) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llFullVersion = rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        ToggleButton fahrenheitToggle = rootView.findViewById(R.id.tgTemperature);
        ToggleButton timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        LinearLayout layoutUnitSettings = rootView.findViewById(R.id.ll_unit_settings);
        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);

        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        layoutUnitSettings.setOnClickListener(this);

        llWeatherRadar.setVisibility(View.GONE); // hide the weather radar entry

        // Read through Gson with a type token. If nothing is stored, a default Settings is used,
        // so the else branch below never sees null.
        Settings oldSettings = (Settings) PreferenceHelper.getObjectSPR(
                "KEY_SETTINGS",
                new TypeToken<Settings>() {
                }.getType(),
                getActivity()
        );
        if (oldSettings == null) {
            oldSettings = new Settings();
        }

        // Boolean.parseBoolean returns true only for "true" in any case, so a missing or null
        // preference counts as false.
        final boolean rememberSettings =
                Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // Without notification permission the daily toggle cannot be tapped. The ongoing toggle
        // stays tappable, and its listener answers with a toast.
        if (notificationHelper.canPostNotifications()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // rememberSettings picks the source of the initial states: the individual preference keys,
        // or the fields of the Settings object.
        if (rememberSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(
                    PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            fahrenheitToggle.setChecked(Boolean.parseBoolean(
                    PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            dailyNotificationToggle.setChecked(
                    Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(
                    PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            // No listener is attached yet, so this first state needs no ignoreNextChange.
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        } else {
            timeFormatToggle.setChecked(oldSettings.isTimeFormat12);
            fahrenheitToggle.setChecked(oldSettings.isTemperatureF);
            dailyNotificationToggle.setChecked(oldSettings.isDailyNotification);
            ongoingNotificationToggle.setChecked(oldSettings.isOngoingNotification);
            lockScreenToggle.setChecked(oldSettings.isLockScreen);
        }

        fahrenheitToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is stored, and widgets and forecasts refreshed, only when
                // rememberSettings is true. Otherwise a toggle changes only the view.
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }
                    // The ongoing notification is rescheduled only while its toggle is on.
                    if (ongoingNotificationToggle.isChecked()) {
                        AlarmScheduler.scheduleNotifications(getContext());
                    }
                    WeatherUtils.updateWidgets(getContext());
                    WeatherGlobals.ForecastLoader.load();
                }
            }
        });
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Like the unit toggle, this one saves and refreshes only when rememberSettings is
                // true.
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    // The format helper is reset before the widgets are updated and notifications
                    // are rescheduled.
                    WeatherGlobals.FormatHelper.reset();
                    WeatherUtils.updateWidgets(getContext());
                    if (ongoingNotificationToggle.isChecked()) {
                        AlarmScheduler.scheduleNotifications(getContext());
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A raised flag absorbs exactly one call, whichever direction the toggle moved.
                if (ignoreNextChange) {
                    ignoreNextChange = false;
                    return;
                }
                if (!isChecked) {
                    // Unchecking changes neither the preference nor the service. The dialog
                    // decides, and may put the toggle back.
                    confirmDisableLockScreen();
                } else {
                    // Enable lock screen
                    if (WeatherUtils.isOverlayPermissionGranted(getActivity())) {
                        // The preference is written before the service starts, matching the order
                        // used in onActivityResult.
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        enableLockScreen();
                    } else {
                        // Until permission is granted, the toggle shows checked but
                        // KEY_LOCK_SCREEN is not saved. onActivityResult finishes the flow when
                        // the request code is WeatherUtils.REQUEST_CODE_OVERLAY.
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without permission only a toast appears, and the toggle keeps its new visual
                // state while alarms and the preference stay as they were.
                if (notificationHelper.canPostNotifications()) {
                    if (isChecked) {
                        // Alarms are scheduled or cancelled first, and then the string preference
                        // is written.
                        AlarmScheduler.scheduleDailyAlarms(getContext());
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        AlarmScheduler.cancelAlarms(getContext());
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same permission gate as the daily toggle, but the state is stored as a boolean
                // rather than a string.
                if (notificationHelper.canPostNotifications()) {
                    if (isChecked) {
                        AlarmScheduler.scheduleNotifications(getContext());
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        AlarmScheduler.cancelNotifications(getContext());
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        updateFullVersionVisibility();
    }

    public void updateFullVersionVisibility() {
        // The layout's own visibility stands unless Flags.alwaysFalse is true.
        if (Flags.alwaysFalse) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both callers save KEY_LOCK_SCREEN as true before calling this. Phone state permission is
     * requested only when it is missing, after the service has started.
     */
    private void enableLockScreen() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent startIntent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(startIntent);

        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getActivity())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getActivity());
        }
    }

    private void confirmDisableLockScreen() {
        // The dialog cannot be dismissed, so one of its two buttons always settles the toggle.
        MaterialDialog confirmDialog = new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Turn off stops the service and saves false, leaving the toggle unchecked
                        // as the user set it.
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Keep re-checks the toggle with the flag raised, so the listener does not
                        // save the preference again, restart the service or ask for permission.
                        ignoreNextChange = true;
                        lockScreenToggle.setChecked(true);
                    }
                })
                .build();
        confirmDialog.show();
    }

    /**
     * Null means no screen. The action rows pass it so the listener is told of the tap before
     * their own action runs.
     */
    private void navigateTo(AppConstants.Screen screen) {
        if (listener != null) {
            listener.onItemSelected(screen);
        }
    }

    /**
     * Any existing fragment tagged "dialog" is removed in the same transaction the new dialog is
     * shown with, so only one stays open.
     */
    private void showUnitSettingsDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // The dialog opens 500 ms later on this thread's looper. show(ft, "dialog") adds it to the
        // transaction and commits the removal and back stack entry together.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogFragment newFragment = UnitSettingsDialog.newInstance();
                newFragment.show(ft, "dialog");
            }
        }, 500L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the superclass.
        if (requestCode == WeatherUtils.REQUEST_CODE_OVERLAY) {
            if (!WeatherUtils.isOverlayPermissionGranted(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                // On denial the toggle is unchecked with the flag raised, so no confirm dialog
                // appears and KEY_LOCK_SCREEN is not written.
                ignoreNextChange = true;
                lockScreenToggle.setChecked(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                enableLockScreen();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws, and that exception is
            // ignored here.
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Ids without a case, such as llNavigation, are consumed with no action.
        switch (v.getId()) {
            case R.id.llHome:
                navigateTo(AppConstants.Screen.HOME);
                break;
            case R.id.llWeatherRadar:
                navigateTo(AppConstants.Screen.WEATHER_FORECAST);
                break;
            case R.id.llLocation:
                navigateTo(AppConstants.Screen.MANAGER_LOCATION);
                break;
            case R.id.ll_get_full_version:
                // The listener hears null before the store page is opened.
                navigateTo(null);
                AppLinks.openProVersion(getActivity());
                break;

            case R.id.llShare:
                navigateTo(null);
                AppLinks.shareApp(getActivity());
                break;
            case R.id.llRate:
                navigateTo(null);
                AppLinks.rateApp(getActivity());
                break;
            case R.id.llMoreApp:
                navigateTo(null);
                AppLinks.openDeveloperPage(getActivity());
                break;
            case R.id.ll_unit_settings:
                navigateTo(null);
                showUnitSettingsDialog();
                break;
        }
    }

    /**
     * Callers pass a null screen for rows that open a link or dialog rather than a screen.
     */
    public interface NavigationListener {
        void onItemSelected(AppConstants.Screen screen);
    }
}
