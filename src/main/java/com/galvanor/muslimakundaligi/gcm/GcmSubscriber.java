/*
 * Subscribes or unsubscribes a GCM registration token to a topic by prefixing the topic with
 * "/topics/". It records the outcome in default shared preferences under the bare topic name: true
 * after subscribing, false after unsubscribing. The preference is written only after the GCM call
 * returns, so an IOException leaves it unchanged.
 */
package com.galvanor.muslimakundaligi.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmPubSub;

import java.io.IOException;

/**
 * Tarmoqqa yangi mavzularga yozilish
 */
public class GcmSubscriber {
    // Xabarnomalarni yoqib o'chirgich
    public static void subscribeToTopic(Context context, String token, String topic) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(context);
        pubSub.subscribe(token, "/topics/" + topic, null);
        // muvaffaqiyatli bo'ldi
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(topic, true).apply();
    }

    public static void unsubscribeFromTopic(Context context, String token, String topic) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(context);
        pubSub.unsubscribe(token, "/topics/" + topic);
        // muvaffaqiyatli bo'ldi
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(topic, false).apply();
    }
}
