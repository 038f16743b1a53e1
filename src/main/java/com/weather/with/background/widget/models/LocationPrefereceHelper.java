/*
 * Saves and reads one int under the "POSITION" key through PreferenceHelper, so both methods share
 * that stored value; what an unsaved key returns is up to PreferenceHelper.
 */
package com.weather.with.background.widget.models;

import android.content.Context;

import com.weather.with.background.widget.database.PreferenceHelper;

public class LocationPrefereceHelper{

    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context){
       return PreferenceHelper.getIntSPR("POSITION",context);
    }

}
