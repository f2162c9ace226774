package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;

import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds one day's tasks, in start-time order. Cached instances for today and tomorrow are kept
 * until the day changes or setDirty is called.
 */
public class VazifaJadvali {

    private List<Event> events;
    private Calendar sana;

    private static VazifaJadvali bugun = null;
    private static VazifaJadvali ertaga = null;

    public VazifaJadvali(Context context, Calendar sana) {
        this.sana = sana;
        events = new SQLiteYordamchi(context).vazifalarRoyhatiniOl(sana);
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                return Long.compare(e1.getStartTime().getTimeInMillis(), e2.getStartTime().getTimeInMillis());
            }
        });
    }

    /** @return kunning vazifalari, boshlanish vaqti bo'yicha tartiblangan */
    public List<Event> getEvents() {
        return events;
    }

    /** @return bugungi kun uchun vazifalar jadvali */
    public static VazifaJadvali bugun(Context context) {

        Calendar now = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
        if (bugun == null
                || bugun.sana.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || bugun.sana.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            bugun = new VazifaJadvali(context, now);
        }
        return bugun;
    }

    /** @return ertangi vazifalar jadvali */
    public static VazifaJadvali ertaga(Context context) {

        Calendar ertangiKun = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
        ertangiKun.add(Calendar.DATE, 1);
        if (ertaga == null
                || ertaga.sana.get(Calendar.YEAR) != ertangiKun.get(Calendar.YEAR)
                || ertaga.sana.get(Calendar.DAY_OF_YEAR) != ertangiKun.get(Calendar.DAY_OF_YEAR)) {
            ertaga = new VazifaJadvali(context, ertangiKun);
        }
        return ertaga;
    }

    /** bugungi va ertangi keshlangan jadvallarni tozalaydi,
     * keyingi chaqiruvda ular bazadan qayta o'qiladi */
    public static void setDirty() {
        bugun = null;
        ertaga = null;
    }
}
