/*
 * Runs two kinds of background work on the IntentService worker thread, chosen by the intent
 * action. One registers the device for cloud messaging: it obtains a token once, sends an upstream
 * registration message, subscribes to the listed topics, and records the token in preferences. The
 * other fetches the text of each quote still waiting for download from its file link. It stores
 * all of them, reporting start and end through the caller's ResultReceiver. The handler created in
 * onCreate lets code on the worker thread post work to the main thread.
 */
package com.galvanor.muslimakundaligi.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.controllers.Constants;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.dao.DbQueries;
import com.galvanor.muslimakundaligi.dao.models.Quote;
import com.galvanor.muslimakundaligi.gcm.GcmSubscriber;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.List;

public class MyIntentService extends IntentService
{
    private static final String TAG = "MyIntentService";
    /**
     * Topics subscribed on each registration.
     */
    private static final String [] GCM_TOPICS = {"mk_quote_of_day"};
    private static final String GOOGLE_DRIVE_FILE_HOST = "https://docs.google.com/uc?id=";
    private Handler mHandler;

    public MyIntentService()
    {
        super("MyIntentService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs on the main thread, so the handler is bound there and runnables posted to
        // it run on the UI thread.
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        if (Constants.ACTION_GCM_REG.equals(action))
            handleGcmRegisterCommand(intent);
        else if (action.equals(MyApp.DOWNLOAD_QUOTE_CONTENTS))
            downloadQuoteContents(intent);
    }

    private void downloadQuoteContents(Intent intent)
    {
        List<Quote> quoteList = DbQueries.getQuotesForDownload(this);

        // With nothing to download it returns before touching the receiver, so the caller gets
        // neither the start nor the end signal.
        if (quoteList.size() == 0)
            return;

        // The caller must put a ResultReceiver under MyApp.RECEIVER, because send is called on it
        // unconditionally.
        ResultReceiver resultReceiver = intent.getParcelableExtra(MyApp.RECEIVER);
        resultReceiver.send(MyApp.RESULT_CODE_DOWNLOAD_STARTED,null);
        for (Quote q : quoteList)
        {
            String downloadLink = GOOGLE_DRIVE_FILE_HOST + q.getLink();
            String content = UmumiyFunksiyalar.getUrlContents(downloadLink);
            // The fetched body is stored as the text whatever it contains, and each quote is
            // marked downloaded.
            q.setText(content);
            q.setDownloaded(true);
        }

        // All quotes are written in one call after every fetch has finished, so nothing is stored
        // until the loop completes.
        DbQueries.storeQuotes(this, quoteList, true);
        resultReceiver.send(MyApp.RESULT_CODE_DOWNLOAD_ENDED,null);
    }

    /**
     * Handle action RegisterGcm in the provided background thread.
     */
    private void handleGcmRegisterCommand(Intent intent)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String previousToken = sharedPreferences.getString(MyApp.STORED_TOKEN, null);

        // Registration runs only while no token is stored. A token is saved only after subscribing
        // succeeds, so a failure leaves it null and the next intent tries again.
        if (previousToken == null)
        {
            try
            {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(Constants.GCM_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.i(TAG, "GCM Registration Token received");

                // Sending registration message to the app server
                sendTokenToTheServer();

                subscribeTopics(token);

                sharedPreferences.edit().putBoolean(MyApp.SENT_TOKEN_TO_SERVER, true).putString(MyApp.STORED_TOKEN, token).apply();
            }
            catch (Exception e)
            {
                Log.d(TAG, "Failed to complete token refresh", e);
                // Only the sent flag is cleared. No token is stored, so the guard above allows
                // another attempt.
                sharedPreferences.edit().putBoolean(MyApp.SENT_TOKEN_TO_SERVER, false).apply();
            }
        }
    }

    /*
     *   sends a registration message upstream to the GCM server
     * */

     private void sendTokenToTheServer()
    {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("email", "muslima_kundaligi");
            bundle.putString("language", "uz");
            // The upstream message goes to the sender ID at the GCM server address with a fixed
            // message id.
            gcm.send(Constants.GCM_SENDER_ID + "@gcm.googleapis.com", "REGISTRATION_MESSAGE_ID", bundle);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void makeToast(final int messageResourceId, final int length)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // Toast must be shown from the main thread, which is why this runs through
                // mHandler.
                Toast.makeText(MyIntentService.this, messageResourceId, length).show();
            }
        });
    }

    private void subscribeTopics(String token) throws IOException
    {
        for (String topic : GCM_TOPICS)
        {
            // An IOException from any topic ends the loop and reaches the caller's catch, which
            // skips storing the token.
            GcmSubscriber.subscribeToTopic(this, token, topic);
        }
    }
}
