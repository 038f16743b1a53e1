/*
 * Shows the radar types as clickable rows and highlights the row whose type matches the stored
 * selection. That row gets the active icon, the active background and black text, and the other
 * rows get the plain icon, background and white text. A tap only forwards the bound RadarType to
 * the RadarTypeListener, and the owner calls setSelectedType to move the highlight.
 */
package com.weather.with.background.widget.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.activities.radar.view.RadarTypeListener;
import com.weather.with.background.widget.models.radar.RadarType;

import java.util.List;

public class DropMenuAdapter extends RecyclerView.Adapter<DropMenuAdapter.DropMenuViewHolder> {

  private Context context;
  private List<RadarType> radarTypes;
  /**
   * Type key of the highlighted row, compared case-insensitively with each RadarType.type, so
   * "Rain" and "rain" both match; a value that matches no row leaves every row unhighlighted.
   */
  private String selectedType;
  private RadarTypeListener listener;

  public DropMenuAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType) {
    this.context = context;
    this.radarTypes = radarTypes;
    this.listener = listener;
    this.selectedType = selectedType;
  }

  public void setSelectedType(String selectedType) {
    this.selectedType = selectedType;
    // Rebinds every row, because both the old and the new highlighted rows must be redrawn.
    notifyDataSetChanged();
  }

  @Override
  public DropMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
    DropMenuViewHolder vh = new DropMenuViewHolder(v);
    return vh;
  }

  @Override
  public void onBindViewHolder(final DropMenuViewHolder holder, final int position) {
    final RadarType radarType = radarTypes.get(position);
    holder.labelText.setText(radarType.title);

    if (radarType.type.equalsIgnoreCase(selectedType)) {
      holder.iconView.setImageResource(radarType.iconActive);
      holder.itemLayout.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
      holder.labelText.setTextColor(context.getResources().getColor(R.color.black));
    } else {
      holder.iconView.setImageResource(radarType.icon);
      holder.itemLayout.setBackgroundResource(R.drawable.bg_item_drop_radar);
      holder.labelText.setTextColor(context.getResources().getColor(R.color.white));
    }

    // The click listener is set again on each bind, so a recycled row forwards the type at its
    // current position.
    holder.itemLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onRadarTypeSelected(radarType);
      }
    });
  }

  @Override
  public int getItemViewType(int position) {
    // A single view type, so every row uses item_menu_drop.
    return 0;
  }

  @Override
  public int getItemCount() {
    return radarTypes.size();
  }

  public class DropMenuViewHolder extends RecyclerView.ViewHolder {
    TextView labelText;
    ImageView iconView;
    ViewGroup itemLayout;

    public DropMenuViewHolder(View itemView) {
      super(itemView);
      labelText = itemView.findViewById(R.id.tv_type_map_radar);
      iconView = itemView.findViewById(R.id.iv_type_map_radar);
      itemLayout = itemView.findViewById(R.id.view_type_radar_item);
    }
  }
}
