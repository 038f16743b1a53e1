/*
 * A list adapter that builds one weather detail row per forecast entry, taking either hourly
 * DataHour items or daily DataDay items depending on whether forecastType equals the hour or the
 * day tag in WeatherGlobals. getCount and getItem use the same tag comparison to pick a list, and
 * getView inflates or reuses a row, caches its child views in a DetailViewHolder, and fills them
 * from the entry. Source temperatures are treated as Fahrenheit, precipitation as inches, wind as
 * mph and pressure as mbar, and they are converted to the units the user has stored in
 * SharedPreference. After each bind, updateDetailVisibility posts a check that reveals a detail
 * control when any value is truncated, and tapping that control opens a WeatherDialogs dialog for
 * the row's entry.
 */
package com.weather.with.background.widget.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.fragments.WeatherDialogs;
import com.weather.with.background.widget.models.Precipitation;
import com.weather.with.background.widget.models.Pressure;
import com.weather.with.background.widget.models.WindSpeed;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.weather.WeatherGlobals;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DetailsAdapter extends BaseAdapter {

    /**
     * Passed to DateFormatter.formatTime for every time and date label, and to the dialog, so all
     * shown times use the same shift.
     */
    private int timeOffset = 0;
    /**
     * Used only for the weekday name on daily rows and passed on to the dialog.
     */
    private String timeZone = "";
    private Context context;
    /**
     * Held as Object lists and cast to DataHour when used, so every element must be a DataHour
     * whenever hourly mode is active.
     */
    private ArrayList<Object> hourItems;
    /**
     * Same as hourItems, but each element is cast to DataDay in daily mode.
     */
    private ArrayList<Object> dayItems;
    /**
     * Compared with the WeatherGlobals tags on every call, so it must not be null, or equals
     * throws NullPointerException.
     */
    private String forecastType;
    private boolean useFahrenheit;
    private boolean use12HourClock;

    /**
     * Created on the first tap of any row's detail control and then reused for every later tap in
     * this adapter.
     */
    private WeatherDialogs detailFragment;

    /**
     * The lists are stored by reference, not copied, so changes the caller makes to them show up
     * on the next getCount or getView.
     */
    public DetailsAdapter(Context context, ArrayList<Object> hourItems, ArrayList<Object> dayItems, String timeZone, int timeOffset, String forecastType, boolean useFahrenheit, boolean use12HourClock) {
        this.context = context;

        this.hourItems = hourItems;
        this.dayItems = dayItems;
        this.timeOffset = timeOffset;
        this.timeZone = timeZone;

        this.forecastType = forecastType;
        this.useFahrenheit = useFahrenheit;
        this.use12HourClock = use12HourClock;

    }


    @Override
    public int getCount() {
        // The daily list is used only for the exact day tag, and any other value, including the
        // hour tag, counts the hourly list.
        if (forecastType.equals(WeatherGlobals.dayFragmentTag)) {
            return dayItems.size();
        }
        return hourItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (forecastType.equals(WeatherGlobals.dayFragmentTag)) {
            return dayItems.get(position);
        }
        return hourItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are not stable if the lists are reordered.
        return position;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;

    }


    @Override
    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {

          // Starts as null and is always assigned in one of the branches below before
          // updateDetailVisibility receives it.
          DetailViewHolder holder = null;
        if (getItemViewType(position) == 1) {

            if (convertView == null) {
                holder = new DetailViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                holder.adsContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                holder.adsContainer.removeAllViews();
                convertView.setTag(holder);
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }

            holder.adsContainer.setBackgroundDrawable(null);


        } else {


            // A null convertView means the list has no recycled row to offer, so a new row is
            // inflated and its views are looked up once and cached in the holder through setTag.
            if (convertView == null) {
                holder = new DetailViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_list_details_wethear, null);
                holder.hourText = (TextView) convertView.findViewById(R.id.tvTimeHour);
                holder.dateText = (TextView) convertView.findViewById(R.id.tvDateHourly);
                holder.humidityText = (TextView) convertView.findViewById(R.id.tvHumidity);
                holder.rainChanceText = (TextView) convertView.findViewById(R.id.tv_chance_of_rain);
                holder.ozoneText = (TextView) convertView.findViewById(R.id.tv_ozone);
                holder.precipitationText = (TextView) convertView.findViewById(R.id.tvPrecipitation);
                holder.windSpeedText = (TextView) convertView.findViewById(R.id.tvWidSpeed);
                holder.windChillText = (TextView) convertView.findViewById(R.id.tvWillChill);
                holder.dewPointText = (TextView) convertView.findViewById(R.id.tvDewPoint);
                holder.cloudCoverText = (TextView) convertView.findViewById(R.id.tvCloudCover);
                holder.pressureText = (TextView) convertView.findViewById(R.id.tvPressure);
                holder.weatherIcon = (ImageView) convertView.findViewById(R.id.ivWeather);
                holder.temperatureText = (TextView) convertView.findViewById(R.id.tvTemperature);
                holder.minTemperatureText = (TextView) convertView.findViewById(R.id.tvMinTemperature);
                holder.maxTemperatureText = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
                holder.windDirectionText = (TextView) convertView.findViewById(R.id.tvWindDrect);
                holder.dayText = (TextView) convertView.findViewById(R.id.tvDay);
                holder.unitLabel = (TextView) convertView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = (LinearLayout) convertView.findViewById(R.id.llTemperature);
                holder.minMaxTemperatureLayout = (LinearLayout) convertView.findViewById(R.id.llMinMaxTemperature);
                holder.blurView = convertView.findViewById(R.id.img_blur);
                holder.detailWeatherLayout = convertView.findViewById(R.id.ll_detail_weather_item);
                holder.detailWeatherItem = convertView.findViewById(R.id.tv_detail_weather_item);
                convertView.setTag(holder);
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }
            // Recycled rows keep the state of whatever entry they showed last, so the blur
            // overlay, the date label and the detail control are reset before the new entry is
            // applied.
            holder.blurView.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.VISIBLE);
            holder.detailWeatherLayout.setVisibility(View.GONE);

            // Up to five decimals, with trailing zeros dropped: 1.25 shows as "1.25" and 2.0 as
            // "2".
            DecimalFormat precipitationFormat = new DecimalFormat("#0.#####");
            // The listener is replaced on every bind and captures this call's position, so a
            // recycled row opens the dialog for the entry it shows now.
            holder.detailWeatherItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataHour dataHour = null;
                    DataDay dataDay = null;
                    if (detailFragment == null) {
                        detailFragment = new WeatherDialogs();
                    }

                    // Exactly one of dataHour and dataDay is filled, depending on the mode, and
                    // both stay null if forecastType matches neither tag.
                    if (forecastType.equals(WeatherGlobals.hourFragmentTag)) {
                        dataHour = (DataHour) hourItems.get(position);
                    } else if (forecastType.equals(WeatherGlobals.dayFragmentTag)) {
                        dataDay = (DataDay) dayItems.get(position);

                    }
                    detailFragment.showHourlyDialog(context, dataDay, dataHour, timeOffset, timeZone);

                }
            });
            // Fallback icon, used only if neither mode branch below sets an icon.
            int imageId = R.drawable.ic_cloudy_max;

            if (forecastType.equals(WeatherGlobals.hourFragmentTag)) {
                DataHour hourData = (DataHour) hourItems.get(position);
                convertView.setBackgroundResource(WeatherUtils.getBackgroundResource(hourData.getIcon()));
                // The blur overlay is shown only when the icon string is exactly "cloudy", and
                // getIcon must not return null here.
                if (hourData.getIcon().equals("cloudy")) {
                    holder.blurView.setVisibility(View.VISIBLE);
                } else {
                    holder.blurView.setVisibility(View.GONE);
                }
                holder.dayText.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxTemperatureLayout.setVisibility(View.GONE);
                // Builds "(type) NN%", where the probability string is a fraction from 0 to 1 that
                // is scaled by 100 and truncated by the int cast: "0.37" gives 37 and "0.999"
                // gives 99.
                StringBuilder rainTextBuilder = new StringBuilder();
                rainTextBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, hourData.getPrecipType())).append(")");
                try {

                    // A null probability is parsed as "0", and text that cannot be parsed falls
                    // into the catch, so both show 0%.
                    rainTextBuilder.append(" ").append((int) (100 * Float.parseFloat(hourData.getPrecipProbability() == null ? "0" : hourData.getPrecipProbability())));
                } catch (NumberFormatException ex) {
                    rainTextBuilder.append(" ").append(0);
                }
                rainTextBuilder.append("%");
                holder.rainChanceText.setText(rainTextBuilder.toString().trim());


                // Fahrenheit values are shown as they are, rounded to whole degrees, while Celsius
                // goes through fahrenheitToCelsius first, and the unit label is set to match.
                if (useFahrenheit) {
                    holder.dewPointText.setText(String.valueOf(Math.round(hourData.getDewPoint())));
                    holder.windChillText.setText(String.valueOf(Math.round(hourData.getApparentTemperature())));
                    holder.temperatureText.setText(String.valueOf(Math.round(hourData.getTemperature())));
                    holder.unitLabel.setText("F");
                } else {
                    holder.dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourData.getDewPoint()))));
                    holder.windChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourData.getApparentTemperature()))));
                    holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourData.getTemperature()))));
                    holder.unitLabel.setText("C");
                }


                // The precipitation unit defaults to mm when nothing is stored, and any stored
                // value other than mm shows the raw inch value.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(precipitationFormat.format(WeatherUtils.inchToMm(hourData.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
                } else {
                    holder.precipitationText.setText(precipitationFormat.format(hourData.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                }


                // The wind unit defaults to km/h, and m/s is checked second, while any other
                // stored value shows the raw mph value with the mile label.
                if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    holder.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(hourData.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                    holder.windSpeedText.setText(Math.round(WeatherUtils.mphToMs(hourData.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
                } else {
                    holder.windSpeedText.setText(Math.round(hourData.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
                }


                // The pressure unit defaults to mbar, and hPa shows the same number under a
                // different label, since one hPa equals one mbar, while only mmHg is converted.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(hourData.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(hourData.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressureText.setText(String.valueOf(Math.round(hourData.getPressure())) + " " + context.getString(R.string.unit_mbar));
                }


                if (!use12HourClock) {
                    // getTime is multiplied by 1000L, treating it as seconds and turning it into
                    // milliseconds, and the L keeps the product in long arithmetic.
                    holder.hourText.setText(DateFormatter.formatTime(hourData.getTime() * 1000L, timeOffset, "HH:mm"));
                } else {
                    // Dots are stripped from the 12-hour text, so a locale marker such as "a.m."
                    // becomes "am".
                    holder.hourText.setText(DateFormatter.formatTime(hourData.getTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
                }
                holder.dateText.setText(DateFormatter.formatTime(hourData.getTime() * 1000L, timeOffset, WeatherUtils.getDateFormat(context)));
                // Cloud cover is a fraction scaled to a rounded percentage, so 0.456 shows as "46
                // %", and humidity below works the same way.
                holder.cloudCoverText.setText(Math.round(hourData.getCloudCover() * 100.0) + " %");
                holder.humidityText.setText(Math.round(hourData.getHumidity() * 100.0) + " %");
                holder.windDirectionText.setText(WeatherUtils.getWindDirection(hourData.getWindBearing(), context));
                holder.ozoneText.setText(hourData.getOzone() + " " + context.getString(R.string.unit_dobson));
                // The icon comes from the icon string, but a summary containing "Humid" (the match
                // is case-sensitive) replaces it with the humidity drawable.
                imageId = WeatherUtils.getWeatherIcon(hourData.getIcon());

                if (hourData.getSummary().contains("Humid")) {
                    imageId = R.drawable.humidity;
                }

            }

            // This is a separate if rather than an else, so it runs independently of the hourly
            // branch, and the two tags select only one of them.
            if (forecastType.equals(WeatherGlobals.dayFragmentTag)) {
                DataDay dailyData = (DataDay) dayItems.get(position);
                holder.dayText.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                // Daily rows show a min/max pair instead of the single temperature, so the two
                // temperature layouts swap visibility.
                holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(WeatherUtils.getBackgroundResource(dailyData.getIcon()));
                StringBuilder rainTextBuilder = new StringBuilder();
                rainTextBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, dailyData.getPrecipType())).append(")");
                try {

                    rainTextBuilder.append(" ").append((int) (100 * Float.parseFloat(dailyData.getPrecipProbability() == null ? "0" : dailyData.getPrecipProbability())));
                } catch (NumberFormatException ex) {
                    rainTextBuilder.append(" ").append(0);
                }
                rainTextBuilder.append("%");
                holder.rainChanceText.setText(rainTextBuilder.toString().trim());

                if (useFahrenheit) {
                    // The wind-chill field shows the day's maximum apparent temperature.
                    holder.windChillText.setText(String.valueOf(Math.round(dailyData.getApparentTemperatureMax())));
                    holder.dewPointText.setText(String.valueOf(Math.round(dailyData.getDewPoint())));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(dailyData.getTemperatureMax())));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(dailyData.getTemperatureMin())));

                } else {
                    holder.windChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getApparentTemperatureMax()))));
                    holder.dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getDewPoint()))));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMax()))));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyData.getTemperatureMin()))));

                }

                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(precipitationFormat.format(WeatherUtils.inchToMm(dailyData.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
                } else {
                    holder.precipitationText.setText(precipitationFormat.format(dailyData.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                }


                if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                    holder.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(dailyData.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                    holder.windSpeedText.setText(Math.round(WeatherUtils.mphToMs(dailyData.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
                } else {
                    holder.windSpeedText.setText(Math.round(dailyData.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
                }


                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(dailyData.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(dailyData.getPressure())) + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressureText.setText(String.valueOf(Math.round(dailyData.getPressure())) + " " + context.getString(R.string.unit_mbar));
                }

                holder.cloudCoverText.setText(Math.round(dailyData.getCloudCover() * 100.0) + " %");
                // Daily rows reuse the hourly labels: the day label is cleared, the date label
                // shows the weekday name computed with timeZone, and the time label shows the
                // formatted date computed with timeOffset.
                String dayOfWeek = WeatherUtils.getDayName(dailyData.getTime(), timeZone, context);
                holder.dayText.setText("");
                holder.dateText.setText(dayOfWeek);

                holder.hourText.setText(DateFormatter.formatTime(dailyData.getTime() * 1000L, timeOffset, WeatherUtils.getDateFormat(context)));
                holder.humidityText.setText(Math.round(dailyData.getHumidity() * 100.0) + " %");
                holder.temperatureText.setVisibility(View.GONE);
                holder.windDirectionText.setText(WeatherUtils.getWindDirection(dailyData.getWindBearing(), context));
                holder.ozoneText.setText(dailyData.getOzone() + " " + context.getString(R.string.unit_dobson));
                imageId = WeatherUtils.getWeatherIcon(dailyData.getIcon());
                if (dailyData.getSummary().contains("Humid")) {
                    imageId = R.drawable.humidity;
                }


            }


            // Applied once after both branches, so the last assignment to imageId wins.
            holder.weatherIcon.setImageResource(imageId);
        }
        // Runs for every row, even when the holder came from the recycled tag, so the detail
        // control is reevaluated for the new content.
        updateDetailVisibility(holder);


        return convertView;

    }

    /**
     * Hides the detail control at once, then shows it again only if at least one of ten value
     * fields is truncated, so the dialog is offered only when some text does not fit.
     */
    public void updateDetailVisibility(final DetailViewHolder holder) {

        if (holder != null) {
            holder.detailWeatherLayout.setVisibility(View.GONE);
            // A Handler created here uses the looper of the thread calling getView, so the check
            // runs as a later message after the row has been returned to the list, not during the
            // bind.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (WeatherUtils.isTextEllipsized(holder.humidityText) || WeatherUtils.isTextEllipsized(holder.rainChanceText) || WeatherUtils.isTextEllipsized(holder.precipitationText) || WeatherUtils.isTextEllipsized(holder.windSpeedText) || WeatherUtils.isTextEllipsized(holder.windChillText) || WeatherUtils.isTextEllipsized(holder.dewPointText) || WeatherUtils.isTextEllipsized(holder.cloudCoverText) || WeatherUtils.isTextEllipsized(holder.pressureText)
                            || WeatherUtils.isTextEllipsized(holder.ozoneText) || WeatherUtils.isTextEllipsized(holder.windDirectionText)) {
                        holder.detailWeatherLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Caches the looked-up child views of one row so that binding avoids findViewById, and it is
     * stored on the row with setTag. adsContainer is set only in the other layout branch, and the
     * weather fields only in the detail layout.
     */
    public class DetailViewHolder {
        View blurView;
        TextView hourText;
        TextView dateText;
        TextView humidityText;
        TextView temperatureText;
        TextView windDirectionText;
        ImageView weatherIcon;
        TextView dayText;
        TextView maxTemperatureText;
        TextView minTemperatureText;
        LinearLayout temperatureLayout;
        LinearLayout minMaxTemperatureLayout;
        TextView unitLabel;
        TextView rainChanceText;
        TextView precipitationText;
        TextView windSpeedText;
        TextView windChillText;
        TextView ozoneText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        ViewGroup adsContainer;
        View detailWeatherLayout;
        View detailWeatherItem;
    }
}
