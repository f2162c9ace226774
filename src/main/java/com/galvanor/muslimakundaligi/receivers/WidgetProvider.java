/*
 * Drives the app widget that shows today's prayer times, the Hijri and Gregorian dates, the city
 * label, and the text from bugungiAmallarniOl or kunDuosiniOl. It also shows a countdown on the
 * row at keyingiFarzEslatmaIndeksi. A full update rebuilds every row from NamozJadvali.bugun. A
 * self-rearming one-shot RTC alarm delivers ACTION_ON_MINUTE_CHANGE just after each minute starts,
 * and that tick only rewrites the countdown through a partial update. Clock, date and timezone
 * broadcasts force a full reload. The schedule, next index, today and Hijri date are instance
 * fields filled by initVariables, which must run before updateWidget or refreshWidget.
 */
package com.galvanor.muslimakundaligi.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.galvanor.muslimakundaligi.ActivityMain;
import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;

import java.util.ArrayList;
import java.util.Calendar;

public class WidgetProvider extends AppWidgetProvider {
    private ComponentName mComponentName;
    /**
     * This is the custom broadcast action carried by the minute alarm, and onReceive matches it to
     * run the countdown-only refresh.
     */
    private static String ACTION_ON_MINUTE_CHANGE = "com.galvanor.muslimakundaligi.ACTION_ON_MINUTE_CHANGE";
    private static String mark = "mark_";
    /**
     * These prefixes build widget view ids, where row i uses the prefix plus (i + 1), resolved at
     * runtime with getResourceId. For example, the first row's countdown is qolgan_vaqt_1.
     */
    private static String qolganVaqt = "qolgan_vaqt_";
    private static String namozNomi = "namoz_nomi_";
    private static String eslatmaBelgisi = "eslatma_belgisi_";
    private static String namozVaqti = "namoz_vaqti_";
    private SharedPreferences mPrefs;
    private NamozJadvali mJadval;
    private ArrayList<SparseArray<Object>> mNamozVaqtlari;
    /**
     * This is the index into mNamozVaqtlari of the row that shows the countdown. It is taken from
     * keyingiFarzEslatmaIndeksi when initVariables loads, and minute ticks do not recompute it.
     */
    private int mNextIndex;
    private Calendar mRemaingTime, mTempCalendar, mToday;
    private int mDefTextColor, mWarnTextColor;
    private Ext_HijriCalendar mCurrentHijriCalendar;
    /**
     * The refresh PendingIntent is cached so scheduling and cancelling on this instance reuse one
     * object.
     */
    private PendingIntent mPendingIntent;

    /**
     * Runs when the first widget instance is enabled and starts the minute alarm chain.
     */
    @Override
    public void onEnabled(Context context) {
        // onEnabled appwidgetManager dan yoki configureation vaqti boldi
        startAlarmOnForNextMinute(context);

        super.onEnabled(context);
    }

    /**
     * Last instance of the AppWidget is disabled.
     * Widget to'la faolsizlantirild
     *
     * @param context
     * @see AppWidgetProvider
     */
    @Override
    public void onDisabled(Context context) {
        // the every-minute refresh alarm is stopped
        cancelAlarmOnEveryMinute(context);

        super.onDisabled(context);
    }

    /**
     * xabarlarni qabul qilishda
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled before the custom actions are checked here.
        super.onReceive(context, intent);
        // Refresh which language we use on
        MyApp.updateCurrentLanguage();

        String action = intent.getAction();

        if (ACTION_ON_MINUTE_CHANGE.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager != null) {
                // Passing false keeps the cached table, so a tick only recomputes the remaining
                // time. Fields load here only if this instance has none yet.
                initVariables(context, false);

                int[] appWidgetIds = appWidgetManager
                        .getAppWidgetIds(getComponentName(context));
                for (int appWidgetId : appWidgetIds) {
                    RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
                    refreshWidget(context, widget);
                    // only the remaining time changes, so a partial update is used
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, widget);
                }

            }
            // The alarm is one-shot, so each tick schedules the next one. This runs even when no
            // AppWidgetManager is available, which keeps the chain alive.
            startAlarmOnForNextMinute(context);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            if (appWidgetManager != null) {
                // A clock, date or timezone change can move today and the next prayer, so
                // everything is reloaded and each widget is fully redrawn.
                initVariables(context, true);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));
                for (int appWidgetId : appWidgetIds) {
                        updateWidget(context, appWidgetManager, appWidgetId);
                }
            }

            startAlarmOnForNextMinute(context);
        }
    }

    /**
     * Update an App Widget.
     *
     * @param context
     *            The context in which the widget is hosted.
     * @param appWidgetManager
     *            An instance of <code>AppWidgetManager</code>.
     * @param appWidgetIds
     *            The current App Widget IDs.
     * @see AppWidgetProvider
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // onUpdate always reloads and redraws, then re-arms the minute alarm before delegating to
        // the superclass.
        initVariables(context, true);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        startAlarmOnForNextMinute(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void initVariables(Context context, boolean all) {
        // Fields load only on this instance's first use (mPrefs still null) or when all is true.
        // Otherwise the earlier schedule, index and dates are reused.
        if (mPrefs == null || all) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            mJadval = NamozJadvali.bugun(context);
            mNamozVaqtlari = mJadval.jadvalniOl();
            mDefTextColor = context.getResources().getColor(R.color.white);
            mWarnTextColor = context.getResources().getColor(R.color.warning);

            mNextIndex = mJadval.keyingiFarzEslatmaIndeksi();

            // mToday is kunniOrtasiniOl applied to the current time. It feeds both the Gregorian
            // date line and the Hijri calendar, which is shifted by getHicriAdjustment.
            mToday = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
            mCurrentHijriCalendar = new Ext_HijriCalendar(context, mToday, UmumiyFunksiyalar.getHicriAdjustment(context));
        }
    }

    private void updateWidget(Context context,
                              AppWidgetManager appWidgetManager,
                              int appWidgetId) {
        // City and country preferences default to empty strings, so with neither set the label is
        // just ", ".
        String shahar = mPrefs.getString(context.getString(R.string.PREF_LOKATSIYA_SHAHAR), "")
                .concat(", ")
                .concat(mPrefs.getString(context.getString(R.string.PREF_LOKATSIYA_MAMLAKAT), ""));

        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

        // widgetga bosilganda chiqib keladigan UI
        Intent intentTimes = new Intent(context, ActivityMain.class);
        intentTimes.setAction(MyApp.FRAGMENT_NAMOZ);
        widget.setOnClickPendingIntent(R.id.widget,
                PendingIntent.getActivity(context, 14,
                        intentTimes, PendingIntent.FLAG_CANCEL_CURRENT));

        // update shahar
        widget.setTextViewText(R.id.shahar, shahar);
        widget.setInt(R.id.shahar, "setTextColor", mDefTextColor);

        // bugungi amallar va kun duosi
        String bugungiAmallar = MyApp.bugungiAmallarniOl(context, mToday, mCurrentHijriCalendar);
        if (bugungiAmallar.isEmpty()) {
            // amal bo'lmasa kun duosini olamiz
            bugungiAmallar = MyApp.kunDuosiniOl(context, mToday, mCurrentHijriCalendar);
        }
        if (bugungiAmallar.isEmpty()) {
            // agar duo ham bo'lmasa yopamiz
            widget.setViewVisibility(R.id.bugungi_amallar, View.GONE);
        } else {
            widget.setTextViewText(R.id.bugungi_amallar, bugungiAmallar);
            widget.setViewVisibility(R.id.bugungi_amallar, View.VISIBLE);
        }
        widget.setInt(R.id.bugungi_amallar, "setTextColor", mDefTextColor);

        // Update Hijri date
        widget.setTextViewText(R.id.hijriy_sana, UmumiyFunksiyalar.getHijriDayPresentation(context, mCurrentHijriCalendar));

        // Update Melodiy date
        widget.setTextViewText(R.id.melodiy_sana, UmumiyFunksiyalar
                .getDayPresentation(context, mToday.get(Calendar.DAY_OF_WEEK), mToday.get(Calendar.DATE), mToday
                                .get(Calendar.MONTH),
                        mToday.get(Calendar.YEAR)));

        // The share button opens a chooser whose text is the city label, the platform line
        // separator, and then the day's times from bahamKorishUchunVaqtlarniOl.
        String bahamKoring = mJadval.bahamKorishUchunVaqtlarniOl();
        String newLine =  System.getProperty("line.separator");
        Intent textIntent = UmumiyFunksiyalar
                .getShareIntent(context, shahar.concat(newLine).concat(bahamKoring),
                        true, null);
        Intent openInChooser = Intent.createChooser(textIntent, context.getString(R.string.BahamKoring));
        // Request codes 14 and 12 keep the open-app and share PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes the share text on each update.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 12, openInChooser,
                PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent(R.id.namoz_vaqtlari_share, pendingIntent);

        // view larga malumotlarni joylaymiz
        for (int i = 0; i < mNamozVaqtlari.size(); i++) {
            SparseArray<Object> tartib = mNamozVaqtlari.get(i);
            // Rows are 0-based in the list but view ids are 1-based. For example, i = 2 looks up
            // namoz_nomi_3, qolgan_vaqt_3, eslatma_belgisi_3 and namoz_vaqti_3.
            int idNumber = i + 1;

            // find corresponding ids
            int namozNomiId = UmumiyFunksiyalar
                    .getResourceId(context, namozNomi + idNumber, "id");
            int qolganVaqtId = UmumiyFunksiyalar
                    .getResourceId(context, qolganVaqt + idNumber, "id");
            int eslatmaBelgisiId = UmumiyFunksiyalar
                    .getResourceId(context, eslatmaBelgisi + idNumber, "id");
            int namozVaqtiId = UmumiyFunksiyalar
                    .getResourceId(context, namozVaqti + idNumber, "id");

            widget.setInt(namozNomiId, "setTextColor", mDefTextColor);
            widget.setInt(namozVaqtiId, "setTextColor", mDefTextColor);

            // Each row's SparseArray holds a Calendar under MyApp.NAMOZ_VAQTI, the name under
            // NAMOZ_NOMI, a boolean under NAMOZ_VAQTI_ESLAT and an int under NAMOZ_ESLATMA_MUSIQA.
            // A different type makes these casts throw ClassCastException.
            Calendar namozVaqti = (Calendar) tartib.get(MyApp.NAMOZ_VAQTI);
            // set namoz nomiga
            widget.setTextViewText(namozNomiId, getSpannableText(tartib.get(MyApp.NAMOZ_NOMI).toString(), i));

            // namoz vaqtiga
            String namozTime = MyApp.TIME_FORMAT.format(namozVaqti.getTime());
            widget.setTextViewText(namozVaqtiId, getSpannableText(namozTime, i));

            // eslatma belgisiga
            boolean eslatmaBor = (boolean) tartib.get(MyApp.NAMOZ_VAQTI_ESLAT);
            if (!eslatmaBor) {
                widget.setViewVisibility(eslatmaBelgisiId, View.INVISIBLE);
            } else {
                widget.setViewVisibility(eslatmaBelgisiId, View.VISIBLE);
                int musiqaIndex = (int) tartib.get(MyApp.NAMOZ_ESLATMA_MUSIQA);
                // The sound index selects a raw resource from MyApp.ESLATMA_MUSIQALARI. Both short
                // sounds map to the beep icon, both adhan sounds to the adhan icon and -1 to the
                // silence icon, while any other value leaves the layout's own image.
                int audioId = MyApp.ESLATMA_MUSIQALARI[musiqaIndex];
                switch (audioId) {
                    case R.raw.qisqa_tovush_2:
                        widget.setImageViewResource(eslatmaBelgisiId, R.drawable.alarm_beep_white);
                        break;
                    case R.raw.qisqa_tovush_1:
                        widget.setImageViewResource(eslatmaBelgisiId, R.drawable.alarm_beep_white);
                        break;
                    case R.raw.azan_1:
                        widget.setImageViewResource(eslatmaBelgisiId, R.drawable.alarm_adhan_white);
                        break;
                    case R.raw.azan_2:
                        widget.setImageViewResource(eslatmaBelgisiId, R.drawable.alarm_adhan_white);
                        break;
                    case -1:
                        widget.setImageViewResource(eslatmaBelgisiId, R.drawable.alarm_silence_white);
                        break;
                }
            }

            // agar keyingi farz namoz bolsa uning uchun qolgan vaqtni ko'rsatish kerak
            if (i == mNextIndex) {
                // The remaining time is the difference between this prayer's time and now, as a
                // Calendar. It is formatted with the same TIME_FORMAT as the prayer times and
                // shown with a leading minus.
                mRemaingTime = UmumiyFunksiyalar.getCalendarDifference(namozVaqti, Calendar.getInstance());
                String namozTimeReamining = MyApp.TIME_FORMAT.format(mRemaingTime.getTime());
                widget.setTextViewText(qolganVaqtId, "-".concat(namozTimeReamining));
                widget.setViewVisibility(qolganVaqtId, View.VISIBLE);

                // agar farz etti tugashigamz 15 daqiqadan kam bolsa warn
                if (mRemaingTime.get(Calendar.MINUTE) + mRemaingTime.get(Calendar.HOUR_OF_DAY) * 60 < 15) {
                    // The warning check adds hours and minutes of the difference. For example, 0 h
                    // 12 min gives 12, which is below 15 and gets the warning colour; 1 h 5 min
                    // gives 65 and keeps the default colour.
                    widget.setInt(qolganVaqtId, "setTextColor", mWarnTextColor);
                } else {
                    widget.setInt(qolganVaqtId, "setTextColor", mDefTextColor);
                }
            } else {
                // boshqalarining qolgan vaqtini bildirmaymiz
                widget.setViewVisibility(qolganVaqtId, View.INVISIBLE);
            }
        }

        // This full RemoteViews replaces what the widget showed before, unlike the partial update
        // used on minute ticks.
        appWidgetManager.updateAppWidget(appWidgetId, widget);
    }

    // faqat farz qilinadigan namostaning vaqtigina yangilaydi
    private void refreshWidget(Context context, RemoteViews remoteViews) {
        // This relies on mNextIndex and mNamozVaqtlari from initVariables. It writes only the
        // countdown text, its colour, and which row's countdown is visible.
        Calendar namozVaqti = (Calendar) mNamozVaqtlari.get(mNextIndex).get(MyApp.NAMOZ_VAQTI);

        // shu namozga qolgan vaqtini hisoblaymiz
        mRemaingTime = UmumiyFunksiyalar.getCalendarDifference(namozVaqti, Calendar.getInstance());
        String namozTimeReamining = MyApp.TIME_FORMAT.format(mRemaingTime.getTime());

        // set qoldiq vaqtga
        int qolganVaqtId = UmumiyFunksiyalar.getResourceId(context, qolganVaqt + (mNextIndex + 1), "id");
        // The text goes to the row at mNextIndex + 1; for example, mNextIndex 2 writes
        // qolgan_vaqt_3. The loop below then shows that row's countdown and hides all the others.
        remoteViews.setTextViewText(qolganVaqtId, "-".concat(namozTimeReamining));
        // When a prayer time has passed, the countdown moves to the next row
        for (int i = 0; i < mNamozVaqtlari.size(); i++)
            remoteViews.setViewVisibility(UmumiyFunksiyalar.getResourceId(context, qolganVaqt + (i + 1), "id"), i == mNextIndex ? View.VISIBLE : View.INVISIBLE);

        // agar farz etti tugashigamz 15 daqiqadan kam bolsa
        if (mRemaingTime.get(Calendar.MINUTE) + mRemaingTime.get(Calendar.HOUR_OF_DAY) * 60 < 15) {
            // This is the same 15-minute threshold as in updateWidget, rechecked on every tick so
            // the colour changes as the time runs out.
            remoteViews.setInt(qolganVaqtId, "setTextColor", mWarnTextColor);
        } else {
            remoteViews.setInt(qolganVaqtId, "setTextColor", mDefTextColor);
        }
    }


    private void startAlarmOnForNextMinute(Context context) {
        if (context != null) {
            PendingIntent pendingIntent = getRefreshPendingIntent(context);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // On API levels above KITKAT, setExact keeps the tick from being batched or delayed,
            // while older levels use set. RTC does not wake a sleeping device, so a tick can wait
            // until the device wakes.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC, getNextMinuteAlarmTime(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, getNextMinuteAlarmTime(), pendingIntent);
            }
        }
    }

    /**
     * For example, at 10:15:42.300 the seconds become 0 and the milliseconds 50, then one minute
     * is added, giving 10:16:00.050.
     */
    private long getNextMinuteAlarmTime() {
        mTempCalendar = Calendar.getInstance();
        mTempCalendar.set(Calendar.SECOND, 0);
        // keyingi daqiqa boshlanganidan 50 ms keyin
        mTempCalendar.set(Calendar.MILLISECOND, 50);
        mTempCalendar.add(Calendar.MINUTE, 1);
        return mTempCalendar.getTimeInMillis();
    }

    private void cancelAlarmOnEveryMinute(Context context) {
        if (context != null) {
            PendingIntent pendingIntent = getRefreshPendingIntent(context);
            AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // AlarmManager cancels alarms whose PendingIntent matches this one, here the
            // ACTION_ON_MINUTE_CHANGE broadcast.
            alarmManager.cancel(pendingIntent);
        }
    }

    private PendingIntent getRefreshPendingIntent(Context context) {
        // The PendingIntent is created once per instance. Its intent carries only the action, so
        // PendingIntents from different instances match the same alarm.
        if (mPendingIntent == null) {
            mPendingIntent = PendingIntent.getBroadcast(context,
                    0,
                    new Intent(ACTION_ON_MINUTE_CHANGE),
                    PendingIntent.FLAG_CANCEL_CURRENT
            );
        }
        return mPendingIntent;
    }

    private ComponentName getComponentName(Context context) {
        if (mComponentName == null) {
            // Names this provider class, which is used to fetch all of its widget ids.
            mComponentName = new ComponentName(context, this.getClass());
        }
        return mComponentName;
    }

    private SpannableString getSpannableText(String text, int position) {
        SpannableString stext = new SpannableString(text);
        // The row whose position equals mJadval.keyingiFarzEslatmaIndeksi() gets a bold span
        // across its full length, and the other rows stay plain.
        if (mJadval.keyingiFarzEslatmaIndeksi() == position) {
            StyleSpan bs = new StyleSpan(android.graphics.Typeface.BOLD);
            stext.setSpan(bs, 0, text.length(), 0);
        }
        return stext;
    }
}
