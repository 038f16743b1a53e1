/*
 * Backs a suggestion list with one row per Address, showing its formatted address text. getView
 * reuses recycled rows by storing a holder of the looked-up views in the row's tag. Each call sets
 * a new click listener that reports the row position to the OnItemCheckListener.
 */
package com.weather.with.background.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.weather.callbacks.OnItemCheckListener;

import java.util.ArrayList;

/**
 * Adapter show data autoComplete
 */
public class SearchLocationAdapter extends BaseAdapter {

    private Context context;
    private OnItemCheckListener clickListener;
    private ArrayList<Address> addresses;

    // constructor initializes elements of classes
    public SearchLocationAdapter(Context context, ArrayList<Address> addresses,
                                 OnItemCheckListener clickListener) {
        this.context = context;
        this.addresses = addresses;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the list changes.
        return position;
    }

    // custom view of autoComplete
    public class SearchViewHolder {
        TextView addressView;
        LinearLayout rowLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder = null;
        if (convertView == null) {
            // get layout_inflater
            holder = new SearchViewHolder();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // init layout for convertView
            convertView = inflater.inflate(R.layout.item_search_location, null);
            // customize the layout
            holder.addressView = (TextView) convertView.findViewById(R.id.tv_info_location_search);
            holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_search);

            // The tag keeps the holder with the view, so a recycled convertView skips the
            // findViewById lookups in the else branch.
            convertView.setTag(holder);

        } else {

            holder = (SearchViewHolder) convertView.getTag();
        }

        // object item based on the position
        Address objectItem = addresses.get(position);
        // customize view our list items in inside the postion

        holder.addressView.setText(objectItem.getFormatted_address());

        // listener listen event onclick
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemCheck(v, position, false);
            }
        });

        return convertView;
    }

}
