/*
 * Binds one RecyclerView row per DataHour, showing a weather icon, the temperature in the chosen
 * unit, and the hour in 24- or 12-hour style, formatted with the stored time offset. A row click
 * goes to the optional OnViewToggleListener. Every touch on the row also reports its position to
 * the OnItemPositionListener, and normal click handling then continues. Display options are fixed
 * at construction.
 */
package com.weather.with.background.widget.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.weather.callbacks.OnItemPositionListener;
import com.weather.with.background.widget.weather.callbacks.OnViewToggleListener;

import java.util.ArrayList;

/*
 * adapter for params item hour
 */
public class HourlyAdapter extends RecyclerView.Adapter {

    /**
     * The initializer is always replaced by the constructor argument, which is passed to
     * DateFormatter for each hour.
     */
    private int timeOffset = 0;
    protected Context context;

    private OnViewToggleListener toggleListener;
    private OnItemPositionListener touchListener;
    private ArrayList<DataHour> hours;
    private boolean use12Hour, useFahrenheit;

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean useFahrenheit,
                         boolean use12Hour, OnViewToggleListener listener,
                         OnItemPositionListener touchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.toggleListener = listener;
        this.touchListener = touchListener;
    }

    public HourlyViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourlyViewHolder(view);
    }

    public void bindHolder(final HourlyViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        int imageIconId = WeatherUtils.getWeatherIcon(hour.getIcon());

        String summary = hour.getSummary();
        // Same case-sensitive Humid override as the day list: a matching summary shows the
        // humidity drawable instead of the mapped icon. The summary must be non-null.
        if (summary.contains("Humid")) {
            imageIconId = R.drawable.humidity;
        }

        holder.iconView.setImageResource(imageIconId);

        // Values are in Fahrenheit and are shown as they are when useFahrenheit is set. Celsius is
        // converted on each bind and then rounded, e.g. 70.5 becomes 21.39, shown as 21.
        if (useFahrenheit) {
            holder.tempView.setText(String.valueOf(Math.round(
                            hour.getTemperature())
            ));
        } else {
            holder.tempView.setText(String.valueOf(Math.round(
                    WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }


        if (!use12Hour) {
            // The timestamp is multiplied by 1000L, treating it as seconds, and is formatted with
            // the 24-hour pattern.
            holder.timeView.setText(DateFormatter.formatTime(
                    hour.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            // The 12-hour pattern adds an AM/PM marker. The text is set once here, then read back
            // and set again on the next line.
            holder.timeView.setText(DateFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "hh:mm a"));
            // Every period is removed from the formatted text, so a marker written with periods,
            // such as p.m., becomes pm.
            holder.timeView.setText(holder.timeView.getText().toString().replaceAll("\\.", ""));
        }

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleListener != null) {
                    toggleListener.onViewToggle(v, false);
                }
            }
        });

        // Runs for every touch event, down, move and up alike, each time with the bound position.
        // Returning false leaves the event unconsumed, so the click listener above still fires.
        // touchListener must be non-null here.
        holder.rowLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchListener.onItemPosition(v, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;
        public TextView tempView;
        public ImageView iconView;
        /**
         * Private, yet bindHolder in the enclosing class can still use it, because Java lets an
         * outer class reach its inner class's private members.
         */
        private LinearLayout rowLayout;

        public HourlyViewHolder(View view) {
            super(view);
            timeView = (TextView) view.findViewById(R.id.tvHourItem);
            tempView = (TextView) view.findViewById(R.id.tvTemperature);
            iconView = (ImageView) view.findViewById(R.id.ivIconHourly);
            rowLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only HourlyViewHolder instances.
        bindHolder((HourlyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
