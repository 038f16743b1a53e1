/*
 * Fills a temperature legend list in which each RadarModel row shows its minimum and maximum
 * temperature and a background colour chosen by the row's position. Values are stored in Celsius.
 * When the settings unit is anything other than "C" (case-insensitive), WeatherUtils converts and
 * formats them, and they are rounded in between, before display. The holder caches the two labels
 * and the coloured layout, so binding only sets text and colour.
 */
package com.weather.with.background.widget.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.models.AppSettings;
import com.weather.with.background.widget.models.radar.RadarModel;
import com.weather.with.background.widget.utils.WeatherUtils;

import java.util.List;

public class TemperatureAdapter extends RecyclerView.Adapter<TemperatureAdapter.TemperatureViewHolder> {
  private Context context;
  private List<RadarModel> radarModels;
  private AppSettings settings;

  public TemperatureAdapter(Context context, List<RadarModel> radarModels, AppSettings settings) {
    this.context = context;
    this.radarModels = radarModels;
    this.settings = settings;
  }

  @Override
  public TemperatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart, parent, false);
    TemperatureViewHolder vh = new TemperatureViewHolder(v);
    return vh;
  }

  @Override
  public void onBindViewHolder(final TemperatureViewHolder holder, final int position) {
    // Celsius values are shown as their raw string form, without WeatherUtils formatting.
    if (settings.temperature.equalsIgnoreCase("C")) {
      holder.minTemperatureText.setText(radarModels.get(position).minTemperature+"");
      holder.maxTemperatureText.setText(radarModels.get(position).maxTemperature+"");
    } else {
      // Math.round rounds halves up, so a converted 67.5 becomes 68 before formatting.
      long minTem = Math.round(WeatherUtils.celsiusToFahrenheit(radarModels.get(position).minTemperature));
      long maxTem = Math.round(WeatherUtils.celsiusToFahrenheit(radarModels.get(position).maxTemperature));
      String minText = WeatherUtils.formatTemperature(minTem);
      String maxText = WeatherUtils.formatTemperature(maxTem);

      holder.minTemperatureText.setText(minText);
      holder.maxTemperatureText.setText(maxText);
    }

    // Positions fall into bands, mostly of three rows: 0-2, 3-5, 6-8, 9-11, 12-14, 15-17, then
    // 18-19 (two rows), 20-22, 23-25 and 26-30. For example, position 7 takes temp_color7. A
    // position above 30 matches no branch, so no colour is set for it here.
    if (position >= 0 && position < 3) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.temp_color3));
    } else if (position < 6) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.temp_color5));
    } else if (position < 9) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.temp_color7));
    } else if (position < 12) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.temp_color9));
    } else if (position < 15) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.color11));
    } else if (position < 18) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.color13));
    } else if (position < 20) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.color15));
    } else if (position < 23) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.color16));
    } else if (position < 26) {
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.color17));
    } else if (position <= 30){
      holder.chartLayout.setBackgroundColor(context.getResources().getColor(R.color.color18));
    }
  }

  @Override
  public int getItemCount() {
    // One row per RadarModel, read from the list reference passed in, so the owner's list decides
    // the count.
    return radarModels.size();
  }

  public class TemperatureViewHolder extends RecyclerView.ViewHolder {
    LinearLayout chartLayout;
    TextView minTemperatureText;
    TextView maxTemperatureText;

    public TemperatureViewHolder(View itemView) {
      super(itemView);
      minTemperatureText = itemView.findViewById(R.id.tv_temperature_chart_left);
      maxTemperatureText = itemView.findViewById(R.id.tv_temperature_chart_right);
      chartLayout = itemView.findViewById(R.id.ll_temperature_chart);
    }
  }
}
