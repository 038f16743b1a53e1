/*
 * Drawer panel that holds the navigation rows and five settings toggles: unit, time format, lock
 * screen, daily notification and ongoing notification. setupViews loads each toggle either from
 * separate preference keys or from a saved Settings object. It then attaches listeners that write
 * preferences, set or cancel AlarmManager alarms, start or stop services and notify the static
 * listener registries. The host must be MainActivity and implement NavigationDrawerCallbacks, and
 * setUp must be given the DrawerLayout before drawer clicks or menu items arrive. Lock-screen
 * state also comes back through onResult and the unlock broadcast, and ignoreToggleChanges keeps
 * those code-driven changes from rerunning the lock screen listener.
 */
package com.weather.with.background.widget.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.weather.with.background.widget.Flags;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.custom.UnitSettingsDialog;
import com.weather.with.background.widget.utils.AppLinks;
import com.weather.with.background.widget.utils.NotificationPermission;
import com.weather.with.background.widget.utils.PermissionHelper;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.Settings;
import com.weather.with.background.widget.service.AlarmService;
import com.weather.with.background.widget.service.NotificationService;
import com.weather.with.background.widget.service.ServiceLockScreen;
import com.weather.with.background.widget.weather.callbacks.OnResultListener;
import com.weather.with.background.widget.weather.WeatherGlobals.ForecastLoader;
import com.weather.with.background.widget.weather.WeatherGlobals.FormatHelper;

import java.util.Calendar;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener,
        OnResultListener {

    /**
     * Static, so one DrawerLayout and one drawer view are shared by every instance; they are set
     * only in setUp and stay null until then, which closeDrawer and selectItem check for.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Also static and set in setUp; onOptionsItemSelected calls it without a null check, so setUp
     * must run before any menu item arrives.
     */
    private static ActionBarDrawerToggle drawerToggle;
    private String lockSource;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Whether the drawer has been opened before; read from default shared preferences and written
     * as true on the first open.
     */
    private boolean drawerLearned;
    private View rootView;
    private MainActivity hostActivity;
    private NotificationPermission notificationChecker;
    private OnResultListener lockListener;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    private ToggleButton fahrenheitToggle;
    private ToggleButton timeFormatToggle;
    private View fullVersionLayout;

    public void setLockListener(OnResultListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * Defaults to 1, the position llHome selects; onCreate restores it from saved state and
     * onSaveInstanceState saves it again.
     */
    private int selectedPosition = 1;
    // Set while toggles are changed from code, so the lock screen listener skips that change.
    private boolean ignoreToggleChanges = false;
    /**
     * Receives the unlock broadcast registered in onCreate and copies the stored lock screen and
     * daily notification values back into their toggles.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreToggleChanges = true;
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // An unchanged value runs no listener, so the flag is lowered here too.
            ignoreToggleChanges = false;
            // This setChecked runs with the flag lowered, so a changed value runs the daily
            // listener, which, if notifications may be posted, reschedules or cancels the alarms
            // and saves the value again.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs three toggles with their stored values on every resume; the raised flag affects
        // only the lock screen listener, so a changed daily or ongoing value still runs its own
        // listener.
        ignoreToggleChanges = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        ignoreToggleChanges = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from getContext, the activity BaseActivity reports as current; its
        // canPostNotifications result gates both notification toggles.
        notificationChecker = new NotificationPermission(getContext());

        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }

        // The cast throws ClassCastException unless the host is MainActivity; onDestroy
        // unregisters the receiver registered on it here.
        hostActivity = (MainActivity) getActivity();
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.weather.with.background.widget.weather.unlock"));
        setHasOptionsMenu(true);
    }

    @Override public void onDestroy() {
        hostActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        // setupViews reads rootView, so it must follow the inflate call.
        setupViews();

        // Hands this fragment, as an OnResultListener, to the host's setLockScreenListener.
        hostActivity.setLockScreenListener(this);

        return rootView;
    }

    public void setupViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // Any failure, such as a failed package lookup, leaves the version text as the layout
        // defines it.
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (Exception exc) {
            // do nothing;
        }

        bindViews();
        setOnClickListener();

        // Fallback source for the toggle states when KEY_REMEMBER is not "true"; if no object is
        // stored, a default Settings is used.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }
        // Read once here and captured by the unit and time-format listeners, so a later change to
        // KEY_REMEMBER takes effect only when the views are set up again.
        final boolean rememberSettings = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // Without permission to post notifications, the daily toggle no longer takes taps.
        if (notificationChecker.canPostNotifications()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // Listeners are attached only after these initial values are set, so loading the state
        // never saves preferences or schedules alarms. With KEY_REMEMBER "true" the values come
        // from separate preference keys; otherwise they come from the Settings object.
        if (rememberSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            fahrenheitToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            fahrenheitToggle.setChecked(settings.isTemperatureF);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        fahrenheitToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When rememberSettings is false the toggle moves, but nothing is saved or
                // broadcast.
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }

                    // Restarts the repeating notification alarm and the service while the ongoing
                    // notification is on.
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotificationService();
                        startNotificationService();
                    }
                    WeatherUtils.updateWidgets(getContext());
                    ForecastLoader.notifyListeners();
                }
            }
        });

        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    FormatHelper.notifyListeners();
                    WeatherUtils.updateWidgets(getContext());

                    if (ongoingNotificationToggle.isChecked()) {
                        startNotificationService();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A raised flag skips exactly one change and is lowered here, so code that raises
                // it must then cause a real change or lower the flag itself.
                if (ignoreToggleChanges) {
                    ignoreToggleChanges = false;
                    return;
                }
                // Unchecking asks for confirmation instead of turning the lock screen off at once;
                // checking needs overlay permission before it saves the value and starts the
                // service.
                if (!isChecked) {
                    showLockScreenDialog();
                } else {
                    if (WeatherUtils.isOverlayPermissionGranted(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        lockListener.onResult(true, "LOCK_SETTINGS");
                        startLockScreen();
                    } else {
                        // Without overlay permission nothing is saved; the permission is requested
                        // instead.
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The permission check comes first; without permission the toggle keeps its new
                // position, but no alarm changes and nothing is saved.
                if (notificationChecker.canPostNotifications()) {
                    if (isChecked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyAlarms();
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
                // Same permission gate as the daily toggle, here starting or cancelling the
                // half-hourly alarm and the service.
                if (notificationChecker.canPostNotifications()) {
                    if (isChecked) {
                        startNotificationService();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotificationService();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs last, after bindViews has found fullVersionLayout.
        updateFullVersionVisibility();
    }

    public void updateFullVersionVisibility(){
        // The full version row is hidden only when Flags.alwaysFalse is true; otherwise it keeps
        // the visibility the layout gives it.
        if(Flags.alwaysFalse) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);

        fahrenheitToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
    }

    private void setOnClickListener() {
        rootView.findViewById(R.id.llLocation).setOnClickListener(this);
        rootView.findViewById(R.id.ll_unit_settings).setOnClickListener(this);
        rootView.findViewById(R.id.llNavigation).setOnClickListener(this);
        rootView.findViewById(R.id.llHome).setOnClickListener(this);
        rootView.findViewById(R.id.llShare).setOnClickListener(this);
        rootView.findViewById(R.id.llRate).setOnClickListener(this);
        rootView.findViewById(R.id.llMoreApp).setOnClickListener(this);
        rootView.findViewById(R.id.ll_get_full_version).setOnClickListener(this);
        rootView.findViewById(R.id.llWeatherRadar).setOnClickListener(this);
    }

    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockService = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(lockService);
        // The service is started before the phone state permission is checked, and a missing
        // permission only triggers a request.
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * Shown when the user unchecks the lock toggle. Turning off stops the service, saves false and
     * tells lockListener; keeping re-checks the toggle with the flag raised, so the listener skips
     * that change instead of reopening this dialog.
     */
    private void showLockScreenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockListener.onResult(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ignoreToggleChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        // Not cancelable, so the user must pick a button, and the toggle is never left unchecked
        // while the lock screen stays on.
        builder.setCancelable(false);
        builder.show();
    }

    private void showSettingsDialog() {
        // Any earlier fragment tagged "dialog" is removed in the same transaction, and the back
        // stack entry lets Back close the new dialog.
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }

        transaction.addToBackStack(null);

        // The Handler uses the calling thread's looper, the main thread for a click, and shows the
        // dialog 500 ms later, after closeDrawer has begun closing the drawer; show commits the
        // transaction prepared above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UnitSettingsDialog dialogFragment = UnitSettingsDialog.newInstance();
                dialogFragment.show(transaction, "dialog");
            }
        }, 500);
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    @Override
    public void onClick(View view) {
        // Positions passed to selectItem are 1 for home and 0 for location; llNavigation is
        // matched but does nothing.
        switch (view.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;

            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed before switching to position 0; drawerLayout is used
                // here without a null check, so setUp must have run.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showSettingsDialog();
                break;
            case R.id.llNavigation:
                break;

            case R.id.llShare:
                closeDrawer();
                AppLinks.shareApp(getActivity());
                break;

            case R.id.llRate:
                closeDrawer();
                AppLinks.rateApp(getContext());
                break;

            case R.id.llMoreApp:
                closeDrawer();
                AppLinks.openDeveloperPage(getContext());
                break;

            case R.id.ll_get_full_version:
                closeDrawer();
                AppLinks.openProVersion(getContext());
                break;

            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar screen opens only when the current activity is a MainActivity.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarForAddress();
                }
                break;
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Stores the view and the layout in the static fields that closeDrawer and selectItem use.
        drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // The drawer can close when the fragment is no longer added, so the callback stops
                // before it uses getActivity.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Written only on the first open; later opens find drawerLearned true and skip the
                // write.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Posted to the drawer's message queue so it runs after this setup returns; it hides the
        // toggle's drawer indicator and syncs the toggle with the drawer's open or closed state.
        NavigationDrawerFragment.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement NavigationDrawerCallbacks fails here with a clear
            // message, rather than later at the first selection.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem skips the callback while the fragment is detached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the menu item; drawerToggle must already have
        // been set by setUp.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the position for onSaveInstanceState, closes the drawer if asked, then tells the
     * host. For example, llHome calls selectItem(1, true), which closes the drawer and reports
     * position 1.
     */
    public void selectItem(int position, boolean closeDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(selectedPosition);
        }
    }

    @Override
    public void onResult(boolean isLockOn, String source) {
        // The raised flag stops this code-driven change from reopening the dialog or saving again;
        // lowering it right after covers an unchanged value, where no listener runs to consume it.
        // The source is kept in lockSource.
        ignoreToggleChanges = true;
        lockScreenToggle.setChecked(isLockOn);
        ignoreToggleChanges = false;

        this.lockSource = source;
    }

    @Override
    public void onTick() {
        super.onTick();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // Re-reads the stored unit; setChecked runs the toggle's listener only when the value
        // differs, and with rememberSettings on, that listener writes the same value back and
        // notifies again.
        fahrenheitToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Same pattern for the 12-hour flag.
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    private void startNotificationService() {
        Intent i = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Uses request code 0 and FLAG_CANCEL_CURRENT; the alarm starts now and repeats every half
        // hour, and startService also starts the service directly.
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pi);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotificationService() {
        Intent i = new Intent(getActivity(), NotificationService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Built with the same request code and service intent as in startNotificationService, so
        // cancel targets that repeating alarm; the notification with id 1122 is then removed.
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);

        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    private void scheduleDailyAlarms() {
        // Clears the three alarms before setting them again; the distinct request codes 111, 112
        // and 113 keep the 6:00, 12:00 and 18:00 alarms as separate pending intents.
        cancelDailyAlarms();
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    private void scheduleAlarm(int requestCode, int hourOfDay, int minute, int second) {
        Intent i = new Intent(getActivity(), AlarmService.class);
        i.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);

        // Sets today's date to the given time and leaves the current milliseconds in place, for
        // example 6:00:00 today. If it is already 9:30, that time has passed, so the alarm fires
        // at once and then every day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    private void cancelDailyAlarms() {
        Intent i = new Intent(getActivity(), AlarmService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Uses the same service class and request codes as scheduleAlarm; the HOUR_OF_DAY extra is
        // not needed, because extras are ignored when pending intents are matched.
        am.cancel(PendingIntent.getService(getActivity(), 111, i, PendingIntent.FLAG_CANCEL_CURRENT));
        am.cancel(PendingIntent.getService(getActivity(), 112, i, PendingIntent.FLAG_CANCEL_CURRENT));
        am.cancel(PendingIntent.getService(getActivity(), 113, i, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Implemented by the host activity and checked in onAttach; it receives the position chosen in
     * selectItem.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationItemSelected(int position);
    }
}
