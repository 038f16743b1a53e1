/*
 * Fills a RecyclerView with one daily bar per BarChartItem. Each row shows the item's max and min
 * temperatures and an image whose height is scaled by progress over progressMax. The RecyclerView
 * callbacks only cast and forward to createHolder and bindHolder, so those two hold the row logic.
 * The item list is kept by reference, so getItemCount reports whatever the caller's list holds
 * when the RecyclerView asks.
 */
package com.weather.with.background.widget.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.models.BarChartItem;

import java.util.List;

/*
 * adapter for params of chart bar
 */
public class BarChartAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Assigned by reference in the constructor, so later changes to the caller's list show up here
     * once the adapter is notified.
     */
    private List<BarChartItem> items;

    public class BarChartViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTempView;
        public TextView minTempView;
        public ImageView chartView;

        public BarChartViewHolder(View view) {
            super(view);
            maxTempView = (TextView) view.findViewById(R.id.tv_temp_max);
            minTempView = (TextView) view.findViewById(R.id.tv_temp_min);
            chartView = (ImageView) view.findViewById(R.id.iv_chart_item_daily);
        }
    }

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    public BarChartViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching it, so the parent's layout params apply
        // while RecyclerView does the attaching.
        View view = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
        return new BarChartViewHolder(view);
    }

    public void bindHolder(final BarChartViewHolder holder, int position) {
        // show min and max temperature, with a degree sign on API 21+
        StringBuilder max = new StringBuilder();
        StringBuilder min = new StringBuilder();
        // A leading space is added and then removed by trim below, so the shown text starts with
        // the number itself; e.g. a max of 28 shows as 28.
        max.append(" ").append(items.get(position).max);
        min.append(" ").append(items.get(position).min);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            max.append("\u1d52");
            min.append("\u1d52");
        }

        holder.minTempView.setText(min.toString().trim());
        holder.maxTempView.setText(max.toString().trim());

        // Height is set on every bind because rows are recycled; a reused view would otherwise
        // keep the previous item's bar height.
        setBarHeight(holder.chartView, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // bar height is proportional to progress within a 165dp range
    private void setBarHeight(View view, BarChartItem item) {
        try {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) view.getLayoutParams();
            // Converts the 165dp full-bar height to pixels for this screen before scaling.
            int height = UtilsLib.convertDPtoPixel(context, 165);
            // Integer math, multiplying first: if 165dp converts to 330px, progressMax 7 and
            // progress 3 give 330 * 3 = 990, then 990 / 7 = 141. A progressMax of 0 throws
            // ArithmeticException, which is caught below.
            params.height = height * item.progress / item.progressMax;
            // Setting the params again is what makes the view apply the new height on its next
            // layout pass.
            view.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only produces BarChartViewHolder instances.
        bindHolder((BarChartViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
