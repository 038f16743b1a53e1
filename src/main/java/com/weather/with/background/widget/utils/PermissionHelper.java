/*
 * Checks and requests runtime permissions through the support library, for phone state and for
 * fine plus coarse location, from a lazily created shared instance.
 */
package com.weather.with.background.widget.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    private static PermissionHelper instance;

    /**
     * Created on the first call without locking; the class holds no fields besides this one.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPhoneStatePermission(Context context) {
        int phoneState = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE);
        return phoneState == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Only an Activity can show the permission dialog, so any other context does nothing. The
     * result goes to that activity's onRequestPermissionsResult with request code 1010.
     */
    public void requestPhoneStatePermission(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    1010);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocation = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both permissions must be granted; a user who grants only coarse location gets false.
        return fineLocation == PackageManager.PERMISSION_GRANTED &&
                coarseLocation == PackageManager.PERMISSION_GRANTED;
    }

}
