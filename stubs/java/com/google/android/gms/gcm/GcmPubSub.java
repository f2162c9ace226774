// Stand-in for com.google.android.gms.gcm.GcmPubSub of Google Play services GCM
// (play-services-gcm), which no registry here serves. Topic (un)subscription has no server here:
// the calls are only logged.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GcmPubSub {
    private static final String TAG = "GcmPubSub";

    private GcmPubSub() {
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Log.i(TAG, "subscribe " + topic + " token " + registrationToken);
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        Log.i(TAG, "unsubscribe " + topic + " token " + registrationToken);
    }
}
