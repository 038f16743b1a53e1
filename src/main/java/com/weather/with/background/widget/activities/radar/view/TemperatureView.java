/*
 * Shows a collapsible temperature legend on the radar screen. Setup fetches the RadarModel list
 * from RadarConfig and binds it to a vertical TemperatureAdapter list. It labels the unit as
 * degrees F when the settings unit is "F" and degrees C otherwise. A click on the toggle button
 * flips the collapsed flag, swaps the button icon, and slides the container out or back in.
 */
package com.weather.with.background.widget.activities.radar.view;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.activities.radar.RadarActivity;
import com.weather.with.background.widget.activities.radar.adapter.TemperatureAdapter;
import com.weather.with.background.widget.base.BaseFrameView;
import com.weather.with.background.widget.models.AppSettings;
import com.weather.with.background.widget.models.radar.RadarModel;
import com.weather.with.background.widget.radar.RadarConfig;

import java.util.ArrayList;
import java.util.List;

public class TemperatureView extends BaseFrameView implements View.OnClickListener {

    private Context context;
    private RadarActivity radarActivity;
    private View rootView;
    private RecyclerView recyclerView;
    private TextView temperatureLabel;
    private ImageView toggleIcon;
    private LinearLayout temperatureContainer;
    private FrameLayout toggleButton;
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;
    /**
     * Starts false, so the first tap collapses the container.
     */
    private boolean collapsed = false;
    private TemperatureAdapter temperatureAdapter;
    private AppSettings settings;

    private List<RadarModel> temperatures = new ArrayList<>();

    public TemperatureView(Context context, RadarActivity radarActivity, AppSettings settings) {
        super(context);
        this.context = context;
        this.radarActivity = radarActivity;
        this.settings = settings;
        initView();
    }

    public void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_temperature_radar, null);
        addView(rootView);
        setupViews();
    }

    @Override
    protected void setupViews() {
        temperatures.clear();
        // The adapter receives the list returned by RadarConfig, not the ArrayList created with
        // the field.
        temperatures = RadarConfig.getRadarModels();
        toggleIcon = rootView.findViewById(R.id.iv_menu_chart_radar);
        temperatureContainer = rootView.findViewById(R.id.view_temperature_radar);
        toggleButton = rootView.findViewById(R.id.btn_menu_chart_radar);
        recyclerView = rootView.findViewById(R.id.rv_temperature_radar);
        temperatureLabel = rootView.findViewById(R.id.tv_type_temperate_radar);

        temperatureAdapter = new TemperatureAdapter(context, temperatures, settings);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(temperatureAdapter);
        temperatureAdapter.notifyDataSetChanged();

        toggleButton.setOnClickListener(this);

        // The unit text is compared case-insensitively, so "f" also gives the Fahrenheit label.
        if (settings.temperature.equalsIgnoreCase("F")) {
            temperatureLabel.setText("\u00B0 F");
        } else {
            temperatureLabel.setText("\u00B0 C");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the toggle button is registered with this listener, and the id check skips any
        // other view.
        if (v.getId() == R.id.btn_menu_chart_radar) {
            // New Animation instances are loaded on every tap, so a toggle never reuses one that
            // has already run.
            slideUpAnimation = AnimationUtils.loadAnimation(context,
                    R.anim.slide_up);
            slideDownAnimation = AnimationUtils.loadAnimation(context,
                    R.anim.slide_down);
            // When collapsed is true, the container slides up and becomes INVISIBLE. When it is
            // false, the container slides down and becomes VISIBLE again.
            collapsed = !collapsed;
            if (collapsed) {
                toggleIcon.setImageResource(R.drawable.ic_button_widen);
                // The animation is attached before the visibility change so that it plays as the
                // container hides. INVISIBLE, unlike GONE, keeps the container's space in the
                // layout.
                temperatureContainer.setAnimation(slideUpAnimation);
                temperatureContainer.setVisibility(INVISIBLE);
            } else {
                toggleIcon.setImageResource(R.drawable.ic_button_compact);
                temperatureContainer.setAnimation(slideDownAnimation);
                temperatureContainer.setVisibility(VISIBLE);
            }
        }
    }
}
