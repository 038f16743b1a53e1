/*
 * Shows a dialog where the user picks the temperature unit, the time and date formats, and the
 * wind speed, pressure and precipitation units. Views are bound and filled from stored preferences
 * when the view is created, and again on each resume. The toggles and the three list pickers only
 * update fields and labels in this fragment. Nothing is stored until Done, when saveSettings
 * writes each value, refreshes widgets and notifications, sends the change notices and closes the
 * dialog.
 */
package com.weather.with.background.widget.custom;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.activities.radar.RadarActivity;
import com.weather.with.background.widget.utils.AlarmScheduler;
import com.weather.with.background.widget.utils.AppConstants;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.Precipitation;
import com.weather.with.background.widget.models.Pressure;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.weather.WeatherGlobals.AlertEvents;
import com.weather.with.background.widget.weather.WeatherGlobals.CurrentWeatherLoader;
import com.weather.with.background.widget.weather.WeatherGlobals.ForecastEvents;
import com.weather.with.background.widget.weather.WeatherGlobals.ForecastLoader;
import com.weather.with.background.widget.weather.WeatherGlobals.FormatHelper;

import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends DialogFragment implements View.OnClickListener {
    private View rootView;
    private ToggleButton temperatureToggle;
    private ToggleButton timeFormatToggle;
    private TextView dateFormatText;
    private TextView pressureFormatText;
    private TextView precipitationFormatText;
    private TextView windSpeedFormatText;
    private TextView precipitationText;
    private View windSpeedLayout;
    private View pressureLayout;
    private View precipitationLayout;
    private View dateLayout;
    private View doneButton;
    private Context context;
    /**
     * Picker labels, built on first use and reused each time the same picker opens again on this
     * fragment instance.
     */
    private List<String> windSpeedOptions;
    private List<String> pressureOptions;
    private List<String> precipitationOptions;
    /**
     * Pending values changed by the toggles and pickers. loadSettings seeds them from storage and
     * saveSettings writes them back. The three unit strings hold enum constant names so that
     * valueOf can read them back.
     */
    boolean fahrenheit = false;
    boolean is12Hour = false;
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    /**
     * Uses an empty argument bundle, because the dialog takes all its state from stored
     * preferences.
     */
    public static UnitSettingsDialog newInstance() {
        Bundle args = new Bundle();

        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Captures the context first, because bindViews and loadSettings both use it while the
        // view is being inflated.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);

        // Views must be bound before loadSettings writes into them.
        bindViews();

        loadSettings();

        // requestWindowFeature has to run before the dialog content is set, and DialogFragment
        // sets that content only after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);
        dateFormatText = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureFormatText = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatText = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        precipitationText = (TextView) rootView.findViewById(R.id.tv_precipitation);
        windSpeedFormatText = (TextView) rootView.findViewById(R.id.tv_distance_format);
        windSpeedLayout = rootView.findViewById(R.id.rl_distance_format);
        pressureLayout = rootView.findViewById(R.id.rl_pressure_format);
        precipitationLayout = rootView.findViewById(R.id.rl_precipitation_format);
        dateLayout = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);

        dateLayout.setOnClickListener(this);
        windSpeedLayout.setOnClickListener(this);
        pressureLayout.setOnClickListener(this);
        precipitationLayout.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // Toggle changes only record the choice. They also fire when loadSettings calls
        // setChecked, which keeps the fields and the toggles in step.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fahrenheit = isChecked;
            }
        });

        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                is12Hour = isChecked;
            }
        });

        // Reuses the precipitation detail string as this row's label with every colon removed, so
        // a value like "Precipitation:" shows as "Precipitation".
        precipitationText.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    private void loadSettings() {
        // Both flags are stored as strings. parseBoolean returns true only for "true" in any
        // letter case, so a missing or null value reads as false.
        is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        fahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = WeatherUtils.getDateFormat(context);
        // The Kmh, mbar and mm constants are the defaults when a unit was never saved.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        timeFormatToggle.setChecked(is12Hour);
        temperatureToggle.setChecked(fahrenheit);
        // The date row shows the current time rendered in the chosen pattern, not the pattern
        // itself.
        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        // valueOf needs each stored string to be an exact constant name. saveSettings writes these
        // strings from toString() of the same enums.
        windSpeedFormatText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureFormatText.setText(WeatherUtils.getPressureUnitName(context, Pressure.valueOf(pressureUnit)));
        precipitationFormatText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the current window attributes and overrides only the size and gravity. The dialog
        // then spans the screen width, fits its content in height and sits centred.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        getDialog().getWindow().setAttributes(params);

        // Reloading here also replaces any unsaved picks with the stored values whenever the
        // dialog resumes.
        loadSettings();
    }

    private void saveSettings() {
        // Settings are written in a fixed order: temperature, time format, date format, wind and
        // pressure, then precipitation, and each is followed by its notice. Widgets are refreshed
        // after the temperature and time writes, and notifications may be rescheduled after each
        // of those two writes.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit),getActivity());
        // The ongoing notification is rescheduled only when that preference is on, so it picks up
        // the new unit.
        boolean ongoingNotificationOn = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",getActivity());
        if (ongoingNotificationOn) {
            AlarmScheduler.cancelNotifications(getActivity());
            AlarmScheduler.scheduleNotifications(getActivity());
        }
        WeatherUtils.updateWidgets(getContext());
        ForecastLoader.notifyTemperatureUnitChanged();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H",String.valueOf(is12Hour),getActivity());
        WeatherUtils.updateWidgets(getContext());
        FormatHelper.notifyTimeFormatChanged();
        // The ongoing-notification preference is read again for the second reschedule, which runs
        // after the time format has been written.
        ongoingNotificationOn = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",getActivity());
        if (ongoingNotificationOn) {
            AlarmScheduler.cancelNotifications(getActivity());
            AlarmScheduler.scheduleNotifications(getActivity());
        }
        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        FormatHelper.notifyDateFormatChanged();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        // The radar reloads its pressure layer on the wind notice, so the pressure unit is
        // stored first.
        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        CurrentWeatherLoader.notifyWindSpeedUnitChanged();
        ForecastEvents.notifyPressureUnitChanged();
        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        AlertEvents.notifyPrecipitationUnitChanged();

        // How the dialog closes depends on the host. Inside RadarActivity the dialog is dismissed
        // directly; any other host gets its back handling triggered instead.
        if (getActivity() instanceof RadarActivity) {
            getDialog().dismiss();
        } else {
            getActivity().onBackPressed();
        }
    }

    private void showDateFormatDialog() {
        List<String> list = new ArrayList<>();
        // Each item shows the current time in one pattern, followed by that pattern in brackets.
        // List positions match DATE_FORMATS indices, and the selection callback relies on that.
        for (int i = 0; i < AppConstants.DATE_FORMATS.length; i++){
            list.add(UtilsLib.getDateTime(System.currentTimeMillis(),AppConstants.DATE_FORMATS[i]) + " (" + AppConstants.DATE_FORMATS[i]  + ")");
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(list)
                .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Only the pending field and its label change. Cancelling the picker
                        // leaves both as they were.
                        dateFormat = AppConstants.DATE_FORMATS[position];
                        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(),dateFormat));
                    }
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showWindSpeedDialog() {
        if (windSpeedOptions == null) {
            windSpeedOptions = WindSpeed.getList(context);
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_format)
                .items(windSpeedOptions)
                .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Positions are mapped by hand: 0 is Mph, 1 is Kmh and 2 is Ms. This has
                        // to match the order that WindSpeed.getList returns, and any other
                        // position leaves the unit unchanged.
                        if (position == 0) {
                            windSpeedUnit = WindSpeed.Mph.toString();
                            windSpeedFormatText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Mph));
                        } else if (position == 1) {
                            windSpeedUnit = WindSpeed.Kmh.toString();
                            windSpeedFormatText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Kmh));
                        } else if (position == 2) {
                            windSpeedUnit = WindSpeed.Ms.toString();
                            windSpeedFormatText.setText(WeatherUtils.getWindSpeedUnitName(context, WindSpeed.Ms));
                        }
                    }
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showPressureDialog() {
        if (pressureOptions == null) {
            pressureOptions = Pressure.getList(context);
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_format)
                .items(pressureOptions)
                .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Pressure uses the same kind of fixed mapping: 0 is mmHg, 1 is hPa and 2
                        // is mbar, following the order of Pressure.getList.
                        if (position == 0) {
                            pressureUnit = Pressure.mmHg.toString();
                            pressureFormatText.setText(WeatherUtils.getPressureUnitName(context, Pressure.mmHg));
                        } else if (position == 1) {
                            pressureUnit = Pressure.hPa.toString();
                            pressureFormatText.setText(WeatherUtils.getPressureUnitName(context, Pressure.hPa));
                        } else if (position == 2) {
                            pressureUnit = Pressure.mbar.toString();
                            pressureFormatText.setText(WeatherUtils.getPressureUnitName(context, Pressure.mbar));
                        }
                    }
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showPrecipitationDialog() {
        if (precipitationOptions == null) {
            precipitationOptions = Precipitation.getList(context);
        }
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_format)
                .items(precipitationOptions)
                .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // There are only two precipitation choices, 0 for mm and 1 for in. Any
                        // other position changes nothing.
                        if (position == 0) {
                            precipitationUnit = Precipitation.mm.toString();
                            precipitationFormatText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.mm));
                        } else if (position == 1) {
                            precipitationUnit = Precipitation.in.toString();
                            precipitationFormatText.setText(WeatherUtils.getPrecipitationUnitName(context, Precipitation.in));
                        }

                    }
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    @Override
    public void onClick(View v) {
        // Row clicks open the matching picker, and Done saves and closes the dialog. The wind
        // speed row uses the distance-format ids from the layout.
        switch (v.getId()) {
            case R.id.btn_done:
                saveSettings();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;

            case R.id.rl_pressure_format:
                showPressureDialog();
                break;

            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
        }

    }
}
