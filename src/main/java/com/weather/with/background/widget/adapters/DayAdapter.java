/*
 * Binds one RecyclerView row per forecast DataDay, showing the localized day name, a weather icon
 * and the rounded min and max temperatures. Temperatures arrive in Fahrenheit and are either shown
 * as they are or converted to Celsius, depending on useFahrenheit. Values from 0 to 9 are padded
 * with a leading zero. A tap on the row goes to the OnViewToggleListener, and a tap on the day
 * name goes to the OnItemCheckListener with the row position. When that click listener is present,
 * the day name is underlined to show it can be tapped.
 */
package com.weather.with.background.widget.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.weather.callbacks.OnItemCheckListener;
import com.weather.with.background.widget.weather.callbacks.OnViewToggleListener;

import java.util.ArrayList;

/**
 * adapter for the list of forecast days
 */
public class DayAdapter extends RecyclerView.Adapter {
    /**
     * Protected, unlike the other fields, so subclasses can reach the context.
     */
    protected Context context;
    private OnViewToggleListener toggleListener;
    private OnItemCheckListener clickListener;
    private ArrayList<DataDay> days;
    private String timeZone;
    /**
     * Fixed at construction; the class has no setter for it, so a change of unit needs a new
     * adapter.
     */
    private boolean useFahrenheit;

    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean useFahrenheit,
                      OnViewToggleListener listener, OnItemCheckListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.useFahrenheit = useFahrenheit;
        this.toggleListener = listener;
        this.clickListener = clickListener;
    }

    public DayViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the stored one, so the row picks up the
        // parent's theme.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(view);
    }

    public void bindHolder(final DayViewHolder holder, final int position) {
        DataDay day = days.get(position);

        // getDayName receives the raw timestamp with the time zone and context; unlike
        // DailyAdapter, no conversion to milliseconds happens here.
        String date = WeatherUtils.getDayName(day.getTime(),
                timeZone, context);

        // underline the day when it can be clicked
        if (clickListener != null) {
            // Html.fromHtml with a mode flag exists only from API 24, so older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayView.setText(Html.fromHtml("<u>" + date + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayView.setText(Html.fromHtml("<u>" + date + "</u>"));
            }
        } else {
            holder.dayView.setText(date);
        }

        int imageIconId = WeatherUtils.getWeatherIcon(day.getIcon());

        String summary = day.getSummary();

        // Any summary containing Humid, case-sensitive, replaces the mapped icon with the humidity
        // drawable. The summary must be non-null.
        if (summary.contains("Humid")) {
            imageIconId = R.drawable.humidity;
        }

        holder.iconView.setImageResource(imageIconId);

        // Rounded first, so the padding test matches the number that is displayed. Math.round on a
        // double returns a long; e.g. 9.6 rounds to 10 and is not padded, while 9.4 rounds to 9
        // and shows as 09.
        long maxF = Math.round(day.getTemperatureMax());
        long minF = Math.round(day.getTemperatureMin());
        long maxC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        // display min and max temperature fahrenheit: the values are already in Fahrenheit
        if (this.useFahrenheit) {
            // Only 0 through 9 get a leading zero; negatives such as -4 and values of 10 or more
            // are shown unchanged.
            if (minF < 10 && minF >= 0) {
                holder.minView.setText("0"
                        + Math.round(day.getTemperatureMin()));
            } else {
                holder.minView.setText(""
                        + Math.round(day.getTemperatureMin()));
            }

            if (maxF < 10 && maxF >= 0) {
                holder.maxView.setText("0"
                        + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxView.setText(""
                        + Math.round(day.getTemperatureMax()));
            }
        } else {
            // display min and max temperature celsius
            if (maxC < 10 && maxC >= 0) {
                // The same padding rule applies to the converted value, e.g. 41 °F converts to 5
                // and shows "05".
                holder.maxView.setText("0"
                        + Math.round(WeatherUtils.fahrenheitToCelsius(day
                        .getTemperatureMax())));
            } else {
                holder.maxView
                        .setText(""
                                + Math.round(WeatherUtils.fahrenheitToCelsius(day
                                .getTemperatureMax())));
            }

            if (minC < 10 && minC >= 0) {
                holder.minView.setText("0"
                        + Math.round(WeatherUtils.fahrenheitToCelsius(day
                        .getTemperatureMin())));
            } else {
                holder.minView.setText(""
                        + Math.round(WeatherUtils.fahrenheitToCelsius(day
                        .getTemperatureMin())));
            }
        }

        // A row tap always passes false to the toggle listener; with a null listener the tap does
        // nothing.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleListener != null) {
                    toggleListener.onViewToggle(v, false);
                }
            }
        });

        // The day name has its own listener, so a tap on it reports the bound position to
        // clickListener instead of reaching the row's toggle listener.
        holder.dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemCheck(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayView;
        public TextView minView;
        public TextView maxView;
        public ImageView iconView;
        public RelativeLayout rowLayout;

        public DayViewHolder(View view) {
            super(view);
            dayView = (TextView) view.findViewById(R.id.tvDayItem);
            minView = (TextView) view.findViewById(R.id.tvMinTemperature);
            maxView = (TextView) view.findViewById(R.id.tvMaxTemperature);
            iconView = (ImageView) view.findViewById(R.id.ivIconDay);
            rowLayout = (RelativeLayout) view.findViewById(R.id.rl_day);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only DayViewHolder instances.
        bindHolder((DayViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
