/*
 * Keeps two lists in step with two adapters: the saved places, shared by object with
 * LocationAdapter, and the search results, shared with SearchLocationAdapter. A search stores its
 * text in searchKey, clears the results and asks the local search and, when online, the server.
 * Each reply is dropped unless its key still equals searchKey, and is then merged without
 * duplicate names. Picking a row ends the screen through finishWithAddress. The toggle, an added
 * place or a deletion set listChanged, which createResult turns into the change flag of the
 * result.
 */
package com.weather.with.background.widget.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.with.background.widget.R;
import com.weather.with.background.widget.adapters.LocationAdapter;
import com.weather.with.background.widget.adapters.SearchLocationAdapter;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.Preference;
import com.weather.with.background.widget.database.PreferenceHelper;
import com.weather.with.background.widget.models.address.AddressLocation;
import com.weather.with.background.widget.models.address.CurrentLocation;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.search.SearchAddress;
import com.weather.with.background.widget.models.search.SearchAddressEntity;
import com.weather.with.background.widget.network.AddressRequest;
import com.weather.with.background.widget.network.RequestType;
import com.weather.with.background.widget.network.UrlBuilder;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.weather.callbacks.OnItemCheckListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The place manager, opened with request code 110. It lists the saved places, searches places by
 * name (earlier searches, the bundled cities and the geocoding server), adds the one picked,
 * deletes places and switches the current location on or off. It returns RESULT_OK with
 * KEY_ADDRESS_LIST_BE_CHANGED when the list or the switch changed, and KEY_FORMATTED_ADDRESS with
 * the place picked or added.
 */
public class MyLocationActivity extends BaseActivity implements OnItemCheckListener,
        LocationAdapter.LocationChangeListener, ApplicationModules.SearchLocalListener {

    private EditText searchText;
    private Button deleteButton;
    /**
     * The same object LocationAdapter holds, so after onCreate it is refilled in place and never
     * reassigned.
     */
    private ArrayList<Address> addresses;
    /**
     * Shown by searchAdapter from this very list; search clears it and addSearchResults appends to
     * it, each followed by a notify.
     */
    private ArrayList<Address> searchResults = new ArrayList<>();
    private LocationAdapter locationAdapter;
    private SearchLocationAdapter searchAdapter;
    /**
     * Once true it stays true. It decides whether the result carries the change flag, even when
     * the screen is left by back.
     */
    private boolean listChanged = false;
    private boolean editMode = false;
    /**
     * The text of the latest search. Replies for an older text can still arrive, and they are
     * compared against this.
     */
    private String searchKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);

        searchText = (EditText) findViewById(R.id.et_search_location);
        deleteButton = (Button) findViewById(R.id.btn_delete_location);
        ToggleButton currentLocationToggle = (ToggleButton) findViewById(R.id.tg_current_location);
        RecyclerView locationList = (RecyclerView) findViewById(R.id.rv_my_location);
        ListView searchList = (ListView) findViewById(R.id.lv_search_location);

        // The adapter deletes by index in the stored list, so it gets that list itself.
        addresses = Preference.getAddressList(this);
        // Fallback so the adapter always gets a list, which onDataChanged can later clear and
        // refill.
        if (addresses == null) addresses = new ArrayList<>();
        locationAdapter = new LocationAdapter(this, addresses, false, this, this);
        locationList.setLayoutManager(new LinearLayoutManager(this));
        locationList.setAdapter(locationAdapter);
        searchAdapter = new SearchLocationAdapter(this, searchResults, this);
        searchList.setAdapter(searchAdapter);

        // The saved state is set before the listener is attached, so opening the screen does not
        // count as a change.
        currentLocationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this));
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", isChecked, MyLocationActivity.this);
                // Flipping the switch counts as a change even if it is flipped back again.
                listChanged = true;
            }
        });

        findViewById(R.id.btn_search_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action searches; returning false leaves every other
                // action to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.btn_edit_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode, and the delete button is visible only while the adapter
                // is in edit mode.
                editMode = !editMode;
                locationAdapter.setEditMode(editMode);
                deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            }
        });
        // In edit mode the position is ignored and every selected place is deleted.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, the button does nothing.
                if (!locationAdapter.isSelectionEmpty()) {
                    locationAdapter.confirmDelete(0);
                }
            }
        });
    }

    /**
     * An empty text is refused, since it would match every place. Otherwise the local results
     * and, when online, the server's results are shown for this text only.
     */
    private void search() {
        String text = searchText.getText().toString().trim();
        if (text.isEmpty()) {
            UtilsLib.showToast(this, getString(R.string.msg_empty_search));
            return;
        }
        // Set before either request goes out, so that both kinds of reply can be matched against
        // it.
        searchKey = text;
        searchResults.clear();
        // Old results vanish at once rather than staying until the new replies arrive.
        searchAdapter.notifyDataSetChanged();
        // Local matches come back through onSuccess, with the text as key.
        ApplicationModules.getInstance().searchLocal(this, text, this);
        if (WeatherUtils.isNetworkConnected(this)) {
            // The text doubles as the tag, which onNetworkSuccess compares with searchKey.
            // Offline, only local results appear.
            new AddressRequest().request(UrlBuilder.getSearchUrl(text), text, false, this, RequestType.ADDRESS_DETAILS);
        }
    }

    @Override
    public void onSuccess(String key, List<Address> searchAddress) {
        // Example: results for "par" that arrive after a search for "paris" are dropped.
        if (key.equals(searchKey)) {
            addSearchResults(searchAddress);
        }
    }

    /**
     * The server's places for the text are saved as an earlier search and shown.
     */
    @Override
    public void onNetworkSuccess(RequestType requestType, String response, String tag) {
        // Other request types, and replies for a text that is no longer the latest, are ignored.
        if (requestType != RequestType.ADDRESS_DETAILS || !tag.equals(searchKey)) {
            return;
        }
        // A reply without results or geometry throws inside the loop; the error is logged and
        // nothing is saved or shown.
        try {
            CurrentLocation location = new Gson().fromJson(response, CurrentLocation.class);
            SearchAddress searched = new SearchAddress();
            searched.key = tag;
            searched.results = new ArrayList<>();
            List<Address> found = new ArrayList<>();
            for (AddressLocation result : location.getResults()) {
                SearchAddressEntity entity = new SearchAddressEntity();
                entity.address_name = result.getFormatted_address();
                entity.latitude = result.getGeometry().getLocation().getLat();
                entity.longitude = result.getGeometry().getLocation().getLng();
                searched.results.add(entity);
                Address address = new Address();
                address.setFormatted_address(entity.address_name);
                address.setGeometry(result.getGeometry());
                found.add(address);
            }
            // Saved before showing, so a later local search for the same text can find these
            // places.
            ApplicationModules.getInstance().saveAddressSearched(this, searched);
            addSearchResults(found);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * A place already listed under the same name is not listed twice.
     */
    private void addSearchResults(List<Address> found) {
        for (Address address : found) {
            boolean listed = false;
            for (Address shown : searchResults) {
                // Names are compared exactly and case-sensitively. "Paris, France" from both the
                // local search and the server shows once, while a different spelling shows twice.
                if (shown.getFormatted_address().equals(address.getFormatted_address())) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                searchResults.add(address);
            }
        }
        // Notified once, after the whole batch.
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * A search result is added to the saved places; a saved place is only picked.
     */
    @Override
    public void onItemCheck(View view, int position, boolean isChecked) {
        // The view id tells which list the row belongs to, and position indexes that list.
        if (view.getId() == R.id.ll_item_search) {
            Address address = searchResults.get(position);
            // Added before finishing, so the returned address is already among the saved places;
            // listChanged makes the result say so.
            Preference.addDataBase(this, address);
            listChanged = true;
            finishWithAddress(address.getFormatted_address());
        } else {
            // A saved place only returns its name. Nothing changes, so listChanged keeps its
            // value.
            finishWithAddress(addresses.get(position).getFormatted_address());
        }
    }

    /**
     * Deleting several places leaves the adapter's list as it was, so it is read again.
     */
    @Override
    public void onDataChanged() {
        listChanged = true;
        // Cleared and refilled rather than replaced, so the adapter keeps seeing the same list.
        addresses.clear();
        addresses.addAll(Preference.getAddressList(this));
        locationAdapter.notifyDataSetChanged();
    }

    private Intent createResult() {
        Intent data = new Intent();
        if (listChanged) {
            // The receiver only checks that the extra is present; its value repeats the key.
            data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        return data;
    }

    private void finishWithAddress(String formattedAddress) {
        Intent data = createResult();
        data.putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        // Picking always answers RESULT_OK, with or without the change flag.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected synchronized void finishSafely() {
        // With no change, no result is set, so the caller gets the default RESULT_CANCELED.
        if (listChanged) {
            setResult(RESULT_OK, createResult());
        }
        super.finishSafely();
    }
}
