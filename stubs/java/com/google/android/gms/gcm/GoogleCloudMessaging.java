// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services GCM
// (play-services-gcm), which no registry here serves. There is no GCM server here: an upstream
// message is only logged.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";

    /** Scope of InstanceID tokens used for GCM. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Sends an upstream message to the given receiver (normally SENDER_ID@gcm.googleapis.com).
     */
    public void send(String to, String msgId, Bundle data) throws IOException {
        Log.i(TAG, "send " + msgId + " to " + to + ": " + data);
    }
}
