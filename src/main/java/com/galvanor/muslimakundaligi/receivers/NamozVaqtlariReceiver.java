/*
 * Handles prayer-reminder broadcasts by dispatching on the intent action. The actions show the
 * adhan or checker notification, mark a prayer as performed, or postpone the checker. Others
 * reschedule every prayer alarm after boot or a clock, date or timezone change, open the app page
 * through UmumiyFunksiyalar.goToAppPage, or post a new-quotes notification. The prayer index and
 * time come from intent extras, and reminder work is delegated to a fresh NamozVaqtlariniEslatish
 * on each broadcast. Because it extends WakefulBroadcastReceiver, onReceive finishes by releasing
 * any wake lock tied to the intent.
 */
package com.galvanor.muslimakundaligi.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.galvanor.muslimakundaligi.ActivityMain;
import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.Constants;
import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.NamozVaqtlariniEslatish;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;

public class NamozVaqtlariReceiver extends WakefulBroadcastReceiver {
    public NamozVaqtlariReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // handleReceive runs synchronously first, and completeWakefulIntent is called only
        // afterwards. That way a wake lock taken through startWakefulService is held for the whole
        // handling.
        handleReceive(context, intent);
        completeWakefulIntent(intent);
    }


    public void handleReceive(Context context, Intent intent) {
        if (intent != null) {
            // Refresh which language we use on
            MyApp.updateCurrentLanguage();
            // Missing extras fall back to index -1 and time 0, and these defaults are passed on
            // unchanged to the reminder methods.
            int namozNomiIndeksi = intent.getIntExtra(MyApp.NAMOZ_ESLATMA_INDEKSI, -1);
            long namozVaqti = intent.getLongExtra(MyApp.NAMOZ_ESLATMA_VAQTI, 0);
            String action = intent.getAction();
            NamozVaqtlariniEslatish eslatish = new NamozVaqtlariniEslatish();
            if (action.equalsIgnoreCase("com.galvanor.muslimakundaligi.NOTIFY_AZAN")) {
                // After the adhan notification is shown, all prayer alarms are rescheduled and the
                // widget is refreshed. REPLAY_AZAN below shows the same notification without
                // either follow-up step.
                eslatish.createNotificationAdhan(context, namozNomiIndeksi, namozVaqti);
                eslatish.scheduleAdhanNotificationForAll(context);
                MyApp.updateWidget();
            } else if (action.equalsIgnoreCase("com.galvanor.muslimakundaligi.REPLAY_AZAN")) {
                eslatish.createNotificationAdhan(context, namozNomiIndeksi, namozVaqti);
            } else if (action.equalsIgnoreCase("com.galvanor.muslimakundaligi.RENOTIFY_AZAN")) {
                // RENOTIFY_AZAN shows the follow-up checker notification instead of the adhan one.
                eslatish.createNotificationChecker(context, namozNomiIndeksi, namozVaqti);
            } else if (action.equalsIgnoreCase("com.galvanor.muslimakundaligi.MARK_CHECKED_AZAN")) {
                // cancel checker if not canceled
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification id 565 is cleared here and in the DELAY_AZAN branch before acting,
                // so the checker notification does not stay on screen after the user responds.
                mNotificationManager.cancel(565);

                eslatish.markCheckedPrayerTime(context, namozNomiIndeksi, true);
            } else if (action.equalsIgnoreCase("com.galvanor.muslimakundaligi.DELAY_AZAN")) {
                // cancel checker if not canceled
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(565);

                // Instead of marking the prayer, this branch schedules the checker again for the
                // same prayer index.
                eslatish.scheduleAdhanCheckerNotification(context, namozNomiIndeksi);
            } else if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                eslatish.scheduleAdhanNotificationForAll(context);
            } else if (action.equalsIgnoreCase(Intent.ACTION_DATE_CHANGED)) {
                eslatish.scheduleAdhanNotificationForAll(context);
            } else if (action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) {
                eslatish.scheduleAdhanNotificationForAll(context);
            } else if (action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)) {
                // the current prayer table is invalid since timezone changed
                NamozJadvali.setDirty();
                eslatish.scheduleAdhanNotificationForAll(context);
            } else if (action.equalsIgnoreCase("com.galvanor.muslimakundaligi.OPEN_UPDATE_PAGE")) {
                UmumiyFunksiyalar.goToAppPage(context);
                // Get the notification manager service.
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancel the notification we just called upon.
                mNotificationManager.cancel(474);
            } else if (action.equalsIgnoreCase(Constants.ACTION_NOTIFY_NEW_QUOTE)) {
                // Intent to start the main Activity.
                Intent showQuotesIntent = new Intent(context, ActivityMain.class);
                showQuotesIntent.setAction(MyApp.ACTION_BROWSE_QUOTE);
                PendingIntent showQuotesPendingIntent =
                        PendingIntent.getActivity(context, 0, showQuotesIntent, 0);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

                String notificationText = context.getString(R.string.xabar_va_saboqlar);
                String notificationTextShort = context.getString(R.string.siz_uchun_yangi_xabarlar_bor);

                // The short text serves as both ticker and body, under the title from
                // R.string.xabar_va_saboqlar. The sound is a raw resource resolved through
                // getAssetFileUri, and the lights blink on for 1000 ms and off for 350 ms.
                notificationBuilder
                        // Set required fields, including the small icon, the
                        // notification title, and text.
                        .setTicker(notificationTextShort)
                        .setContentTitle(notificationText)
                        .setContentText(notificationTextShort)
                        .setSmallIcon(R.drawable.logo)
                        .setSound(UmumiyFunksiyalar.getAssetFileUri(context, String.valueOf(R.raw.qisqa_tovush_1)))
                        .setLights(ContextCompat.getColor(context, R.color.themecolor_solid_1), 1000, 350)
                                // Set pending intent, so the notification performs an action
                                // when clicked.
                        .setContentIntent(showQuotesPendingIntent)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setWhen(System.currentTimeMillis());

                // finally build the notification.
                Notification notification = notificationBuilder.build();

                // Using the {@link NotificationManager} system service, sent a build {@link Notification}.
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting under id 387 replaces any earlier new-quotes notification still shown
                // instead of stacking another one.
                notificationManager.notify(387, notification);
            }
        }
    }
}
