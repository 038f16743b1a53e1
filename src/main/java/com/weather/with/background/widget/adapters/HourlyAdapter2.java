/*
 * A RecyclerView adapter that shows one compact cell per DataHour, with an icon and a time label
 * formatted with the list's time offset in a 24-hour or 12-hour clock. onCreateViewHolder and
 * onBindViewHolder delegate to the typed createHourViewHolder and bindHourViewHolder. Each bind
 * widens the time label to fit the clock format, forwards cell clicks to an OnViewToggleListener,
 * and reports the touched cell's position to an OnItemPositionListener.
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

import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.DateFormatter;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.weather.DataHour;
import com.weather.with.background.widget.weather.callbacks.OnItemPositionListener;
import com.weather.with.background.widget.weather.callbacks.OnViewToggleListener;

import java.util.ArrayList;

public class HourlyAdapter2 extends RecyclerView.Adapter
{

    protected Context context;
    public int selectedPosition = 0;
    private ArrayList<DataHour> hours;
    private boolean useFahrenheit;
    private boolean use12HourClock;
    /**
     * Passed to DateFormatter.formatTime so that hour labels are shifted consistently.
     */
    private int timeOffset=0;
    private OnViewToggleListener clickListener;
    private OnItemPositionListener touchListener;

    public HourlyAdapter2(Context ctx, ArrayList<DataHour> hourData, int listTimeOffset, boolean isFahrenheit, boolean isUse12HourClock, OnViewToggleListener clickListener, OnItemPositionListener touchListener) {
        super();
        context = ctx;
        timeOffset=listTimeOffset;
        hours = hourData;
        use12HourClock = isUse12HourClock;
        useFahrenheit = isFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public class HourViewHolder extends RecyclerView.ViewHolder {

        public TextView hourText;
        public ImageView iconView;
        private LinearLayout hourLayout;

        public HourViewHolder(final View itemView) {
            super(itemView);
            hourText = (TextView) itemView.findViewById(R.id.tvHourItem);
            iconView = (ImageView) itemView.findViewById(R.id.ivIconHourly);
            hourLayout = (LinearLayout) itemView.findViewById(R.id.ll_hour);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHourViewHolder is the only source of holders for this
        // adapter.
        bindHourViewHolder((HourViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHourViewHolder(parent, viewType);
    }

    public HourViewHolder createHourViewHolder(final ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, since RecyclerView
        // attaches the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hourly, parent, false);
        return new HourViewHolder(v);
    }

    public void bindHourViewHolder(final HourViewHolder holder, final int position) {

        DataHour hour = hours.get(position);
        holder.iconView.setImageResource(WeatherUtils.getWeatherIcon(hour.getIcon()));
        // The cast requires the time label's parent to be a LinearLayout, and the width is changed
        // in place and then reapplied through setLayoutParams.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.hourText.getLayoutParams();
        if (!use12HourClock) {
            // Gives 50dp for "HH:mm" and 70dp for the longer 12-hour text with its am/pm suffix.
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.hourText.setText(DateFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context, 70);
            // Lowercases the text and strips dots, so "09:30 PM" becomes "09:30 pm" and "a.m."
            // becomes "am".
            holder.hourText.setText(DateFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }
        holder.hourText.setLayoutParams(layoutParams);

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always passes false as the toggle flag, and the click is ignored when no
                // listener was given.
                if (clickListener != null)
                    clickListener.onViewToggle(view, false);
            }
        });
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Reports the position captured at bind time on every touch event, and returning
                // false leaves the event unconsumed, so the click listener above still fires.
                touchListener.onItemPosition(view, position);//When u trigered the event
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
