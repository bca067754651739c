/*
 * Plain stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService (served by no
 * registry): a Service that hands each incoming intent's extras to onMessageReceived, then stops.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras();
        onMessageReceived(intent.getStringExtra("from"), data != null ? data : new Bundle());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
