package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.views.DialogRate;
import com.galvanor.muslimakundaligi.views.DialogShare;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * Ilova bo'ylab ishlatiladigan umumiy funksiyalar.
 */
public class UmumiyFunksiyalar {

    private static final String MARKET_URL = "market://details?id=";
    private static final String WEB_MARKET_URL = "https://play.google.com/store/apps/details?id=";
    /** Rate prompt period; setDefaultValues dates the last prompt 36 days back, so the first comes 4 days after install. */
    private static final long BAHO_BERISH_DAVRI = 40L * MyApp.DAY;
    /** Java system property (unset on a phone): base URL that replaces scheme, host and port of every outside request. */
    private static final String WEB_SOZLAMASI = "muslimakundaligi.web";

    // ------------------------------ Sanalar ------------------------------

    /** A copy of cal at 00:00:00.000 of its day. */
    public static Calendar kunniBoshiniOl(Calendar cal) {
        Calendar kun = (Calendar) cal.clone();
        kun.set(Calendar.HOUR_OF_DAY, 0);
        kun.set(Calendar.MINUTE, 0);
        kun.set(Calendar.SECOND, 0);
        kun.set(Calendar.MILLISECOND, 0);
        return kun;
    }

    /** A copy of cal at 12:00:00.000 of its day. */
    public static Calendar kunniOrtasiniOl(Calendar cal) {
        Calendar kun = kunniBoshiniOl(cal);
        kun.set(Calendar.HOUR_OF_DAY, 12);
        return kun;
    }

    /** Column of the date in a Monday-first week: Monday 1 .. Sunday 7. */
    public static int getWeekDay(Calendar cal) {
        return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /**
     * Time left from {@code now} to {@code time}. The result is a Calendar in MyApp.TIME_FORMAT's
     * zone whose time of day is the hours and minutes left, so formatting it with TIME_FORMAT and
     * reading HOUR_OF_DAY and MINUTE both give them. It lies on 2 January 1970 when 15 minutes or
     * more are left and on 31 December 1969 otherwise, so getTimeInMillis() compared with 15
     * minutes (FragmentNamoz) tells the same as the time left.
     */
    public static Calendar getCalendarDifference(Calendar time, Calendar now) {
        long qolgan = time.getTimeInMillis() - now.getTimeInMillis();
        Calendar farq = Calendar.getInstance(MyApp.TIME_FORMAT.getTimeZone());
        farq.clear();
        farq.set(1970, Calendar.JANUARY, qolgan < 15 * MyApp.MINUTE ? 0 : 2);
        farq.setTimeInMillis(farq.getTimeInMillis() + qolgan);
        return farq;
    }

    /** Julian date at 0h UT of the Gregorian date (month 1..12), Meeus' formula. */
    public static double julianDate(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** Julian date at 0h UT of the calendar's day. */
    public static double calculateJulianDate(Calendar cal) {
        return julianDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * "weekday, day month year" through R.string.sana_formati_hafta_kuni.
     * @param weekDay Calendar.DAY_OF_WEEK
     * @param month Calendar.MONTH (0..11)
     */
    public static String getDayPresentation(Context context, int weekDay, int day, int month, int year) {
        // R.array.HaftaKunlari starts with Monday (as CalendarDataGridView reads it)
        return String.format(context.getString(R.string.sana_formati_hafta_kuni),
                context.getResources().getStringArray(R.array.HaftaKunlari)[(weekDay + 5) % 7],
                String.valueOf(day),
                context.getResources().getStringArray(R.array.MelodiyOylar)[month],
                String.valueOf(year));
    }

    /** "day month year" of the Hijri date. */
    public static String getHijriDayPresentation(Context context, Ext_HijriCalendar hijri) {
        return hijri.getHijriDay() + " "
                + context.getResources().getStringArray(R.array.HijriyOylar)[hijri.getHijriMonth() - 1] + " "
                + hijri.getHijriYear();
    }

    /** Hijri day shift in days from the PREFS_HIJRIY_KUN_SURILISHI setting: "avto" is 0, else "-1", "0", "+1". */
    public static int getHicriAdjustment(Context context) {
        String qiymat = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString(context.getString(R.string.PREFS_HIJRIY_KUN_SURILISHI), "avto");
        return qiymat.equals("avto") ? 0 : Integer.parseInt(qiymat);
    }

    // ------------------------- Baham ko'rish, ilovalar -------------------------

    /**
     * Opens DialogShare with the text.
     * @param ilovaHavolasi true appends this app's name and store link to the text
     */
    public static void shareWithFriends(Context context, String text, boolean ilovaHavolasi) {
        if (ilovaHavolasi) {
            String newLine = System.getProperty("line.separator");
            text = text + newLine + newLine + getApplicationLabel(context.getPackageName(), context)
                    + ": " + WEB_MARKET_URL + context.getPackageName();
        }
        new DialogShare(context, text).share();
    }

    /**
     * ACTION_SEND intent with the text.
     * @param mavzu true puts this app's name as the subject
     * @param packageName the app to send through; null or an app not installed leaves the choice open
     */
    public static Intent getShareIntent(Context context, String text, boolean mavzu, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (mavzu)
            intent.putExtra(Intent.EXTRA_SUBJECT, getApplicationLabel(context.getPackageName(), context));
        if (packageName != null && isPackageInstalled(packageName, context))
            intent.setPackage(packageName);
        return intent;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app's icon, or null when it is not installed. */
    public static Drawable getApplicationIcon(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's label, or null when it is not installed. */
    public static CharSequence getApplicationLabel(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Opens this app's store page (also from a receiver, hence a new task). */
    public static void goToAppPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Mail to the developer. */
    public static void openSendToDeveloperIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", MyApp.DASTURCHI_EMAILI, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{MyApp.DASTURCHI_EMAILI});
        intent.putExtra(Intent.EXTRA_SUBJECT, getApplicationLabel(context.getPackageName(), context));
        context.startActivity(intent);
    }

    /** Shows DialogRate when the last prompt is older than BAHO_BERISH_DAVRI and "don't show again" was not chosen. */
    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (prefs.getBoolean(context.getString(R.string.BOSHQA_BAHO_BERISHNI_KORSATMA), false))
            return;
        long now = System.currentTimeMillis();
        if (now - prefs.getLong(context.getString(R.string.BAHO_BERISH_SANASI), now) > BAHO_BERISH_DAVRI)
            new DialogRate(context).show();
    }

    // ------------------------------ Resurslar ------------------------------

    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** Sound Uri of a raw resource, given its id as text. */
    public static Uri getAssetFileUri(Context context, String resourceId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
    }

    // ------------------------------ Tarmoq va fayllar ------------------------------

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The body of the URL as UTF-8 text, or "" on any failure. */
    public static String getUrlContents(String url) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            nusxala(ochish(url), out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Saves the URL's body as fileName in getAppLocation(); the file's path, or null on failure. */
    public static String downloadFileFromUrl(String url, String fileName) {
        try {
            new File(getAppLocation()).mkdirs();
            File file = new File(getAppLocation() + fileName);
            nusxala(ochish(url), new FileOutputStream(file));
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /** The app's own folder (its files dir), ending with a separator. */
    public static String getAppLocation() {
        return ilovaKonteksti().getFilesDir().getAbsolutePath() + File.separator;
    }

    /** Writes text (UTF-8) to the named file in getAppLocation(); true when written. */
    public static boolean writeToFile(String name, String text) {
        try {
            new File(getAppLocation()).mkdirs();
            OutputStream out = new FileOutputStream(getAppLocation() + name);
            out.write(text.getBytes("UTF-8"));
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The named file's text from getAppLocation(), or "" when it cannot be read. */
    public static String readFromFile(String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            nusxala(new FileInputStream(getAppLocation() + name), out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Opens the URL. With the muslimakundaligi.web property set, its scheme, host and port
     * replace the URL's, path and query kept.
     */
    private static InputStream ochish(String url) throws Exception {
        String web = System.getProperty(WEB_SOZLAMASI);
        if (web != null && !web.isEmpty())
            url = web.replaceAll("/+$", "") + new URL(url).getFile();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return connection.getInputStream();
    }

    /** Copies in to out and closes both. */
    private static void nusxala(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8 * 1024];
        int n;
        try {
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /** The running application; these file helpers take no Context and MyApp keeps its own private. */
    private static Context ilovaKonteksti() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
