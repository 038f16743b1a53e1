/*
 * Builds the radar-type drop menu by loading the available types and the saved choice, then
 * showing them in a two-column grid through DropMenuAdapter, with itself as the adapter's
 * listener. A pick is accepted only when a network connection is present. The pick is then saved
 * to preferences, highlighted in the grid and passed to RadarActivity.
 */
package com.weather.with.background.widget.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.activities.radar.RadarActivity;
import com.weather.with.background.widget.activities.radar.adapter.DropMenuAdapter;
import com.weather.with.background.widget.base.BaseFrameView;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.radar.RadarType;
import com.weather.with.background.widget.radar.RadarSelector;

import java.util.ArrayList;
import java.util.List;

public class DropMenuView extends BaseFrameView implements RadarTypeListener {

    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    private RadarActivity radarActivity;
    private DropMenuAdapter adapter;
    private List<RadarType> radarTypes = new ArrayList<>();
    private String selectedType = "";

    public DropMenuView(Context context, RadarActivity radarActivity) {
        super(context);
        this.radarActivity = radarActivity;
        this.context = context;
        initView();
    }

    public void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);
        // Types and selection must be loaded before setupViews, because the adapter is built from
        // the current list and selectedType.
        loadRadarTypes();
        setupViews();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarSelector.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // With no saved choice, the first type becomes the default and is written back, so this
        // path needs at least one type in the list.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setupViews() {
        adapter = new DropMenuAdapter(context, radarTypes, this, selectedType);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // When offline, the tap only shows a toast, and the saved type and the highlight stay as
        // they were.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        } else {
            selectedType = type.type;
            // Saved before the activity is told, so the preference already holds the new type when
            // RadarActivity reacts.
            PreferenceHelper.setRadarType(context, selectedType);
            adapter.setSelectedType(selectedType);
            radarActivity.onRadarTypeSelected(type);
        }
    }
}
