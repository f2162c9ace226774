// Stand-in for com.google.android.gms.gcm.GcmListenerService of Google Play services GCM
// (play-services-gcm), which no registry here serves. Only what the app uses: a delivered push
// intent becomes onMessageReceived(from, data).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The system starts this service with the push intent (action com.google.android.c2dm.intent.RECEIVE,
 * sender under the "from" extra, message data as the other extras). The library runs the callback
 * on a worker thread; here it runs in onStartCommand itself, and the service stops itself after.
 */
public abstract class GcmListenerService extends Service {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public GcmListenerService() {
    }

    /**
     * Called for each downstream message.
     * @param from sender id or "/topics/..." topic the message came from
     * @param data the message data as key/value pairs
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras();
            if (data == null) {
                data = new Bundle();
            }
            // As the library does, the sender is taken out of the data
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
