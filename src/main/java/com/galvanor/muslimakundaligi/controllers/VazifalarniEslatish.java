/*
 * Schedules and shows task reminders using AlarmManager and the notification service.
 * scheduleNotification looks for the next upcoming task, first in today's schedule and then in
 * tomorrow's. It hands that task to scheduleNotificationForEvent, which sets one wake-up alarm
 * broadcasting the task's id and start time. createNotification takes such an id and time, reads
 * the task from the database and posts a notification whose tap opens ActivityMain. When no task
 * remains, scheduleNotification instead sets an alarm for the following day aimed at
 * VazifaVaqtiReceiver.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galvanor.muslimakundaligi.ActivityMain;
import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;
import com.galvanor.muslimakundaligi.receivers.VazifaVaqtiReceiver;

import java.util.Calendar;

/**
 * This class is requesting to show scheduled tasks.
 *
 */

public class VazifalarniEslatish {

    /**
     * Posts under the fixed id 654, so a newer reminder replaces any earlier one still on screen.
     */
    public void createNotification(Context context, long event_id, long notification_time) {
        SQLiteYordamchi sql = new SQLiteYordamchi(context);
        Event event = sql.vazifaniOl(context, event_id);

        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(notification_time);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.event_time_notification);
        remoteViews.setTextViewText(R.id.event_description, event.getName());
        remoteViews.setTextViewText(R.id.event_time, MyApp.TIME_FORMAT.format(startTime.getTime()));

        Intent notifyIntent = new Intent(context, ActivityMain.class);
        notifyIntent.setAction(MyApp.FRAGMENT_KUNDALIK);

        // The vibration pattern alternates wait and on times in milliseconds: a 300 ms delay, then
        // five 1000 ms buzzes separated by 500 ms pauses. The light blinks 500 ms on and 300 ms
        // off.
        notificationBuilder.setContent(remoteViews)
                .setTicker(event.getName())
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(event.getName())
                .setContentText(event.getName())
                .setContentIntent(PendingIntent.getActivity(context, 13, notifyIntent, Intent.FLAG_ACTIVITY_NEW_TASK))
                .setLights(context.getResources().getColor(android.R.color.holo_red_dark), 500, 300)
                .setWhen(notification_time)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[]{300L, 1000L, 500L, 1000L, 500L, 1000L, 500L, 1000L, 500L, 1000L, 500L});

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(654, notificationBuilder.build());
    }

    /**
     * Every call uses the same broadcast action and request code 502, so AlarmManager.set replaces
     * the alarm from the previous call instead of adding another. The extras carry the id and time
     * that createNotification takes as parameters.
     */
    public void scheduleNotificationForEvent(Context context, Event event) {
        Intent intent = new Intent("com.galvanor.muslimakundaligi.NOTIFY_VAZIFA");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MyApp.VAIZFA_ESLATMA_ID, event.getId());
        intent.putExtra(MyApp.VAIZFA_ESLATMA_VAQTI, event.getStartTime().getTimeInMillis());

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, event.getStartTime().getTimeInMillis(), PendingIntent.getBroadcast(context, 502, intent, Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void scheduleNotification(Context context) {

        Calendar nowCalendar = Calendar.getInstance();

        // check all of today's events
        VazifaJadvali todaysShedule = VazifaJadvali.bugun(context);
        // Stops at the first event in the list whose start is not before now, so each call sets at
        // most one alarm. An event starting exactly now still counts.
        for (Event event : todaysShedule.getEvents()) {
            if (nowCalendar.getTimeInMillis() <= event.getStartTime().getTimeInMillis()) { // check the event's time ( need to notify it or no )
                scheduleNotificationForEvent(context, event);
                return;
            }
        }

        // check all of tomorrow's events
        VazifaJadvali tommorowShedule = VazifaJadvali.ertaga(context);
        for (Event event : tommorowShedule.getEvents()) {
            if (nowCalendar.getTimeInMillis() <= event.getStartTime().getTimeInMillis()) { // check the event's time ( need to notify it or no )
                scheduleNotificationForEvent(context, event);
                return;
            }
        }

        // No task is left: a task alarm still pending (of a deleted task) is cancelled with its intent.
        PendingIntent.getBroadcast(context, 502, new Intent("com.galvanor.muslimakundaligi.NOTIFY_VAZIFA"), PendingIntent.FLAG_CANCEL_CURRENT).cancel();

        Calendar tomorrow = UmumiyFunksiyalar.kunniBoshiniOl(Calendar.getInstance());
        tomorrow.add(Calendar.DATE, 1);

        // This intent names an explicit receiver and its own action, so it is a different
        // PendingIntent from the task alarm even though both use request code 502. It fires one
        // day after the time returned by kunniBoshiniOl.
        Intent intent = new Intent(context, VazifaVaqtiReceiver.class);
        intent.setAction("com.galvanor.muslimakundaligi.SCHEDULE_NEXT_DAY");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, tomorrow.getTimeInMillis(), PendingIntent.getBroadcast(context, 502, intent, Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
