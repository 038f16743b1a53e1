/*
 * onCreate registers one receiver for screen on and off, and onDestroy unregisters it, so the
 * receiver lives exactly as long as the service.
 */
package com.weather.with.background.widget.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps the lock screen armed: while it runs, screen on and off broadcasts reach
 * {@link ReceiverLockScreen}, which starts and stops {@link LockScreen}.
 */
public class ServiceLockScreen extends Service {

    private ReceiverLockScreen receiverLockScreen;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen on and off broadcasts reach only receivers registered in code, not in the
        // manifest, which is why a running service holds the receiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        receiverLockScreen = new ReceiverLockScreen();
        registerReceiver(receiverLockScreen, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiverLockScreen);
        super.onDestroy();
    }
}
