/*
 * Decides on each received broadcast whether to show the lock screen. It records the phone's call
 * state, stops any running LockScreen, and starts it again only on screen-on or boot when the
 * device is online, no call is ringing or active, the lock screen setting is on and at least one
 * address is saved. Otherwise it hands over to WeatherUtils.handleLockScreenDisabled. On boot with
 * the setting on, it also starts ServiceLockScreen.
 */
package com.weather.with.background.widget.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.utility.DebugLog;
import com.weather.with.background.widget.utils.PermissionHelper;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.database.ApplicationModules;
import com.weather.with.background.widget.database.PreferenceHelper;

public class ReceiverLockScreen extends BroadcastReceiver {
    /**
     * These flags keep their last values within this receiver instance; without the phone-state
     * permission they are never updated.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (telephony.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isOffHook = true;
                    isRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
            }
        }

        // After a restart nothing else starts the ServiceLockScreen that hands later screen-on broadcasts here.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED) && PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            context.startService(new Intent(context, ServiceLockScreen.class));
        }
        Intent lockScreenIntent = new Intent(context, LockScreen.class);
        // Stopping first makes the startService below create a fresh LockScreen, since starting a
        // running service would not call onCreate again; on a broadcast that does not qualify, the
        // lock screen just goes away.
        context.stopService(lockScreenIntent);
        if (WeatherUtils.isNetworkConnected(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED)) && !isOffHook && !isRinging && (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context))) {
            // start the lock screen when at least one address is saved
            try {
                // A null address list throws here and is caught, so no lock screen starts.
                if (!ApplicationModules.getAddressList(context).isEmpty())
                    context.startService(lockScreenIntent);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            WeatherUtils.handleLockScreenDisabled(context);
        }
    }
}
