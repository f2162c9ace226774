/*
 * Builds one day's table of eight prayer and reminder times from saved preferences. It exposes the
 * table as rows, as shareable text, and as next and current index lookups that take each entry's
 * reminder shift into account. The constructor loads location, timezone, calculation options and
 * minute adjustments into a NamozVaqtHisoblagich, then copies its results into farzVaqtlari.
 * indekslar maps ids 0–7 to the same positions in insertion order, so every loop visits them in
 * that order. Names and reminder settings sit in static arrays that every construction replaces,
 * whatever its date, while bugun and ertaga cache today's and tomorrow's tables.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class NamozJadvali {

    private ArrayList<HashMap<String, Object>> royhat;
    /**
     * Static, so getFarzIsmi works without an instance. It holds nine names: positions 0–7 follow
     * indekslar, and the extra last slot holds the R.string.Roza text, which no loop here reads.
     */
    private static String[] isimlar;
    /**
     * Keys are entry ids and values are array positions. As a LinkedHashMap it yields 0..7 in
     * insertion order, which sets the order of jadvalniOl rows and of the shared text.
     */
    private HashMap<Integer, Integer> indekslar;
    /**
     * Indexed by position and filled only in the constructor.
     */
    private Calendar[] farzVaqtlari;
    /**
     * The date this table was built for; bugun and ertaga compare its year and day of year to
     * decide whether to rebuild.
     */
    private Calendar sana;
    private double lat;
    private double lng;

    /**
     * Per-position reminder settings shared by all instances and replaced on every construction.
     * Position 1 is never read from preferences, so its entries stay false or 0. The shift for
     * position 7 also stays 0.
     */
    private static int[] eslatmaSurilishlari;
    private static int[] eslatmaMusiqalari;
    private static boolean[] eslatmaVibratsiyalari;
    private static boolean[] eslatmalar;
    private static boolean[] takroriyEslatmalar;
    /**
     * Caches for today's and tomorrow's tables; only setDirty or a date change replaces them.
     */
    private static NamozJadvali bugun = null;
    private static NamozJadvali ertaga = null;

    public NamozJadvali(Context context, Calendar sana) {

        // Stored by reference, so later changes by the caller to this Calendar also change what
        // bugun and ertaga compare against.
        this.sana = sana;
        Resources res = context.getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        NamozVaqtHisoblagich his = new NamozVaqtHisoblagich(context);


        // Each put stores the size before insertion, so id n maps to position n (0→0 … 7→7).
        indekslar = new LinkedHashMap<Integer, Integer>();
        indekslar.put(0, indekslar.size());
        indekslar.put(1, indekslar.size());
        indekslar.put(2, indekslar.size());
        indekslar.put(3, indekslar.size());
        indekslar.put(4, indekslar.size());
        indekslar.put(5, indekslar.size());
        indekslar.put(6, indekslar.size());
        indekslar.put(7, indekslar.size());

        // One slot beyond the eight entries, used for the Roza name.
        isimlar = new String[indekslar.size() + 1];
        isimlar[indekslar.get(0)] = res.getString(R.string.Bomdod);
        isimlar[indekslar.get(1)] = res.getString(R.string.QuyoshChiqishi);
        isimlar[indekslar.get(2)] = res.getString(R.string.Zuho);
        isimlar[indekslar.get(3)] = res.getString(R.string.Peshin);
        isimlar[indekslar.get(4)] = res.getString(R.string.Asr);
        isimlar[indekslar.get(5)] = res.getString(R.string.Shom);
        isimlar[indekslar.get(6)] = res.getString(R.string.Xufton);
        isimlar[indekslar.get(7)] = res.getString(R.string.Tahajjud);
        isimlar[isimlar.length - 1] = res.getString(R.string.Roza);

        eslatmaMusiqalari = new int[indekslar.size()];
        eslatmalar = new boolean[indekslar.size()];
        takroriyEslatmalar = new boolean[indekslar.size()];
        eslatmaSurilishlari = new int[indekslar.size()];
        eslatmaVibratsiyalari = new boolean[indekslar.size()];

        // The second argument of each getBoolean/getInt is the value used when the key has never
        // been saved.
        eslatmalar[indekslar.get(0)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_BOMDOD), true);
        eslatmalar[indekslar.get(2)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_ZUHO), false);
        eslatmalar[indekslar.get(3)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_PESHIN), true);
        eslatmalar[indekslar.get(4)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_ASR), true);
        eslatmalar[indekslar.get(5)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_SHOM), true);
        eslatmalar[indekslar.get(6)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_XUFTON), true);
        eslatmalar[indekslar.get(7)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_TAHAJJUD), false);

        takroriyEslatmalar[indekslar.get(0)] = pref.getBoolean(context.getString(R.string.PREF_TAKRORIY_ESLATMA_BOMDOD), true);
        takroriyEslatmalar[indekslar.get(2)] = pref.getBoolean(context.getString(R.string.PREF_TAKRORIY_ESLATMA_ZUHO), false);
        takroriyEslatmalar[indekslar.get(3)] = pref.getBoolean(context.getString(R.string.PREF_TAKRORIY_ESLATMA_PESHIN), true);
        takroriyEslatmalar[indekslar.get(4)] = pref.getBoolean(context.getString(R.string.PREF_TAKRORIY_ESLATMA_ASR), true);
        takroriyEslatmalar[indekslar.get(5)] = pref.getBoolean(context.getString(R.string.PREF_TAKRORIY_ESLATMA_SHOM), true);
        takroriyEslatmalar[indekslar.get(6)] = pref.getBoolean(context.getString(R.string.PREF_TAKRORIY_ESLATMA_XUFTON), true);
        takroriyEslatmalar[indekslar.get(7)] = pref.getBoolean(context.getString(R.string.PREF_TAKRORIY_ESLATMA_TAHAJJUD), true);

        eslatmaSurilishlari[indekslar.get(0)] = pref.getInt(context.getString(R.string.PREF_SURILISH_BOMDOD), 0);
        eslatmaSurilishlari[indekslar.get(2)] = pref.getInt(context.getString(R.string.PREF_SURILISH_ZUHO), 0);
        eslatmaSurilishlari[indekslar.get(3)] = pref.getInt(context.getString(R.string.PREF_SURILISH_PESHIN), 0);
        eslatmaSurilishlari[indekslar.get(4)] = pref.getInt(context.getString(R.string.PREF_SURILISH_ASR), 0);
        eslatmaSurilishlari[indekslar.get(5)] = pref.getInt(context.getString(R.string.PREF_SURILISH_SHOM), 0);
        eslatmaSurilishlari[indekslar.get(6)] = pref.getInt(context.getString(R.string.PREF_SURILISH_XUFTON), 0);

        eslatmaMusiqalari[indekslar.get(0)] = pref.getInt(context.getString(R.string.PREF_MUSIQA_BOMDOD), 0);
        eslatmaMusiqalari[indekslar.get(2)] = pref.getInt(context.getString(R.string.PREF_MUSIQA_ZUHO), 0);
        eslatmaMusiqalari[indekslar.get(3)] = pref.getInt(context.getString(R.string.PREF_MUSIQA_PESHIN), 0);
        eslatmaMusiqalari[indekslar.get(4)] = pref.getInt(context.getString(R.string.PREF_MUSIQA_ASR), 0);
        eslatmaMusiqalari[indekslar.get(5)] = pref.getInt(context.getString(R.string.PREF_MUSIQA_SHOM), 0);
        eslatmaMusiqalari[indekslar.get(6)] = pref.getInt(context.getString(R.string.PREF_MUSIQA_XUFTON), 0);
        eslatmaMusiqalari[indekslar.get(7)] = pref.getInt(context.getString(R.string.PREF_MUSIQA_TAHAJJUD), 0);

        eslatmaVibratsiyalari[indekslar.get(0)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_VIBRATSIYA_BOMDOD), false);
        eslatmaVibratsiyalari[indekslar.get(2)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_VIBRATSIYA_ZUHO), false);
        eslatmaVibratsiyalari[indekslar.get(3)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_VIBRATSIYA_PESHIN), false);
        eslatmaVibratsiyalari[indekslar.get(4)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_VIBRATSIYA_ASR), false);
        eslatmaVibratsiyalari[indekslar.get(5)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_VIBRATSIYA_SHOM), false);
        eslatmaVibratsiyalari[indekslar.get(6)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_VIBRATSIYA_XUFTON), false);
        eslatmaVibratsiyalari[indekslar.get(7)] = pref.getBoolean(context.getString(R.string.PREF_ESLATISH_VIBRATSIYA_TAHAJJUD), false);

        //setup namoz vaqt xisoblagich
        his.setCalculationMethod(HisoblashUsullari.valueOf(pref.getString(context.getString(R.string.PREF_USLUB), HisoblashUsullari.OZM.name())));
        his.setAsrJurusticionType(YuridikUslublar.valueOf(pref.getString(context.getString(R.string.PREF_MAZHAB), YuridikUslublar.Boshqalar.name())));

        // Coordinates are saved as the raw long bits of a double; a missing key yields bits 0,
        // which decode to 0.0.
        lat = Double.longBitsToDouble(pref.getLong(context.getString(R.string.PREF_LOKATSIYA_KENGLIK), 0));
        lng = Double.longBitsToDouble(pref.getLong(context.getString(R.string.PREF_LOKATSIYA_UZUNLIK), 0));

        int hijriyKunMoslashishi = pref.getInt(context.getString(R.string.PREF_MOSLASHISH_HIJRIY_KUN), 0);
        his.setHighLatsMethod(YuqoriKengliklardagiMoslashishlar.valueOf(pref.getString(context.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK), YuqoriKengliklardagiMoslashishlar.YaqinNormalKenglik.name())));
        //get minute adjustments

        his.setFajrMinutes(pref.getInt(context.getString(R.string.PREF_MOSLASH_BOMDOD), 0));
        his.setDhuhrMinutes(pref.getInt(context.getString(R.string.PREF_MOSLASH_PESHIN), 0));
        his.setAsrMinutes(pref.getInt(context.getString(R.string.PREF_MOSLASH_ASR), 0));
        his.setMaghribMinutes(pref.getInt(context.getString(R.string.PREF_MOSLASH_SHOM), 0));
        his.setIshaMinutes(pref.getInt(context.getString(R.string.PREF_MOSLASH_XUFTON), 0));
        his.setCountryCode(pref.getString(context.getString(R.string.PREF_LOKATSIYA_MAMLAKAT_ENGLISH), ""));
        his.setCityName(pref.getString(context.getString(R.string.PREF_LOKATSIYA_SHAHAR_ENGLISH), ""));

        // The stored offset is in milliseconds and becomes hours. For example, 18000000 becomes 5,
        // and 19800000 (+5:30) becomes 5.5.
        double[] vaqtlar = his.getPrayerTimes(sana, lat, lng, pref.getInt(context.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET), TimeZone.getDefault().getRawOffset()) / 1000 / 60 / 60.0);

        Calendar[] dt = his.getTimeInGregorian(vaqtlar, sana);

        farzVaqtlari = new Calendar[indekslar.size()];

        farzVaqtlari[indekslar.get(0)] = dt[0];

        farzVaqtlari[indekslar.get(1)] = dt[1];

        farzVaqtlari[indekslar.get(2)] = dt[2];

        farzVaqtlari[indekslar.get(3)] = dt[3];

        farzVaqtlari[indekslar.get(4)] = dt[4];

        // Calculator slot 5 is skipped here: positions 5, 6 and 7 take dt[6], dt[7] and dt[8].
        farzVaqtlari[indekslar.get(5)] = dt[6];

        farzVaqtlari[indekslar.get(6)] = dt[7];

        farzVaqtlari[indekslar.get(7)] = dt[8];
    }

    public ArrayList<SparseArray<Object>> jadvalniOl() {
        // Produces one SparseArray per entry, in indekslar order, keyed by the MyApp field
        // constants.
        ArrayList<SparseArray<Object>> jvl = new ArrayList<SparseArray<Object>>();

        for (Map.Entry<Integer, Integer> r : indekslar.entrySet()) {
            int idx = r.getValue();
            int id = r.getKey();

            SparseArray<Object> arr = new SparseArray<Object>();

            arr.put(MyApp.NAMOZ_ID, id); // farz/eslatma id
            arr.put(MyApp.NAMOZ_NOMI, isimlar[idx]); // farz ismi stringi
            arr.put(MyApp.NAMOZ_VAQTI, farzVaqtlari[idx]); // vaqt
            // The Calendar is kept alongside its preformatted text, so callers can either compare
            // times or display them.
            arr.put(MyApp.NAMOZ_VAQTI_STR, MyApp.TIME_FORMAT.format(farzVaqtlari[idx].getTime()));
            arr.put(MyApp.NAMOZ_VAQTI_ESLAT, eslatmalar[idx]);
            arr.put(MyApp.NAMOZ_VAQTI_ESLAT_SURILISH, eslatmaSurilishlari[idx]);
            arr.put(MyApp.NAMOZ_ESLATMA_MUSIQA, eslatmaMusiqalari[idx]);
            arr.put(MyApp.NAMOZ_ESLATMA_VIBRATSIYA, eslatmaVibratsiyalari[idx]);
            // Marks as nafl only the ids equal to MyApp.NAFL_ZUHO or MyApp.NAFL_TAHAJJUD.
            arr.put(MyApp.NAMOZ_BU_NAFL_NAMOZ, (id == MyApp.NAFL_ZUHO || id == MyApp.NAFL_TAHAJJUD));

            jvl.add(arr);
        }

        return jvl;
    }

    /** @return keyingi farz indeksi, eslatma surilishi hisobga olingan holda */
    public int keyingiFarzEslatmaIndeksi() {

        // Each time is moved by its reminder shift in minutes before comparing. For example, with
        // shifted times 05:00 and 06:20 and now at 06:00, index 1 is returned.
        Calendar now = Calendar.getInstance();
        Calendar prevTime = Calendar.getInstance();
        Calendar nextTime = Calendar.getInstance();

        prevTime.setTimeInMillis(farzVaqtlari[0].getTimeInMillis());
        prevTime.add(Calendar.MINUTE, getEslatmaSurilishlari()[0]);

        // Before the first shifted time, the next entry is the first one.
        if (now.before(prevTime)) {
            return 0;
        }

        for (int idx = 1; idx < farzVaqtlari.length; idx++) {
            prevTime.setTimeInMillis(farzVaqtlari[idx - 1].getTimeInMillis());
            prevTime.add(Calendar.MINUTE, getEslatmaSurilishlari()[idx - 1]);

            nextTime.setTimeInMillis(farzVaqtlari[idx].getTimeInMillis());
            nextTime.add(Calendar.MINUTE, getEslatmaSurilishlari()[idx]);

            // Both bounds are strict, so a moment exactly equal to a shifted time matches no
            // interval and falls through to the final return.
            if (now.after(prevTime)
                    && now.before(nextTime)) {
                return idx;
            }
        }
        // After the last shifted time the answer wraps to index 0; this refers to today's first
        // entry, not tomorrow's.
        return 0;
    }

    /** @return hozirgi farz indeksi, eslatma surilishi hisobga olingan holda */
    public int hozirgiFarzEslatmaIndeksi() {

        // Uses the same shifted intervals as keyingiFarzEslatmaIndeksi but returns the interval's
        // start instead of its end.
        Calendar now = Calendar.getInstance();
        Calendar prevTime = Calendar.getInstance();
        Calendar nextTime = Calendar.getInstance();

        prevTime.setTimeInMillis(farzVaqtlari[0].getTimeInMillis());
        prevTime.add(Calendar.MINUTE, getEslatmaSurilishlari()[0]);

        if (now.before(prevTime)) {
            // Before the first shifted time of the day, the last entry (position 7) counts as
            // current.
            return farzVaqtlari.length - 1;
        }

        for (int idx = 1; idx < farzVaqtlari.length; idx++) {
            prevTime.setTimeInMillis(farzVaqtlari[idx - 1].getTimeInMillis());
            prevTime.add(Calendar.MINUTE, getEslatmaSurilishlari()[idx - 1]);

            nextTime.setTimeInMillis(farzVaqtlari[idx].getTimeInMillis());
            nextTime.add(Calendar.MINUTE, getEslatmaSurilishlari()[idx]);

            if (now.after(prevTime)
                    && now.before(nextTime)) {
                // With shifted times 05:00 and 06:20 and now at 06:00, this returns 0.
                return idx - 1;
            }
        }
        // Reached after the last shifted time, or on an exact boundary match.
        return farzVaqtlari.length - 1;
    }

    /** @return eslatma indeks @ farzVaqtlari arrayi*/
    public int eslatmaIndeksi(int eslatma ) {
        // Ids outside 0–7 have no entry, so unboxing the null result throws NullPointerException.
        return  indekslar.get(eslatma);
    }

    /** @return farz indeksi uchun farz ismi */
    public static String getFarzIsmi(int idx) {
        // Reads the static names left by the most recent construction. Index 8 gives the Roza
        // text, and the array is null until some instance has been built.
        return isimlar[idx];
    }

    /** @return farzVaqtlari array barcha namoz vaqtlari */
    public Calendar[] getFarzVaqtlari() { return this.farzVaqtlari; }

    /**
     * These getters return the live static arrays, so writes by a caller change the values every
     * instance sees until the next construction.
     */
    public static int[] getEslatmaSurilishlari() { return eslatmaSurilishlari; }

    public static int[] getEslatmaMusiqalari() { return eslatmaMusiqalari; }

    public static boolean[] getEslatmaVibratsiyalari() { return eslatmaVibratsiyalari; }

    public static boolean[] getEslatmalar() { return eslatmalar; }

    public static boolean[] getTakroriyEslatmalar() { return takroriyEslatmalar; }

    /** @return bugungi kun uchun namoz jadavali */
    public static NamozJadvali bugun(Context context) {

        // Today is normalized by UmumiyFunksiyalar.kunniOrtasiniOl so it is directly comparable
        // with the cached sana.
        Calendar now = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
        if (bugun == null) {
            bugun = new NamozJadvali(context, now);
        } else {
            Calendar sana = bugun.sana;
            // Year and day of year are compared together because the same day of year repeats
            // every year.
            if (sana.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                    || sana.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
                bugun = new NamozJadvali(context, now);
            }
        }

        return bugun;
    }

    /** @return berilgan turgan bohsqa sana uchun namoz jadavali */
    public static NamozJadvali sanaUchuun(Context context, Calendar sana) {

        // Only today's date goes through the cache. Any other date builds a fresh, uncached table,
        // which also replaces the shared static names and settings.
        Calendar now = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());

        if (sana.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && sana.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return bugun(context);
        } else {
            return  new NamozJadvali(context, sana);
        }
    }

    /**
     * @return ertangi namoz jadvali
     */
    public static NamozJadvali ertaga(Context context) {

        Calendar ertangiKun = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
        // Tomorrow is derived from the normalized today, so the cache check below compares like
        // with like.
        ertangiKun.add(Calendar.DATE, 1);

        if (ertaga == null) {
            ertaga = new NamozJadvali(context, ertangiKun);
        } else {

            Calendar sana = ertaga.sana;
            if (sana.get(Calendar.YEAR) != ertangiKun.get(Calendar.YEAR)
                    || sana.get(Calendar.DAY_OF_YEAR) != ertangiKun.get(Calendar.DAY_OF_YEAR)) {
                ertaga = new NamozJadvali(context, ertangiKun);
            }
        }
        return ertaga;
    }

    /**
     * Produces one line per entry as name, colon, formatted time. Since the separator is appended
     * before each entry, the text starts with a line break and has none at the end.
     */
    public String bahamKorishUchunVaqtlarniOl() {

        StringBuilder builder = new StringBuilder();
        // Uses the platform line separator rather than a fixed "\n".
        String newLine = System.getProperty("line.separator");

        for (Map.Entry<Integer, Integer> r : indekslar.entrySet()) {
            int idx = r.getValue();
            // The Roza slot is not included, because indekslar has only eight entries.
            builder.append(newLine).append(isimlar[idx]).append(":").append(MyApp.TIME_FORMAT.format(farzVaqtlari[idx].getTime()));
        }

        return builder.toString();
    }

    /** bugungi va ertangi keshlangan jadvallarni tozalaydi,
     * keyingi chaqiruvda ular qayta hisoblanadi */
    public static void setDirty() {
        // The static settings arrays are not cleared here; they are refreshed by the next
        // construction.
        bugun = null;
        ertaga = null;
    }
}
