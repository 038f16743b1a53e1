/*
 * Lists saved addresses in a RecyclerView, with two modes. Outside edit mode, each row shows a
 * delete icon that removes that one address after a confirmation dialog, and a row tap reports the
 * position to the OnItemCheckListener. In edit mode the icon is hidden, and a row tap toggles the
 * address in a selection keyed by formatted address text; selected rows are highlighted. In that
 * mode a confirmed delete removes every selected address from storage. Each delete ends with
 * LocationChangeListener.onDataChanged.
 */
package com.weather.with.background.widget.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weather.with.background.widget.R;
import com.weather.with.background.widget.database.Preference;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.weather.callbacks.OnItemCheckListener;

import java.util.ArrayList;
import java.util.List;

/**
 * adapter showing the list of saved locations
 */

public class LocationAdapter extends RecyclerView.Adapter {

    private Context context;
    private OnItemCheckListener clickListener;
    private LocationChangeListener changeListener;
    private boolean editMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings, not positions, so two saved addresses with the same text
     * are selected and highlighted together.
     */
    private List<String> selected = new ArrayList<>();

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean editMode,
                           OnItemCheckListener listener, LocationChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.editMode = editMode;
        this.clickListener = listener;
        this.changeListener = changeListener;
    }

    /**
     * Returns the list itself, so a caller's changes affect the highlighting at the next bind.
     */
    public List<String> getSelected() {
        return selected;
    }

    /**
     * Replaces the list without notifying, so highlights update only when rows are next bound.
     */
    public void setSelected(List<String> selected) {
        this.selected = selected;
    }

    /**
     * Switching mode in either direction drops the selection and rebinds every row to show or hide
     * the delete icons.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selected.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return selected.isEmpty();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((LocationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public LocationViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    public void bindHolder(final LocationViewHolder holder, final int position) {
        // Reset to transparent first because rows are recycled; otherwise a reused row whose
        // address is not selected would keep an old highlight.
        holder.rowLayout.setBackgroundColor(Color.parseColor("#00000000"));

        if (editMode) {
            holder.deleteButton.setVisibility(View.GONE);
            if (selected.contains(addresses.get(position)
                    .getFormatted_address())) {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        holder.addressView.setText(addresses.get(position)
                .getFormatted_address());

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(position);
            }
        });

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    toggleSelection(addresses.get(position)
                            .getFormatted_address());
                } else {
                    // Outside edit mode, clickListener must be non-null, since it is called
                    // directly.
                    clickListener.onItemCheck(v, position, false);
                }
            }
        });
    }

    // add item to or remove it from the selected list
    private void toggleSelection(String key) {
        if (selected.contains(key)) {
            selected.remove(key);
        } else {
            selected.add(key);
        }
        // Rebinds every row so the highlight follows the new selection.
        notifyDataSetChanged();
    }

    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // editMode is read when Delete is pressed, not when the dialog opened, so a mode
                // switch in between changes what gets deleted.
                if (editMode) {
                    deleteSelected();
                } else {
                    deleteItem(position);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    // delete all selected items
    private void deleteSelected() {
        // Removes each selected address from storage by its text. The in-memory addresses list is
        // left unchanged here. An empty selection still clears and calls onDataChanged.
        for (int i = 0; i < selected.size(); i++) {
            Preference.removeAddressInDB(context, selected.get(i));
        }
        selected.clear();
        changeListener.onDataChanged();
    }

    // delete one item
    private void deleteItem(final int position) {
        // The list entry and the stored entry are removed by the same index, so the adapter's list
        // must be in the same order as storage.
        addresses.remove(position);
        Preference.removeDataBase(context, position);
        notifyItemRemoved(position);
        // Rebinds the rows from position on, because each row's listeners captured their old
        // position. E.g. after row 1 of 4 is removed, the row that was 2 is now 1 and must report
        // 1.
        notifyItemRangeChanged(position, addresses.size());
        changeListener.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public interface LocationChangeListener {
        void onDataChanged();
    }

    /**
     * Static, so holders keep no reference to the adapter; bindHolder can still read the private
     * views because they sit in the same enclosing class.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressView;
        private ImageView deleteButton;
        private LinearLayout rowLayout;

        public LocationViewHolder(View itemView) {
            super(itemView);
            addressView = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }
}
