/*
 * Builds and shows three weather detail dialogs: current conditions, a fuller sheet for current
 * conditions, and a single day or hour from a forecast. Each show method inflates its layout once
 * and caches the root and child views in fields. On every call it detaches that root from any
 * earlier parent, fills the views from the model and from the unit preferences, wraps the root in
 * a new untitled Dialog, widens it to the screen width, and wires the close icon to dismiss that
 * dialog. Model values are treated as Fahrenheit, mph, inches and millibars, and are converted
 * only when the stored preference asks for another unit. The two preference helpers at the end
 * pick the temperature scale and clock format for all three methods.
 */
package com.weather.with.background.widget.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.Precipitation;
import com.weather.with.background.widget.models.Pressure;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.models.weather.Currently;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.models.weather.WeatherEntity;

import java.text.DecimalFormat;

/**
 * An instance keeps its inflated views across calls, so reusing one object avoids inflating again.
 * A new instance starts with every cached root null.
 */
public class WeatherDialogs {
    /**
     * Views of the current-conditions layout, looked up once when that layout is first inflated
     * and reused on later calls.
     */
    private TextView dateView;
    private TextView hourView;
    private TextView temperatureView;
    private TextView temperatureTypeView;
    private TextView minTemperatureView;
    private TextView maxTemperatureView;
    private TextView windSpeedView;
    private TextView speedUnitView;
    private TextView summaryView, windView;
    private ImageView summaryIcon, closeButton;
    private View dialogContainer, currentlyView;

    /**
     * Views of the detail sheet, filled by showWeatherDetailDialog from the current data and the
     * first daily entry.
     */
    private TextView apparentTemperatureView;
    private TextView dewPointView;
    private TextView humidityView;
    private TextView rainChanceView;
    private TextView precipitationView;
    private TextView pressureView;
    private TextView cloudCoverView;
    private TextView sunriseView, sunsetView;
    private TextView moonPhaseView;

    /**
     * Root of the detail-sheet layout; it stays null until the first showWeatherDetailDialog call
     * inflates it.
     */
    private View weatherDetailView;
    private ImageView weatherIcon;
    private ImageView closeDetailButton;
    private ImageView moonIcon;
    /**
     * Root of the forecast item layout that day and hour entries share; the package-private fields
     * below are its children.
     */
    private View hourlyItemView;
    TextView timeView;
    TextView dewPointItemView;
    TextView itemDateView;
    TextView temperatureUnitView;
    TextView precipitationItemView;
    TextView humidityItemView;
    TextView rainChanceItemView;
    TextView windSpeedItemView;
    TextView chillView;
    TextView cloudItemView;
    TextView itemTemperatureView;
    TextView minTempItemView;
    TextView maxTempItemView;
    TextView windDirectionView;
    TextView pressureItemView;
    TextView ozoneView;
    TextView dayView;
    ImageView weatherImage;
    /**
     * temperatureLayout holds the single hourly temperature and minMaxLayout holds the day's
     * range. Each branch of showHourlyDialog shows one and hides the other.
     */
    LinearLayout temperatureLayout;
    LinearLayout minMaxLayout;
    /**
     * Kept as a plain View because only its click listener is used.
     */
    View closeItemButton;

    /**
     * Shows current conditions with the day's min/max taken from dataDay. timeOffset is passed
     * through to DateFormatter for the date and hour.
     */
    public void showCurrentlyDialog(final Context context, Currently currently, int timeOffset, DataDay dataDay) {

        // The layout is inflated with a null parent because the dialog attaches it later. The
        // context from the first call does the inflation, and later calls reuse these views
        // whatever context they pass.
        if (currentlyView == null) {
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            dateView = (TextView) currentlyView.findViewById(R.id.tvDate);
            hourView = (TextView) currentlyView.findViewById(R.id.tvHour);
            temperatureView = (TextView) currentlyView.findViewById(R.id.tvTemperature);
            temperatureTypeView = (TextView) currentlyView.findViewById(R.id.tvTypeTemperature);
            maxTemperatureView = (TextView) currentlyView.findViewById(R.id.tvMaxTemperature);
            minTemperatureView = (TextView) currentlyView.findViewById(R.id.tvMinTemperature);
            windSpeedView = (TextView) currentlyView.findViewById(R.id.tvWindSpeed);
            windView = (TextView) currentlyView.findViewById(R.id.tvWind);
            speedUnitView = (TextView) currentlyView.findViewById(R.id.tvSpeed);
            summaryView = (TextView) currentlyView.findViewById(R.id.tvSummary);
            summaryIcon = (ImageView) currentlyView.findViewById(R.id.iv_summary);
            closeButton = (ImageView) currentlyView.findViewById(R.id.iv_close_dialog);
            dialogContainer = currentlyView.findViewById(R.id.rl_dialog_container);
        }

        // Everything below, including showing the dialog, is inside this try. Any failure, such as
        // a null summary, only prints a stack trace, and no dialog appears.
        try {
            // The cached root is still attached to the previous dialog's content frame. It is
            // detached first because Android will not add a view that already has a parent.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }
            // The model's icon key is mapped to a drawable id, which the humidity check below may
            // override.
            int imageResId = WeatherUtils.getWeatherIcon(currently.getIcon());
            // contains is case-sensitive, so only a summary with the capitalised word switches the
            // icon to the humidity drawable.
            if (currently.getSummary().contains("Humid")) {
                imageResId = R.drawable.humidity;
            }
            summaryIcon.setImageResource(imageResId);

            // The model time is multiplied by the long 1000L, turning seconds into milliseconds
            // without int overflow; 1,700,000,000 times 1000 would overflow an int. The pattern
            // puts the short weekday name before the user's chosen date format.
            dateView.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timeOffset, "EEE." + WeatherUtils.getDateFormat(context)));
            // Picks a 12-hour clock with an AM/PM marker or a 24-hour clock from the stored
            // preference.
            hourView.setText(DateFormatter.formatTime(currently.getTime() * 1000L, timeOffset, is12HourFormat(context) ? "hh:mm a" : "HH:mm"));
            summaryView.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            // The wind direction text is derived from the numeric bearing of the current reading.
            windView.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            // Temperatures are stored in Fahrenheit, so this branch only rounds. Math.round on a
            // double returns a long, so 71.5 becomes 72.
            if (isFahrenheit(context)) {
                temperatureView.setText(Math.round(currently.getTemperature()) + "");
                maxTemperatureView.setText(Math.round(dataDay.getTemperatureMax()) + "");
                minTemperatureView.setText(Math.round(dataDay.getTemperatureMin()) + "");
                temperatureTypeView.setText("F");
            } else {
                // Single-digit positive Celsius values get a leading zero
                if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) < 10L & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) > 0L) {
                    // For example, 5.4 °C rounds to 5 and shows "05". Zero and negative values
                    // fail the test, so 0 shows "0" and -3 shows "-3".
                    temperatureView.setText("0" + (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                } else {
                    temperatureView.setText((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))) + "");
                }
                // The range comes from dataDay, while the large number comes from currently, so
                // the two arguments are expected to describe the same day.
                minTemperatureView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                maxTemperatureView.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                temperatureTypeView.setText("C");
            }

            // The unit is stored as the enum constant's toString; with no stored entry it falls
            // back to km/h.
            String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT",
                    WindSpeed.Kmh.toString());

            if (unit.equals(WindSpeed.Kmh.toString())) {
                // The trailing space separates the number from the unit label in the neighbouring
                // speedUnitView.
                String windSpeed = String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))) + " ";
                windSpeedView.setText(windSpeed);
                speedUnitView.setText(R.string.distance_km);
            } else if (unit.equals(WindSpeed.Ms.toString())) {
                windSpeedView.setText(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))) + " ");
                speedUnitView.setText(R.string.distance_ms);
            } else {
                // Any other stored value, including an unknown string, shows the model's raw speed
                // with the miles label.
                windSpeedView.setText(String.valueOf(Math.round(currently.getWindSpeed())) + " ");
                speedUnitView.setText(R.string.distance_mi);
            }

            // A new Dialog is created on every call while the content view is reused, which is why
            // the parent detach above is needed.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();

            // Copies the window's current attributes and then overrides only width, height and
            // gravity. The dialog spans the screen width and is as tall as its content, while
            // other window settings stay as the dialog set them.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            // The listener is replaced on each call, so the cached button dismisses the dialog
            // made by this call, not an earlier one.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A failure in dismiss is logged rather than thrown out of the click handler.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the detail sheet from currently, taking sunrise, sunset and moon phase from the first
     * daily entry of weatherEntity, then shows it. If that entry is missing or its moon phase
     * string is not numeric, the exception is logged and no dialog appears.
     */
    public void showWeatherDetailDialog(final Context context, WeatherEntity weatherEntity, Currently currently, int timeOffset) {

        if (weatherDetailView == null) {
            weatherDetailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            humidityView = (TextView) weatherDetailView.findViewById(R.id.tvHumidity);
            rainChanceView = (TextView) weatherDetailView.findViewById(R.id.tv_chance_of_rain);
            precipitationView = (TextView) weatherDetailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureView = (TextView) weatherDetailView.findViewById(R.id.tvWillHome);
            sunriseView = (TextView) weatherDetailView.findViewById(R.id.tvSunrise);
            dewPointView = (TextView) weatherDetailView.findViewById(R.id.tvDewPoint);
            cloudCoverView = (TextView) weatherDetailView.findViewById(R.id.tvCloudCover);
            pressureView = (TextView) weatherDetailView.findViewById(R.id.tvPressure);
            sunsetView = (TextView) weatherDetailView.findViewById(R.id.tvSunset);
            moonPhaseView = (TextView) weatherDetailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = (ImageView) weatherDetailView.findViewById(R.id.ivWeatherHome);
            moonIcon = (ImageView) weatherDetailView.findViewById(R.id.iv_moon_phases);
            closeDetailButton = (ImageView) weatherDetailView.findViewById(R.id.iv_close_dialog);
        }
        // As in showCurrentlyDialog, any exception while filling or showing is caught, but here it
        // is logged through DebugLog.
        try {
            if (weatherDetailView.getParent() != null) {
                ((ViewGroup) weatherDetailView.getParent()).removeAllViews();
            }
            int imageResId = WeatherUtils.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                imageResId = R.drawable.humidity;
            }
            // Cloud cover and humidity are fractions scaled to whole percents, so 0.47 gives
            // "47%".
            cloudCoverView.setText((Math.round(currently.getCloudCover() * 100.0) + "%"));
            weatherIcon.setImageResource(imageResId);
            humidityView.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");
            if (isFahrenheit(context)) {
                // Dew point and apparent temperature follow the same Fahrenheit-or-Celsius rule as
                // the main temperature.
                dewPointView.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTemperatureView.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                apparentTemperatureView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }
            // Prints at most six decimals with no trailing zeros and at least one integer digit,
            // so 0.0 shows "0" and 0.25 shows "0.25".
            DecimalFormat df = new DecimalFormat("#0.######");

            String unitPrecip = SharedPreference.getString(context, "PRECIPITATION_UNIT",
                    Precipitation.mm.toString());
            // Millimetres is the default. Any other stored value shows the raw intensity with the
            // inch label.
            if (unitPrecip.equals(Precipitation.mm.toString())) {
                String precipitation = df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm);
                precipitationView.setText(precipitation);
            } else {
                String precipitation = df.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in);
                precipitationView.setText(precipitation);
            }

            String unit = SharedPreference.getString(context, "PRESSURE_UNIT",
                    Pressure.mbar.toString());
            // Only mmHg is converted. hPa and the default mbar show the same rounded number
            // because the two units are equal in size; only the label differs.
            if (unit.equals(Pressure.mmHg.toString())) {
                String pressure = String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg);
                pressureView.setText(pressure);
            } else if (unit.equals(Pressure.hPa.toString())) {
                String pressure = String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa);
                pressureView.setText(pressure);
            } else {
                String pressure = String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar);
                pressureView.setText(pressure);
            }

            // Builds the precipitation type name in parentheses, then a space, the percent and
            // "%". A probability of "0.5" yields " 50" before the sign.
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            try {
                // A null probability counts as "0". The float product is cast to int, which
                // truncates toward zero instead of rounding.
                float p = Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100;
                sb.append(" ").append((int) p);
            } catch (NumberFormatException e) {
                // A probability string that is not numeric shows 0 instead of aborting the dialog.
                sb.append(" 0");
            }
            sb.append("%");
            rainChanceView.setText(sb.toString().trim());

            if (!is12HourFormat(context)) {
                // Sunrise and sunset come from the first daily entry, scaled from seconds to
                // milliseconds and shown in the same clock format as other times.
                sunriseView.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset,
                        "HH:mm"));
                sunsetView.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset,
                        "HH:mm"));
            } else {
                sunriseView.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset,
                        "hh:mm a"));
                sunsetView.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset,
                        "hh:mm a"));
            }

            // The moon phase is held as a string and parsed to a double for both the name and the
            // icon. A malformed value throws NumberFormatException, which the outer handler
            // catches before the dialog is shown.
            moonPhaseView.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            moonIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // The dialog is set up as in showCurrentlyDialog, using the detail-sheet root.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(weatherDetailView);
            dialog.show();

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            closeDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            });

        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Shows one forecast entry, using dailyItem when it is non-null and otherwise hourlyItem. Each
     * branch sets which temperature block and day label are visible in the shared layout. There is
     * no surrounding try, so exceptions from the models or preferences reach the caller. If both
     * items are null, only the icon is reset to the cloudy default, and the text views keep what
     * an earlier call wrote.
     */
    public void showHourlyDialog(final Context context, DataDay dailyItem, DataHour hourlyItem, int timeOffset,
                                 String timeZoneId) {
        // The layout is inflated once and reused for day and hour entries, so each branch sets
        // visibility explicitly and does not rely on the layout defaults.
        if (hourlyItemView == null) {
            hourlyItemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            timeView = (TextView) hourlyItemView.findViewById(R.id.tvTimeHour);
            itemDateView = (TextView) hourlyItemView.findViewById(R.id.tvDateHourly);
            humidityItemView = (TextView) hourlyItemView.findViewById(R.id.tvHumidity);
            rainChanceItemView = (TextView) hourlyItemView.findViewById(R.id.tv_chance_of_rain);
            precipitationItemView = (TextView) hourlyItemView.findViewById(R.id.tvPrecipitation);
            windSpeedItemView = (TextView) hourlyItemView.findViewById(R.id.tvWidSpeed);
            chillView = (TextView) hourlyItemView.findViewById(R.id.tvWillChill);
            dewPointItemView = (TextView) hourlyItemView.findViewById(R.id.tvDewPoint);
            cloudItemView = (TextView) hourlyItemView.findViewById(R.id.tvCloudCover);
            pressureItemView = (TextView) hourlyItemView.findViewById(R.id.tvPressure);
            weatherImage = (ImageView) hourlyItemView.findViewById(R.id.ivWeather);
            itemTemperatureView = (TextView) hourlyItemView.findViewById(R.id.tvTemperature);
            minTempItemView = (TextView) hourlyItemView.findViewById(R.id.tvMinTemperature);
            maxTempItemView = (TextView) hourlyItemView.findViewById(R.id.tvMaxTemperature);
            windDirectionView = (TextView) hourlyItemView.findViewById(R.id.tvWindDrect);
            dayView = (TextView) hourlyItemView.findViewById(R.id.tvDay);
            temperatureUnitView = (TextView) hourlyItemView.findViewById(R.id.tvTypeTemperature);
            temperatureLayout = (LinearLayout) hourlyItemView.findViewById(R.id.llTemperature);
            minMaxLayout = (LinearLayout) hourlyItemView.findViewById(R.id.llMinMaxTemperature);
            ozoneView = (TextView) hourlyItemView.findViewById(R.id.tv_ozone);
            closeItemButton = hourlyItemView.findViewById(R.id.iv_close_dialog);
        }

        // Allows at most five decimal places here, one fewer than the detail sheet.
        DecimalFormat df = new DecimalFormat("#0.#####");

        // Default icon, replaced in either branch and kept only when both items are null.
        int icon = R.drawable.ic_cloudy_max;
        if (dailyItem != null) {
            // Day view: hides the single-temperature block and shows the min/max row.
            dayView.setVisibility(View.VISIBLE);
            temperatureLayout.setVisibility(View.GONE);
            minMaxLayout.setVisibility(View.VISIBLE);
            if (isFahrenheit(context)) {
                // The field named chill shows the day's maximum apparent temperature. Dew point
                // and the range follow the same Fahrenheit-or-Celsius rule.
                chillView.setText(String.valueOf(Math.round(dailyItem.getApparentTemperatureMax())));
                dewPointItemView.setText(String.valueOf(Math.round(dailyItem.getDewPoint())));
                maxTempItemView.setText(String.valueOf(Math.round(dailyItem.getTemperatureMax())));
                minTempItemView.setText(String.valueOf(Math.round(dailyItem.getTemperatureMin())));
            } else {
                chillView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyItem.getApparentTemperatureMax()))));
                dewPointItemView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyItem.getDewPoint()))));
                maxTempItemView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyItem.getTemperatureMax()))));
                minTempItemView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyItem.getTemperatureMin()))));
            }

            String unitPrecip = SharedPreference.getString(context, "PRECIPITATION_UNIT",
                    Precipitation.mm.toString());

            if (unitPrecip.equals(Precipitation.mm.toString())) {
                String precipitation = df.format(WeatherUtils.inchToMm(dailyItem.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm);
                precipitationItemView.setText(precipitation);
            } else {
                String precipitation = df.format(dailyItem.getPrecipIntensity()) + " " + context.getString(R.string.unit_in);
                precipitationItemView.setText(precipitation);
            }

            String unitPres = SharedPreference.getString(context, "PRESSURE_UNIT",
                    Pressure.mbar.toString());

            // Same unit rule as the detail sheet: mmHg is converted, while hPa and mbar show the
            // same number with different labels.
            if (unitPres.equals(Pressure.mmHg.toString())) {
                String pressure = String.valueOf(Math.round(WeatherUtils.mbarToMmHg(dailyItem.getPressure()))) + " " + context.getString(R.string.unit_mmHg);
                pressureItemView.setText(pressure);
            } else if (unitPres.equals(Pressure.hPa.toString())) {
                String pressure = String.valueOf(Math.round(dailyItem.getPressure())) + " " + context.getString(R.string.unit_hPa);
                pressureItemView.setText(pressure);
            } else {
                String pressure = String.valueOf(Math.round(dailyItem.getPressure())) + " " + context.getString(R.string.unit_mbar);
                pressureItemView.setText(pressure);
            }

            String unitWindSpeed = SharedPreference.getString(context, "WIND_SPEED_UNIT",
                    WindSpeed.Kmh.toString());

            // Here the unit label is appended to the number in one string, unlike the separate
            // unit view of the current-conditions dialog.
            if (unitWindSpeed.equals(WindSpeed.Kmh.toString())) {
                String windSpeed = Math.round(WeatherUtils.mphToKmh(dailyItem.getWindSpeed())) + " " + context.getString(R.string.distance_km);
                windSpeedItemView.setText(windSpeed);
            } else if (unitWindSpeed.equals(WindSpeed.Ms.toString())) {
                String windSpeed = Math.round(WeatherUtils.mphToMs(dailyItem.getWindSpeed())) + " " + context.getString(R.string.distance_ms);
                windSpeedItemView.setText(windSpeed);
            } else {
                String windSpeed = Math.round(dailyItem.getWindSpeed()) + " " + context.getString(R.string.distance_mi);
                windSpeedItemView.setText(windSpeed);
            }

            // A space comes before the percent sign here, so a cloud cover of 0.3 shows "30 %".
            cloudItemView.setText(Math.round(dailyItem.getCloudCover() * 100.0) + " %");
            // The timeZoneId parameter is used only here, to build the day name.
            String day = WeatherUtils.getDayName(dailyItem.getTime(), timeZoneId, context);
            // In the day view, the day label is blanked, the day name goes in the date line, and
            // the formatted date goes in the time line.
            dayView.setText("");
            itemDateView.setText(day);
            String time = DateFormatter.formatTime(dailyItem.getTime() * 1000L, timeOffset,
                    WeatherUtils.getDateFormat(context));
            timeView.setText(time);

            humidityItemView.setText(String.valueOf(Math.round(dailyItem.getHumidity() * 100.0)) + " %");
            // Hidden for days; the hour branch makes it visible again, because the view persists
            // across calls.
            itemTemperatureView.setVisibility(View.GONE);

            windDirectionView.setText(WeatherUtils.getWindDirection(dailyItem.getWindBearing(), context));
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(WeatherUtils.getPrecipTypeName(context, dailyItem.getPrecipType())).append(")");
            try {
                // Same probability rule as the detail sheet: null counts as 0, "0.5" gives 50, and
                // text that cannot be parsed gives 0.
                float p = Float.parseFloat(dailyItem.getPrecipProbability() == null ? "0"
                        : dailyItem.getPrecipProbability()) * 100;
                sb.append(" ").append((int) p);
            } catch (NumberFormatException e) {
                sb.append(" 0");
            }
            sb.append("%");
            rainChanceItemView.setText(sb.toString().trim());
            // Ozone is shown as the model returns it, without rounding, followed by the Dobson
            // unit label.
            ozoneView.setText(dailyItem.getOzone() + " " + context.getString(R.string.unit_dobson));
            icon = WeatherUtils.getWeatherIcon(dailyItem.getIcon());
            // Same case-sensitive humidity override as the other dialogs, based on the day's
            // summary.
            if (dailyItem.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }
        } else if (hourlyItem != null) {
            // Hour view, the reverse of the day branch: shows the single temperature with its F or
            // C unit and hides the range and day label.
            dayView.setVisibility(View.GONE);
            temperatureLayout.setVisibility(View.VISIBLE);
            itemTemperatureView.setVisibility(View.VISIBLE);
            minMaxLayout.setVisibility(View.GONE);

            if (isFahrenheit(context)) {
                dewPointItemView.setText(String.valueOf(Math.round(hourlyItem.getDewPoint())));
                // For an hour, the chill field shows the hourly apparent temperature, not a daily
                // maximum.
                chillView.setText(String.valueOf(Math.round(hourlyItem.getApparentTemperature())));
                itemTemperatureView.setText(String.valueOf(Math.round(hourlyItem.getTemperature())));
                temperatureUnitView.setText("F");
            } else {
                dewPointItemView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyItem.getDewPoint()))));
                chillView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyItem.getApparentTemperature()))));
                itemTemperatureView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyItem.getTemperature()))));
                temperatureUnitView.setText("C");
            }

            // Declared here and assigned in whichever precipitation branch runs below.
            String precipitation;

            String unitPres = SharedPreference.getString(context, "PRESSURE_UNIT",
                    Pressure.mbar.toString());

            // Same pressure rule as the day branch, applied to the hourly reading.
            if (unitPres.equals(Pressure.mmHg.toString())) {
                String pressure = String.valueOf(Math.round(WeatherUtils.mbarToMmHg(hourlyItem.getPressure()))) + " " + context.getString(R.string.unit_mmHg);
                pressureItemView.setText(pressure);
            } else if (unitPres.equals(Pressure.hPa.toString())) {
                String pressure = String.valueOf(Math.round(hourlyItem.getPressure())) + " " + context.getString(R.string.unit_hPa);
                pressureItemView.setText(pressure);
            } else {
                String pressure = String.valueOf(Math.round(hourlyItem.getPressure())) + " " + context.getString(R.string.unit_mbar);
                pressureItemView.setText(pressure);
            }

            String unitPrecip = SharedPreference.getString(context, "PRECIPITATION_UNIT",
                    Precipitation.mm.toString());
            // Millimetres is again the default; any other stored value keeps the raw inch figure.
            if (unitPrecip.equals(Precipitation.mm.toString())) {
                precipitation = df.format(WeatherUtils.inchToMm(hourlyItem.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm);
                precipitationItemView.setText(precipitation);
            } else {
                precipitation = df.format(hourlyItem.getPrecipIntensity()) + " " + context.getString(R.string.unit_in);
                precipitationItemView.setText(precipitation);
            }

            String unitWindSpeed = SharedPreference.getString(context, "WIND_SPEED_UNIT",
                    WindSpeed.Kmh.toString());

            // Wind speed uses the same three-way unit choice, with mph for any unrecognised stored
            // value.
            if (unitWindSpeed.equals(WindSpeed.Kmh.toString())) {
                String windSpeed = Math.round(WeatherUtils.mphToKmh(hourlyItem.getWindSpeed())) + " " + context.getString(R.string.distance_km);
                windSpeedItemView.setText(windSpeed);
            } else if (unitWindSpeed.equals(WindSpeed.Ms.toString())) {
                String windSpeed = Math.round(WeatherUtils.mphToMs(hourlyItem.getWindSpeed())) + " " + context.getString(R.string.distance_ms);
                windSpeedItemView.setText(windSpeed);
            } else {
                String windSpeed = Math.round(hourlyItem.getWindSpeed()) + " " + context.getString(R.string.distance_mi);
                windSpeedItemView.setText(windSpeed);
            }

            // The hour is shown as a clock time in the user's 12- or 24-hour format; the date goes
            // on its own line.
            if (!is12HourFormat(context)) {
                timeView.setText(DateFormatter.formatTime(hourlyItem.getTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                timeView.setText(DateFormatter.formatTime(hourlyItem.getTime() * 1000L, timeOffset, "hh:mm a"));
            }

            // The date is formatted in the same zone as the time line above.
            itemDateView.setText(DateFormatter.formatTime(hourlyItem.getTime() * 1000L, timeOffset,
                    WeatherUtils.getDateFormat(context)));
            // Percent values here also carry a space before the sign, matching the day branch.
            cloudItemView.setText(String.valueOf(Math.round(hourlyItem.getCloudCover() * 100.0)) + " %");
            humidityItemView.setText(String.valueOf(Math.round(hourlyItem.getHumidity() * 100.0)) + " %");

            windDirectionView.setText(WeatherUtils.getWindDirection(hourlyItem.getWindBearing(), context));
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(WeatherUtils.getPrecipTypeName(context, hourlyItem.getPrecipType())).append(")");

            try {
                float p = Float.parseFloat(hourlyItem.getPrecipProbability() == null ? "0"
                        : hourlyItem.getPrecipProbability()) * 100;
                sb.append(" ").append((int) p);
            } catch (NumberFormatException e) {
                sb.append(" 0");
            }

            sb.append("%");
            rainChanceItemView.setText(sb.toString().trim());

            // Ozone is shown unrounded, as in the day branch.
            ozoneView.setText(hourlyItem.getOzone() + " " + context.getString(R.string.unit_dobson));
            icon = WeatherUtils.getWeatherIcon(hourlyItem.getIcon());
            if (hourlyItem.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }
        }

        // Applied once after both branches, so each path only has to choose the resource id.
        weatherImage.setImageResource(icon);

        // The detach runs after filling but before setContentView, the step that needs the root to
        // have no parent.
        if (hourlyItemView.getParent() != null) {
            ((ViewGroup) hourlyItemView.getParent()).removeAllViews();
        }

        // Creating the dialog and setting its width work the same way as in the other two methods.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hourlyItemView);
        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        // Reassigned on each call so the shared button dismisses the dialog made by this call.
        closeItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        });
    }

    /**
     * The flag is stored as a string. parseBoolean returns true only for "true" in any letter
     * case, so a missing or other value means Celsius.
     */
    public boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Parsed the same way; anything but "true" selects the 24-hour "HH:mm" pattern.
     */
    public boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }
}
