/*
 * Posts prayer-time notifications and sets the alarms that trigger them. Each alarm is a broadcast
 * to NamozVaqtlariReceiver that carries a prayer index and a time. scheduleNextAdhanNotification
 * and scheduleAdhanNotificationForAll arm the adhan alarms. Posting an adhan notification arms a
 * checker alarm through scheduleAdhanCheckerNotification, and each checker notification arms the
 * next one until the prayer is marked read, the wait would pass the next prayer, or repeats are
 * off. Per-prayer settings come from NamozJadvali's static arrays, indexed by the same prayer
 * index, and daily state lives in SQLiteYordamchi, keyed by day start or noon.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.galvanor.muslimakundaligi.ActivityMain;
import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.CalendarMark;
import com.galvanor.muslimakundaligi.receivers.NamozVaqtlariReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class NamozVaqtlariniEslatish {

    /**
     * Posts the adhan notification for one prayer index and then arms the repeat checker. when is
     * the scheduled prayer time shown in the notification and used as its timestamp. Nothing is
     * posted or scheduled if the day has a blocking mark or the adhan for this index is disabled.
     */
    public void createNotificationAdhan(Context context, int prayerTimeIndex, long when) {
        // get prayer time object
        final NamozJadvali jvl = NamozJadvali.bugun(context);

        // fetch prayer time
        final Calendar time = Calendar.getInstance();
        time.setTimeInMillis(when);

        final SQLiteYordamchi sql = new SQLiteYordamchi(context);
        // Marks are read for the start of the day that contains when, not the current day. A
        // single hayz or illness mark is enough to stop the method.
        final CalendarMark[] marks = sql.kalendarBelgilariniOl(UmumiyFunksiyalar.kunniBoshiniOl(time));
        for (CalendarMark mark : marks) {
            if (mark.getMark() == CalendarMark.BELGILASH_TURU_HAYZ || mark.getMark() == CalendarMark.BELGILASH_TURU_BEMOR) {
                // no reminder on days marked as hayz or illness
                return;
            }
        }

        // adhan is enabled
        if (NamozJadvali.getEslatmalar()[prayerTimeIndex]) {
            // create remoteviews
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // Falls back to an empty string when no city is saved, so the title then ends in "()".
            final String shahar = prefs.getString(context.getString(R.string.PREF_LOKATSIYA_SHAHAR), "");

            final String namozVaqti = NamozJadvali.getFarzIsmi(prayerTimeIndex);
            // Picks a random verse resource with nextInt over the array length, so a different
            // verse may appear on each notification.
            final String oyatEslatma = context.getString(MyApp.NAMOZ_OYATLARI[new Random().nextInt(MyApp.NAMOZ_OYATLARI.length)]);
            // The format string receives the prayer name, and the city is appended in parentheses
            // without a space.
            final String eslatmaMatni = String.format(context.getString(R.string.EslatmaMatni), namozVaqti).concat("(").concat(shahar).concat(")");
            jvl.jadvalniOl().get(jvl.eslatmaIndeksi(prayerTimeIndex));

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.prayer_time_notification);
            remoteViews.setTextViewText(R.id.prayer_time_name, eslatmaMatni);
            remoteViews.setTextViewText(R.id.prayer_time, MyApp.TIME_FORMAT.format(time.getTime()));
            remoteViews.setTextViewText(R.id.notification, oyatEslatma);

            // play intent
            Intent intent = new Intent(context, NamozVaqtlariReceiver.class);
            intent.setAction("com.galvanor.muslimakundaligi.REPLAY_AZAN");
            intent.putExtra(MyApp.NAMOZ_ESLATMA_INDEKSI, prayerTimeIndex);
            intent.putExtra(MyApp.NAMOZ_ESLATMA_VAQTI, when);
            // Matching ignores extras, so with fixed request code 11 and FLAG_UPDATE_CURRENT a
            // later adhan overwrites this intent's extras. The play button therefore always holds
            // the most recent index and time.
            final PendingIntent playIt = PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.play, playIt);

            // share intent
            String vaqtlar = jvl.bahamKorishUchunVaqtlarniOl();
            String newLine = System.getProperty("line.separator");
            // The shared text is the city, today's times and the verse, separated by the platform
            // line separator.
            intent = UmumiyFunksiyalar.getShareIntent(context, shahar.concat(newLine).concat(vaqtlar).concat(newLine).concat(oyatEslatma), true, null);
            intent = Intent.createChooser(intent, context.getString(R.string.BahamKoring));
            // Wrapping the share intent in a chooser makes the user pick a target app on every
            // tap.
            final PendingIntent shareIt = PendingIntent.getActivity(context, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.share, shareIt);

            // vibrate, music
            final boolean vibrate = NamozJadvali.getEslatmaVibratsiyalari()[prayerTimeIndex];
            final int music = NamozJadvali.getEslatmaMusiqalari()[prayerTimeIndex];
            // The user's music setting selects a sound id from ESLATMA_MUSIQALARI, where -1 means
            // silent (see the check below).
            final int mp3 = MyApp.ESLATMA_MUSIQALARI[music];

            final Intent intentTimes = new Intent(context, ActivityMain.class);
            intentTimes.setAction(MyApp.FRAGMENT_NAMOZ);

            // create notification
            final String tikcer = eslatmaMatni.concat("\n").concat(oyatEslatma);
            // Request code prayerTimeIndex + 100 gives each prayer its own open-app intent. This
            // keeps it apart from the checker's codes, which are offset by 500.
            notificationBuilder.setContent(remoteViews)
                    .setTicker(tikcer)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle(tikcer)
                    .setContentText(tikcer)
                    .setContentIntent(PendingIntent.getActivity(context, prayerTimeIndex + 100, intentTimes, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setLights(context.getResources().getColor(android.R.color.holo_red_light), 500, 300)
                    .setWhen(when)
                    .setPriority(Notification.PRIORITY_MAX);
            if (mp3 != -1) {
                // The sound id is passed as decimal text to getAssetFileUri to build the sound
                // uri.
                notificationBuilder.setSound(UmumiyFunksiyalar.getAssetFileUri(context, String.valueOf(mp3)));
            }
            if (vibrate) {
                // The pattern waits 300 ms, then buzzes 1000 ms with 500 ms pauses, five buzzes in
                // all.
                notificationBuilder.setVibrate(new long[]{300, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500});
            }

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 987 makes each new adhan notification replace the previous one instead of
            // stacking.
            notificationManager.notify(987, notificationBuilder.build());
            // The repeat checker is armed only after the adhan notification has actually been
            // posted.
            scheduleAdhanCheckerNotification(context, prayerTimeIndex);
        }
    }

    /**
     * With rightNow false, the alarm is pushed back by a random whole number of minutes from 0 to
     * 9. For example, a draw of 3 gives now plus 3 * MINUTE.
     */
    public static void notifyNewQuotes(Context context, boolean rightNow) {
        long when = System.currentTimeMillis();
        if (!rightNow) {
            when += (new Random().nextInt(10) * MyApp.MINUTE);
        }

        Intent intent = new Intent(context, NamozVaqtlariReceiver.class);
        intent.setAction(Constants.ACTION_NOTIFY_NEW_QUOTE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT with request code 190 cancels any earlier quote intent, so only the
        // newest quote alarm stays pending.
        mgr.set(AlarmManager.RTC_WAKEUP, when, PendingIntent.getBroadcast(context, 190, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    public void createNotificationChecker(Context context, int prayerTimeIndex, long when) {
        final SQLiteYordamchi sql = new SQLiteYordamchi(context);
        // This checks today's date (its noon, as the prayer page keys the day), not the day of
        // when. If the prayer is already marked as read, nothing is shown or rescheduled.
        if (!sql.namozOqilganmi(UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance()), prayerTimeIndex)) {
            // get prayer time object
            final NamozJadvali jvl = NamozJadvali.bugun(context);

            // fetch prayer time
            final Calendar time = Calendar.getInstance();
            time.setTimeInMillis(when);

            // adhan is enabled
            if (NamozJadvali.getEslatmalar()[prayerTimeIndex]) {
                // create remoteviews
                final String namozVaqti = NamozJadvali.getFarzIsmi(prayerTimeIndex);
                // The checker uses its own repeat-reminder text and omits the city and verse shown
                // in the adhan notification.
                final String eslatmaMatni = String.format(context.getString(R.string.TakroriyEslatmaMatni), namozVaqti);

                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.prayer_checker_notification);
                remoteViews.setTextViewText(R.id.prayer_time_name, eslatmaMatni);
                remoteViews.setTextViewText(R.id.prayer_time, MyApp.TIME_FORMAT.format(time.getTime()));
                remoteViews.setTextViewText(R.id.mark_checked, context.getText(R.string.oqidim));
                remoteViews.setTextViewText(R.id.delay, context.getText(R.string.keyinroq_eslat));

                // mark intent
                Intent intent = new Intent(context, NamozVaqtlariReceiver.class);
                intent.setAction("com.galvanor.muslimakundaligi.MARK_CHECKED_AZAN");
                intent.putExtra(MyApp.NAMOZ_ESLATMA_INDEKSI, prayerTimeIndex);
                // The mark, delay and adhan play intents all use request code 11. Their actions
                // differ, so they stay separate pending intents.
                final PendingIntent markIt = PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.mark_checked, markIt);

                // delay intent
                intent = new Intent(context, NamozVaqtlariReceiver.class);
                intent.setAction("com.galvanor.muslimakundaligi.DELAY_AZAN");
                intent.putExtra(MyApp.NAMOZ_ESLATMA_INDEKSI, prayerTimeIndex);
                final PendingIntent delayIt = PendingIntent.getBroadcast(context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.delay, delayIt);

                // vibrate, music
                final boolean vibrate = NamozJadvali.getEslatmaVibratsiyalari()[prayerTimeIndex];
                final int music = NamozJadvali.getEslatmaMusiqalari()[prayerTimeIndex];

                final Intent intentTimes = new Intent(context, ActivityMain.class);
                intentTimes.setAction(MyApp.FRAGMENT_NAMOZ);

                // create notification
                notificationBuilder.setContent(remoteViews)
                        .setTicker(eslatmaMatni)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(eslatmaMatni)
                        .setContentText(eslatmaMatni)
                        .setContentIntent(PendingIntent.getActivity(context, prayerTimeIndex + 500, intentTimes, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setLights(context.getResources().getColor(android.R.color.holo_red_light), 500, 300)
                        .setWhen(when)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSound(UmumiyFunksiyalar.getAssetFileUri(context, String.valueOf(R.raw.qisqa_tovush_2)));

                if (vibrate) {
                    notificationBuilder.setVibrate(new long[]{300, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500});
                }

                final Notification notification = notificationBuilder.build();
                // FLAG_ONGOING_EVENT stops the user from swiping the notification away. Id 565
                // makes each new checker replace the previous one.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(565, notification);
                // Re-arming here repeats the checker every configured number of minutes. It stops
                // once the prayer is marked read, because the check at the top then fails, or when
                // the next wait would pass the next prayer.
                scheduleAdhanCheckerNotification(context, prayerTimeIndex);
            }
        }
    }

    /**
     * Shows an ongoing notification that a new version is available
     */
    public void createUpdateAvailableNotification(Context context, String versionName) {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        // Tapping the notification sends the OPEN_UPDATE_PAGE broadcast to the receiver instead of
        // starting an activity directly.
        Intent intentPlayStore = new Intent(context, NamozVaqtlariReceiver.class);
        intentPlayStore.setAction("com.galvanor.muslimakundaligi.OPEN_UPDATE_PAGE");

        String title = context.getString(R.string.dasturni_yangilash);
        String contentText = String.format(context.getString(R.string.yangi_versiyani_yuklab_oling), versionName);

        notificationBuilder.setTicker(title.concat("\n").concat(contentText))
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(PendingIntent.getBroadcast(context, 13, intentPlayStore, PendingIntent.FLAG_UPDATE_CURRENT))
                .setLights(context.getResources().getColor(android.R.color.holo_red_light), 1000, 300)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX);

        final Notification notification = notificationBuilder.build();
        // The ongoing flag keeps the update notice in place until it is cancelled by id 474.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(474, notification);
    }

    public void scheduleAdhanCheckerNotification(Context context, int prayerTimeIndex) {
        // get preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Repeats are off unless the per-prayer preference is true. The wait defaults to 15
        // minutes.
        final boolean notify = prefs.getBoolean(context.getString(MyApp.TAKRORIY_ESLATMA_INDEXES[prayerTimeIndex]), false);
        if (notify) {
            final int minutes = prefs.getInt(context.getString(MyApp.TAKRORIY_ESLATMA_DAQIQA_INDEXES[prayerTimeIndex]), 15);

            // get prayer time object
            final NamozJadvali jvl = NamozJadvali.bugun(context);
            // The next prayer's time is read from today's table at the index given by
            // keyingiFarzEslatmaIndeksi.
            final Calendar nextPrayerTime = jvl.getFarzVaqtlari()[jvl.keyingiFarzEslatmaIndeksi()];

            final Calendar renotifyTime = Calendar.getInstance();
            renotifyTime.add(Calendar.MINUTE, minutes);

            // The alarm is set only if the next prayer is still at or after the renotify time. For
            // example, at 12:50 with 15 minutes the renotify time is 13:05, so a next prayer at
            // 13:00 means no alarm.
            if (nextPrayerTime.getTimeInMillis() >= renotifyTime.getTimeInMillis()) {
                // schedule new notification after given minutes
                Intent intent = new Intent(context, NamozVaqtlariReceiver.class);
                intent.setAction("com.galvanor.muslimakundaligi.RENOTIFY_AZAN");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(MyApp.NAMOZ_ESLATMA_INDEKSI, prayerTimeIndex);
                // The time extra is the next prayer's time, not the renotify time, so it becomes
                // the when that a checker built from this alarm displays.
                intent.putExtra(MyApp.NAMOZ_ESLATMA_VAQTI, nextPrayerTime.getTimeInMillis());
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // This alarm shares request code prayerTimeIndex with the adhan alarm but uses a
                // different action, so the two do not replace each other.
                mgr.set(AlarmManager.RTC_WAKEUP, renotifyTime.getTimeInMillis(), PendingIntent.getBroadcast(context, prayerTimeIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    /**
     * Find next prayer time for today or tomorrow
     */
    public void scheduleNextAdhanNotification(Context context, int prayerTimeIndex) {
        // calculate new adhan time
        final NamozJadvali jvl = NamozJadvali.bugun(context);
        final Calendar time = jvl.getFarzVaqtlari()[prayerTimeIndex];
        final Calendar now = Calendar.getInstance();
        // The per-prayer reminder shift in minutes is applied to a copy, so the table's Calendar
        // is not changed. For example, Asr at 15:30 with a shift of 10 gives 15:40.
        final int adj = NamozJadvali.getEslatmaSurilishlari()[prayerTimeIndex];
        final Calendar actualTime = Calendar.getInstance();
        actualTime.setTimeInMillis(time.getTimeInMillis());
        actualTime.add(Calendar.MINUTE, adj);

        // If the shifted time has already passed, tomorrow's time for the same index is used with
        // the same shift. For example, at 16:00 a 15:40 Asr moves to tomorrow's Asr plus 10.
        if (actualTime.getTimeInMillis() < now.getTimeInMillis()) {
            // if it's already there, then get for the next day
            actualTime.setTimeInMillis(NamozJadvali.ertaga(context).getFarzVaqtlari()[prayerTimeIndex].getTimeInMillis());
            actualTime.add(Calendar.MINUTE, adj);
        }

        // schedule new notification
        Intent intent = new Intent(context, NamozVaqtlariReceiver.class);
        intent.setAction("com.galvanor.muslimakundaligi.NOTIFY_AZAN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MyApp.NAMOZ_ESLATMA_INDEKSI, prayerTimeIndex);
        intent.putExtra(MyApp.NAMOZ_ESLATMA_VAQTI, actualTime.getTimeInMillis());
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT with request code prayerTimeIndex means rescheduling a prayer
        // replaces its pending adhan alarm rather than adding a second one.
        mgr.set(AlarmManager.RTC_WAKEUP, actualTime.getTimeInMillis(), PendingIntent.getBroadcast(context, prayerTimeIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void scheduleAdhanNotificationForAll(Context context) {
        try {
            // Waits half a second before reading today's table. An interruption is only printed
            // and scheduling still goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        final NamozJadvali jvl = NamozJadvali.bugun(context);

        final ArrayList<SparseArray<Object>> jadval = jvl.jadvalniOl();
        // One alarm is set per row of today's table, with the row position used as the prayer
        // index.
        for (int idx = 0; idx < jadval.size(); idx++) {
            scheduleNextAdhanNotification(context, idx);
        }
    }

    /**
     * Belgilangan namoz vaqti o'qildi
     */
    public void markCheckedPrayerTime(Context context, int timeIndex, boolean checked) {
        final SQLiteYordamchi sql = new SQLiteYordamchi(context);
        // The read flag is stored under today's noon, the same key createNotificationChecker
        // checks. Marking a prayer read therefore stops its pending repeats.
        sql.namozOqilganiniBelgila(UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance()), timeIndex, checked);
        // The NAMOZ_OQILDI broadcast tells listeners that a prayer's read state changed.
        context.sendBroadcast(new Intent(MyApp.NAMOZ_OQILDI));
    }
}
