/*
 * Handles task-reminder alarms. A NOTIFY_VAZIFA broadcast shows the notification for the task id
 * and time in its extras, both defaulting to 0. Every non-null intent, whatever its action, then
 * schedules the next reminder after a 500 ms pause.
 */
package com.galvanor.muslimakundaligi.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.controllers.VazifalarniEslatish;

public class VazifaVaqtiReceiver extends WakefulBroadcastReceiver {
    public VazifaVaqtiReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleReceive(context, intent);
        // The wake lock tied to the intent is released only after handling finishes, and handling
        // includes the half-second sleep.
        completeWakefulIntent(intent);
    }

    public void handleReceive(Context context, Intent intent) {
        if (intent != null) {
            // Refresh which language we use on
            MyApp.updateCurrentLanguage();
            String action = intent.getAction();
            VazifalarniEslatish vazifalarniEslatish = new VazifalarniEslatish();
            if (action.equalsIgnoreCase("com.galvanor.muslimakundaligi.NOTIFY_VAZIFA")) {
                long vazifaId = intent.getLongExtra(MyApp.VAIZFA_ESLATMA_ID, 0);
                long vazifaEslatmaVaqti = intent.getLongExtra(MyApp.VAIZFA_ESLATMA_VAQTI, 0);
                vazifalarniEslatish.createNotification(context, vazifaId, vazifaEslatmaVaqti);
            }
            // keyingi eslatmani sozlashdan oldin qisqa kutish
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the next reminder is still scheduled.
                e.printStackTrace();
            }

            vazifalarniEslatish.scheduleNotification(context);
        }
    }
}
