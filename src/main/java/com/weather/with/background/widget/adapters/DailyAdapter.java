/*
 * Feeds a RecyclerView with one row per DataDay. Each row shows the weekday of the day's timestamp
 * in the given time zone and the icon mapped from its icon code. Tapping the weekday label reports
 * the row position to the optional OnItemCheckListener. The RecyclerView callbacks forward to
 * createHolder and bindHolder.
 */
package com.weather.with.background.widget.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.weather.DataDay;
import com.weather.with.background.widget.weather.callbacks.OnItemCheckListener;

import java.util.ArrayList;

/*
 * adapter for data daily adapter
 */
public class DailyAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private OnItemCheckListener clickListener;

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZone,
                        OnItemCheckListener clickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.clickListener = clickListener;
    }

    public DailyViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        return new DailyViewHolder(view);
    }

    public void bindHolder(final DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // The timestamp is multiplied by 1000L, which treats it as seconds and keeps the product
        // in long arithmetic. It is then formatted in timeZone with the pattern EEE.
        String date = WeatherUtils.formatTime(day.getTime() * 1000L,
                timeZone, "EEE");
        holder.dayView.setText(date);

        int imageId = WeatherUtils.getWeatherIcon(day.getIcon());
        holder.iconView.setImageResource(imageId);

        // Only the weekday label is clickable, not the whole row. The position is captured at bind
        // time, so a tap reports the index the row had when it was last bound. With a null
        // listener, taps do nothing.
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

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayView;
        public ImageView iconView;

        public DailyViewHolder(View view) {
            super(view);
            dayView = (TextView) view.findViewById(R.id.tv_day_of_week);
            iconView = (ImageView) view.findViewById(R.id.iv_summary);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only DailyViewHolder instances.
        bindHolder((DailyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
