/*
 * Receives GCM downstream messages and acts on their "messageType" field. A QUOTE_PACKAGE message
 * carries a JSON array of quotes that is parsed and stored in the database; when storage reports
 * new entries, it is announced by a notification and an app-wide broadcast. A GAD message stores
 * its "loc" value in default shared preferences under MyApp.ADL. Topic and direct messages go
 * through the same handler, and any other type is ignored.
 */
package com.galvanor.muslimakundaligi.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.controllers.NamozVaqtlariniEslatish;
import com.galvanor.muslimakundaligi.dao.DbQueries;
import com.galvanor.muslimakundaligi.dao.models.Quote;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String messageType = data.getString("messageType");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message type: " + messageType);
        if (from.startsWith("/topics/")) {
            // message received from some topic.
            handleMessageReceive(data);
        } else {
            // normal downstream message.
            handleMessageReceive(data);
        }

        sendNotification(messageType);
    }

    /**
     * Xabarni bildirish
     */
    private void handleMessageReceive(Bundle data) {
        String messageType = data.getString("messageType");

        if ("QUOTE_PACKAGE".equals(messageType)) {
            String quotesJson = data.getString("quotes");

            // quotes massivi tuzish uchun
            String convertedQuotesJson = "{'quotes': " + quotesJson + "}";
            try {
                JSONObject quotesObject = new JSONObject(convertedQuotesJson);
                JSONArray quotesJsonArray = quotesObject.getJSONArray("quotes");
                List<Quote> quotes = new ArrayList<>();
                for (int i=0; i<quotesJsonArray.length(); i++) {
                    JSONObject quoteJsonObject = quotesJsonArray.getJSONObject(i);

                    // Every element must have date, subject and fileId. A missing key throws
                    // JSONException, which drops the whole batch, because nothing is stored until
                    // the loop finishes.
                    String date = quoteJsonObject.getString("date");
                    String subject = quoteJsonObject.getString("subject");
                    String fileId = quoteJsonObject.getString("fileId");

                    Quote aQuote = new Quote();
                    // The date arrives as a string and is parsed to a long, and fileId is kept as
                    // the quote's link.
                    aQuote.setDate(Long.valueOf(date));
                    aQuote.setSubject(subject);
                    aQuote.setLink(fileId);
                    quotes.add(aQuote);
                }
                // store new quotes into db
                boolean newQuotes = DbQueries.storeQuotes(this, quotes);
                // newQuotes kelganini ma'lumqo bildirish
                if (newQuotes) {
                    // The notification and the MyApp.INTENT_FILTER_QUOTE_CONTENT_DOWNLOADED
                    // broadcast happen only when storeQuotes returns true, so a package with
                    // nothing new stays silent.
                    NamozVaqtlariniEslatish.notifyNewQuotes(this, false);
                    Intent completed = new Intent(MyApp.INTENT_FILTER_QUOTE_CONTENT_DOWNLOADED);
                    sendBroadcast(completed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("GAD".equals(messageType)) {
            String gad = data.getString("loc");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putString(MyApp.ADL, gad).apply();
        }
    }

    private void sendNotification(String message) {
    }
}
