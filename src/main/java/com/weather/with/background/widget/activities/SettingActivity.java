/*
 * A first-run settings screen. When a remembered flag is already stored, it forwards straight to
 * MainActivity. Otherwise the toggle listeners write into one Settings object, the time and date
 * formats are preset from the system, and each resume asks for the location by IP until a country
 * arrives; a listed country turns Fahrenheit on. Done saves the settings to preferences. If
 * notifications can be posted, it also sets or cancels three daily alarms and a half-hourly alarm
 * for the ongoing notification. It then resets the WeatherGlobals helpers, opens MainActivity and
 * finishes. The wind speed unit is saved as soon as it is picked, not on Done.
 */
package com.weather.with.background.widget.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.with.background.widget.MainActivity;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.LocationNetwork;
import com.weather.with.background.widget.models.Settings;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.network.LocationRequest2;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.service.AlarmService;
import com.weather.with.background.widget.service.NotificationService;
import com.weather.with.background.widget.utils.AppConstants;
import com.weather.with.background.widget.utils.CountryCodes;
import com.weather.with.background.widget.utils.NotificationPermission;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.weather.WeatherGlobals;

import java.util.Calendar;
import java.util.List;

public class SettingActivity extends BaseActivity {
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton lockScreenToggle;
    private NotificationPermission notificationChecker;
    /**
     * The one object that every toggle listener and the location response write into. On Done it
     * is saved whole under KEY_SETTINGS and also field by field.
     */
    private Settings settings = new Settings();
    private TextView windSpeedText;
    private View windSpeedLayout;
    /**
     * Turned true as soon as a response containing "country_code" arrives, before parsing. A
     * response that then fails to parse still stops further requests.
     */
    private boolean countryDetected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Returns true after MainActivity has been started and this activity finished. In that
        // case no views are looked up and no listeners are set.
        if (!handleRememberedSettings()) {

            notificationChecker = new NotificationPermission(getThisContext());
            TextView tvDone = findViewById(R.id.tvDone);
            temperatureToggle = findViewById(R.id.tgTemperature_setting);
            timeFormatToggle = findViewById(R.id.tg_format_time_setting);
            lockScreenToggle = findViewById(R.id.tgLock_settings);
            windSpeedText = findViewById(R.id.tv_wind_speed_format);
            windSpeedLayout = findViewById(R.id.rl_wind_speed_format);
            ToggleButton tgDailyNoti = findViewById(R.id.tgNotifi_settings);
            ToggleButton tgOngoingNoti = findViewById(R.id.tg_notifi_second_settings);

            // Runs before the time toggle gets its listener, so setChecked does not fire it. This
            // is why detectTimeFormat also writes settings.isTimeFormat12 itself.
            detectTimeFormat();
            detectDateFormat();

            // Kmh is the default when nothing is stored. The stored text must be a WindSpeed
            // constant name, since Enum.valueOf throws on anything else.
            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getThisContext(),
                    WindSpeed.valueOf(SharedPreference.getString
                            (getThisContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()))));

            assert temperatureToggle != null;
            temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    settings.isTemperatureF = b;
                }
            });
            assert timeFormatToggle != null;
            timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    settings.isTimeFormat12 = b;
                }
            });
            lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The overlay permission screen returns to onActivityResult, which unchecks
                    // this toggle if permission is still missing. That fires this listener again
                    // with false.
                    if (b && !WeatherUtils.isOverlayPermissionGranted(SettingActivity.this)) {
                        WeatherUtils.requestOverlayPermission(SettingActivity.this);
                    }
                    settings.isLockScreen = b;
                }
            });

            tgDailyNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    settings.isDailyNotification = b;
                }
            });

            tgOngoingNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    settings.isOngoingNotification = b;
                }
            });

            // Without notification permission both toggles stay in their layout state and cannot
            // be changed. Their settings fields stay at the Settings defaults.
            if (notificationChecker.canPostNotifications()) {
                tgDailyNoti.setClickable(true);
                tgOngoingNoti.setClickable(true);
            } else {
                tgDailyNoti.setClickable(false);
                tgOngoingNoti.setClickable(false);
            }

            windSpeedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWindSpeedDialog();
                }
            });

            assert tvDone != null;
            tvDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getThisContext(), MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                    // KEY_REMEMBER set to "true" makes handleRememberedSettings skip this screen
                    // on the next launch. Some keys are stored as strings and others as booleans,
                    // so readers must use the matching type.
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getThisContext());
                    PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getCurrentActivity());
                    PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getThisContext());
                    PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(settings.isTimeFormat12), BaseActivity.getCurrentActivity());
                    PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(settings.isTemperatureF), BaseActivity.getCurrentActivity());
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getThisContext());
                    PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(settings.isDailyNotification), getThisContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getThisContext());
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getThisContext());
                    // When notifications cannot be posted, neither the daily alarms nor the
                    // ongoing alarm are changed. The same toast is then shown once for each.
                    if (notificationChecker.canPostNotifications()) {
                        if (settings.isDailyNotification) {
                            scheduleDailyAlarms();
                        } else {
                            cancelDailyAlarms();
                        }
                    } else {
                        Toast.makeText(getThisContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                    }
                    if (notificationChecker.canPostNotifications()) {
                        if (settings.isOngoingNotification) {
                            startOngoingService();
                        } else {
                            stopOngoingService();
                        }
                    } else {
                        Toast.makeText(getThisContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                    }
                    WeatherGlobals.CurrentWeatherLoader.reset();
                    WeatherGlobals.ForecastLoader.reset();
                    WeatherGlobals.FormatHelper.reset();
                    finish();
                }
            });
        }
    }

    /**
     * The current time is formatted with the system time format. A space in the trimmed text, as
     * in "3:45 PM" against "15:45", is taken as 12-hour. It only ever turns the 12-hour setting
     * on, and any exception is logged.
     */
    public void detectTimeFormat() {
        try {
            final java.text.DateFormat dateFormat = DateFormat.getTimeFormat(getApplicationContext());
            String timeFormat = dateFormat.format(System.currentTimeMillis()).trim();
            if (timeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + timeFormat);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    private void showWindSpeedDialog() {
        List<String> lstWindSpeed = WindSpeed.getList(getThisContext());
        MaterialDialog materialDialog = new MaterialDialog.Builder(getThisContext())
                .title(R.string.lbl_choose_wind_speed_format)
                .items(lstWindSpeed)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Positions map by index to Mph, Kmh and Ms, so this order must match the
                        // list from WindSpeed.getList. Any other position changes nothing.
                        if (position == 0) {
                            SharedPreference.setString(getThisContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getThisContext(), WindSpeed.Mph));
                        } else if (position == 1) {
                            SharedPreference.setString(getThisContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getThisContext(), WindSpeed.Kmh));
                        } else if (position == 2) {
                            SharedPreference.setString(getThisContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedUnitName(getThisContext(), WindSpeed.Ms));
                        }
                    }
                })
                .negativeText(R.string.button_cancel)
                .build();
        materialDialog.show();
    }


    /**
     * The current date is formatted by the system and compared with each AppConstants.DATE_FORMATS[i]
     * and with arrFormat[i]. The first match stores AppConstants.DATE_FORMATS[i] under DATE_FORMAT,
     * and nothing is stored when none matches. arrFormat is indexed in step with
     * AppConstants.DATE_FORMATS, so an index past its three entries throws and is caught below.
     */
    public void detectDateFormat() {
        try {
            String systemDate = DateFormat.getDateFormat(getApplicationContext()).format(System.currentTimeMillis()).trim();
            String[] arrFormat = new String[]{
                    "dd/MM/yy",
                    "MM/dd/yy",
                    "yy/MM/dd"
            };
            for (int i = 0; i < AppConstants.DATE_FORMATS.length; i++) {
                String dateDeviceFormat = UtilsLib.getDateTime(System.currentTimeMillis(), AppConstants.DATE_FORMATS[i]);
                String format = UtilsLib.getDateTime(System.currentTimeMillis(), arrFormat[i]);
                // Both patterns for the same index are tried against the system text, so a match
                // in either spelling stores the DATE_FORMATS entry.
                if (dateDeviceFormat.trim().equals(systemDate) || format.trim().equals(systemDate)) {
                    SharedPreference.setString(this, "DATE_FORMAT", AppConstants.DATE_FORMATS[i]);
                    DebugLog.loge("Date pattern: " + AppConstants.DATE_FORMATS[i]);
                    return;
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public boolean handleRememberedSettings() {
        // Boolean.parseBoolean counts only "true", ignoring case. A missing key, or any other
        // text, leads to the first-run branch.
        boolean result = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (result) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A location passed in by a widget is handed on to MainActivity, with KEY_HAS_WIDGET
            // set so the two extras arrive together.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            WeatherUtils.prepareFirstRun(getThisContext());
        }
        return result;
    }

    @Override
    public void onNetworkSuccess(RequestType requestType, String response, String tag) {
        super.onNetworkSuccess(requestType, response, tag);
        // Only the IP location request is handled here; other request types fall through to the
        // empty base callback.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // This is a plain substring test on the raw text, done before any JSON parsing.
            if (response.contains("country_code")) {
                countryDetected = true;
                try {
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                    // The text is parsed into a JsonObject first and then mapped onto
                    // LocationNetwork. Any parse error is ignored below.
                    LocationNetwork locationData = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
                    }.getType());
                    for (int i = 0; i < CountryCodes.SUPPORTED_CODES.length; i++) {
                        if (CountryCodes.SUPPORTED_CODES[i].equals(locationData.country_code)) {
                            // setChecked also fires the toggle's listener, which writes the same
                            // true value again.
                            settings.isTemperatureF = true;
                            temperatureToggle.setChecked(true);
                            break;
                        }
                    }
                    for (int i = 0; i < CountryCodes.COUNTRY_CODES.length; i++) {
                        if (CountryCodes.COUNTRY_CODES[i].equals(locationData.country_code)) {
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        // A request is sent on each resume until a response has given the country, so a later
        // response cannot check Fahrenheit again after the user has unchecked it.
        super.onResume();
        // This activity is passed as the listener, so the reply comes back through
        // onNetworkSuccess above.
        if (!countryDetected) (new LocationRequest2(this)).requestLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * This alarm repeats every AlarmManager.INTERVAL_HALF_HOUR (1,800,000 ms, 30 minutes), with the
     * first run immediately. stopOngoingService can cancel it only because it builds a
     * PendingIntent with the same service and request code 0.
     */
    private void startOngoingService() {
        Intent weatherAlarmIntent = new Intent(getThisContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getThisContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getThisContext(), 0, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
    }

    private void stopOngoingService() {
        // Builds the same service intent and request code 0 that startOngoingService uses for its
        // repeating alarm.
        Intent weatherAlarmIntent = new Intent(getThisContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getThisContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getThisContext(), 0, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    private void scheduleDailyAlarms() {
        // The three request codes keep the alarms apart, because intents that differ only in
        // extras count as the same PendingIntent. cancelDailyAlarms uses the same codes, so adding
        // a time needs a new code in both places.
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    private void scheduleAlarm(int requestId, int hour, int minutes, int second) {
        Intent weatherAlarmIntent = new Intent(getThisContext(), AlarmService.class);
        weatherAlarmIntent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The calendar keeps today's date and the current milliseconds; only the hour, minute and
        // second are set. A time already past today is in the past, and AlarmManager fires it at
        // once. Example: scheduled at 14:30, the 6:00 and 12:00 alarms fire straight away and then
        // repeat daily.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, second);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void cancelDailyAlarms() {
        // This intent has no HOUR_OF_DAY extra. Extras are not compared when PendingIntents are
        // matched, so the service class and the request codes still identify the three alarms.
        Intent weatherAlarmIntent = new Intent(this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getThisContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay permission request is checked here. Unchecking fires the lock screen
        // listener, which clears settings.isLockScreen. Super then forwards the result to
        // fragments.
        if (requestCode == WeatherUtils.REQUEST_CODE_OVERLAY) {
            if (!WeatherUtils.isOverlayPermissionGranted(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * <b>Finishes this Activity instance safely.</b>
     */
    @Override
    protected synchronized void finishSafely() {
        super.finishSafely();
        finish();
    }
}
