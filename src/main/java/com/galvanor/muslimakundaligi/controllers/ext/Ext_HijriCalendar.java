package com.galvanor.muslimakundaligi.controllers.ext;

import android.content.Context;

import com.galvanor.muslimakundaligi.R;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Hijriy sana: the arithmetical (tabular) Islamic calendar, 30-year cycle with leap years 2, 5, 7,
 * 10, 13, 16, 18, 21, 24, 26 and 29, epoch 16 July 622 (Julian). The Gregorian day is read from
 * the Calendar's own fields and moved by the adjustment in days before converting. Only the three
 * numbers are kept, so it travels in Bundles and broadcasts.
 */
public class Ext_HijriCalendar implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MUHARRAM = 1;
    public static final int RAMAZON = 9;
    public static final int SHAVVOL = 10;
    public static final int ZULHIJJA = 12;

    // Julian day number of 1 Muharram 1 AH
    private static final int EPOCH = 1948440;

    private final int hijriYear;
    private final int hijriMonth;
    private final int hijriDay;

    public Ext_HijriCalendar(Context context, Calendar calendar, int adjustment) {
        int jdn = julianDayNumber(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)) + adjustment;
        int year = (int) Math.floor((30.0 * (jdn - EPOCH) + 10646) / 10631);
        int month = (int) Math.min(12, Math.ceil((jdn - 29 - hijriToJdn(year, 1, 1)) / 29.5) + 1);
        hijriYear = year;
        hijriMonth = month;
        hijriDay = jdn - hijriToJdn(year, month, 1) + 1;
    }

    private static int julianDayNumber(int year, int month, int day) {
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    private static int hijriToJdn(int year, int month, int day) {
        return day + (59 * (month - 1) + 1) / 2 + (year - 1) * 354 + (int) Math.floor((3 + 11.0 * year) / 30) + EPOCH - 1;
    }

    public int getHijriDay() {
        return hijriDay;
    }

    /** 1 (Muharram) .. 12 (Zulhijja) */
    public int getHijriMonth() {
        return hijriMonth;
    }

    public int getHijriYear() {
        return hijriYear;
    }

    /**
     * @return string id of the day's holiday, or -1
     */
    public int getHoliday() {
        if (hijriMonth == RAMAZON && hijriDay == 27)
            return R.string.qadr_kechasi;
        return -1;
    }
}
