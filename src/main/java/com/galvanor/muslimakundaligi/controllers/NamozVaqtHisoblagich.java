/*
 * Works out one day's prayer times for a date and place, either from solar-position formulas or,
 * for methods whose parameter row names an external source, from a local store filled by fetching
 * a monthly table over the network. A public getPrayerTimes call first writes the latitude,
 * longitude, time zone, calendar and Julian date into instance fields, and computeDayTimes and its
 * helpers then read those fields, so one instance must not serve two calls at once. Computed
 * results are hours as doubles in the order Bomdod, Quyosh, Shuruq, Peshin, Asr, sunset, Shom,
 * Xufton, Tahajjud. The row of mMethodParams chosen by mCalcMethod decides which of those are
 * angle-based and which are minute offsets from another time. getTimeInGregorian turns the hours
 * into Calendar values, and the two inner parser classes supply the external tables.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Namoz vaqtlarini shariat qonoidalariga ko`ra hisoblab topuvchi sinf.
 */
public class NamozVaqtHisoblagich {

    /**
     * Values compared against mAdjustHighLats, which setHighLatsMethod fills from an enum ordinal,
     * so these numbers must follow that enum's declaration order.
     */
    static int HIGHER_LATITUDE_NONE = 0;
    static int HIGHER_LATITUDE_NEAREST_LATITUDE = 1;
    static int HIGHER_LATITUDE_MIDNIGHT = 2;
    static int HIGHER_LATITUDE_ONE_SEVENTH = 3;
    static int HIGHER_LATITUDE_ANGLE_BASED = 4;

    /**
     * Values compared against mTimeFormat when hours are turned into text.
     */
    static int TIME_FORMAT_TIME24 = 0;
    static int TIME_FORMAT_TIME12 = 1;
    static int TIME_FORMAT_TIME12NS = 2;
    static int TIME_FORMAT_FLOAT = 3;

    /**
     * Rows of country codes. Row 7 holds RU and row 13 holds KZ, the same positions at which
     * mMethodParams selects the two external sources (column 8 set to 1 and 2). Row 2 is empty.
     */
    public static final String[][] CALCULATION_METHODS_BY_COUNTRY_CODES = new String[][] {
            {"UZ", "TJ"},
            {"TR",
             "AD", "AT", "BE", "DK", "FI", "DE", "GI", "IE", "IT", "LI", "LU", "MC", "NL", "NO",
             "PT", "SM", "ES", "SE", "CH", "GB", "VA",
             "CN", "JP", "KR", "KP", "TW"},
            {},
            {"AF", "BD", "IN", "PK"},
            {"US", "CA"},
            {"SA"},
            {"AO", "BI", "BJ", "BF", "BW", "CF", "CI",
             "CM", "CG", "KM", "CV", "DJ", "DZ", "EG", "ER", "EH",
             "ET", "GA", "GH", "GN", "GM", "GW", "GQ", "KE", "LR",
             "LY", "LS", "MA", "MG", "ML", "MZ", "MR", "MU", "MW",
             "YT", "NA", "NE", "NG", "REU", "RW", "SD", "SN", "SL",
             "SO", "ST", "SZ", "SC", "TD", "TG", "TN", "TZ", "UG",
             "ZA", "ZAR", "ZWB", "ZW", "ZWE",
             "IQ", "LB", "MY", "SY"},
            {"RU"},
            {"BH", "KW", "OM", "QA", "YE", "AE"},
            {"KG"},
            {"TATARISTAN"},
            {"BY"},
            {"UA"},
            {"KZ"},
            {"FR"}
    };

    /**
     * mCalcMethod is the row index into mMethodParams. mAsrJuristic is the shadow step passed to
     * computeAsr.
     */
    int mCalcMethod = 0;
    int mAsrJuristic = 0;
    int mAdjustHighLats = 0;
    int mTimeFormat = 0;
    /**
     * Set at the start of each getDatePrayerTimes call and read by computeTime, computeAsr and
     * adjustTimes.
     */
    double mTimeZone;
    /**
     * Julian date already shifted by longitude. The t fractions produced by dayPortion are added
     * to it to get each event's approximate instant.
     */
    double mJDate;
    double mLat;
    double mLng;
    /**
     * Per-prayer offsets in minutes. adjustTimes adds them after the time zone shift.
     */
    double mDhuhrMinutes = 0.0;
    double mFajrMinutes = 0.0;
    double mAsrMinutes = 0.0;
    double mMaghribMinutes = 0.0;
    double mIshaMinutes = 0.0;
    private String mCountryCode;
    private String mCityName;
    /**
     * Helper instance at latitude 45, built by init only for the nearest-latitude mode and read by
     * nightPortion.
     */
    private NamozVaqtHisoblagich mYyaqinNormalKenglikJadvali;
    /**
     * Set only by the Calendar overload of getDatePrayerTimes. The external-source methods and
     * nightPortion read it.
     */
    private Calendar mCalendar;
    private Context mContext;
    /**
     * Number of refinement passes in computeDayTimes. One pass evaluates the sun at the rough
     * starting hours only.
     */
    int mNumIterations = 1;

    public NamozVaqtHisoblagich(Context context) {
        mContext = context;
    }

    /*Namoz vaqtlarini hisoblash uchun davlat kodini moslash*/
    public void setCountryCode(String countryCode) {
        this.mCountryCode = countryCode;
    }

    /*Namoz vaqtlarini hisoblash uchun shahar nomini moslash*/
    public void setCityName(String cityName) {
        this.mCityName = cityName;
    }

    private double[] getDatePrayerTimes(int year, int month, int day, double latitude, double longitude, double timeZone) {
        this.mLat = latitude;
        this.mLng = longitude;
        this.mTimeZone = timeZone;
        this.mJDate = UmumiyFunksiyalar.julianDate(year, month, day) - longitude / (360.0);
        return computeDayTimes();
    }

    private double[] getDatePrayerTimes(Calendar cal, double latitude, double longitude, double timeZone) {

        this.mLat = latitude;
        this.mLng = longitude;
        this.mTimeZone = timeZone;
        this.mCalendar = cal;
        // Subtracting longitude/360 moves the date by the place's longitude as a fraction of a
        // day. For example, longitude 69 gives about 0.19 of a day earlier.
        this.mJDate = UmumiyFunksiyalar.calculateJulianDate(cal) - longitude / (360.0);
        // Column 8 of the method row picks the source: 0 computes the times here, and any other
        // value goes to computeCustomPrayerTimes.
        if(mMethodParams[mCalcMethod][8] == 0.0)
            return computeDayTimes();
        else
            return computeCustomPrayerTimes((int)mMethodParams[mCalcMethod][8]);
    }

    /**
     * Type 1 reads the HajjFund table and type 2 reads the AzanKz table. Either one falls back to
     * computeDayTimes when it has no data.
     */
    private double[] computeCustomPrayerTimes(int type) {
        double[] times = null;
        switch (type) {
            case 1: times = computeHajjFundPrayerTimes(type); break;
            case 2: times = computeAzanKzPrayerTimes(type); break;
            default: break;
        }

        // Tahajjud vaqtini hisoblang (the computed fallback already has it)
        if (times.length == 8)
            times = addTahajjudTime(times);

        return times;
    }

    /**
     * Adds two thirds of the night from Xufton to Bomdod, wrapping past midnight. With Xufton at
     * 20 and Bomdod at 4, the gap is fixhour(-16) = 8, so the result is 20 + 5.333 = 25.333. A
     * value over 24 is treated as the next day by getTimeInGregorian.
     */
    private double getTahajjudTime(double fajr, double isha) {
        return timeDiff(isha, fajr) / 3 * 2 + isha;
    }

    /**
     * Looks up stored times for the date first. Only when the requested month is the current month
     * does it fetch the month from the web source, store it, and read again. Every miss falls back
     * to computed times.
     */
    private double[] computeAzanKzPrayerTimes(int id) {
        if(mCityName == null)
            return computeDayTimes();

        if(mCountryCode == null)
            mCountryCode = "KZ";

        // Source city names
        Hashtable<String, String> kzCities = new Hashtable<String, String>();

        kzCities.put("Astana", "Астана");
        kzCities.put("Almaty", "Алматы");
        kzCities.put("Aktau", "Актау");
        kzCities.put("Aktobe", "Актобе");
        kzCities.put("Atyrau", "Атырау");
        kzCities.put("Ekibastuz", "Екибастуз");
        kzCities.put("Zhezkazgan", "Жезказган");
        kzCities.put("Zhetisay", "Жетисай");
        kzCities.put("Karagandy", "Караганда");
        kzCities.put("Kokshetau","Кокшетау");
        kzCities.put("Kostanay", "Костанай");
        kzCities.put("Kokshetau", "Кокшетау");
        kzCities.put("Kyzylorda", "Кызыл Орда");
        kzCities.put("Uralsk", "Орал");
        kzCities.put("Oskemen", "Оскемен");
        kzCities.put("Pavlodar", "Павлодар");
        kzCities.put("Petropavlovsk", "Петропавловск");
        kzCities.put("Semey", "Семей");
        kzCities.put("Taldykorgan", "Талдыкорган");
        kzCities.put("Taraz", "Тараз");
        kzCities.put("Turkestan", "Туркестан");
        kzCities.put("Shymkent", "Шымкент");

        SQLiteYordamchi sql = new SQLiteYordamchi(mContext);

        // The cache key is the source id, the date in mCalendar, the country and the city.
        double[] times = sql.tashqiManbaVaqtlariniOl(id, mCalendar, mCountryCode, mCityName);

        /*Avvalgi oyga tegishli bo'lgan vaqt ma'lumotini qo'lga kiritish.Shunimg uchun bugungi sanqaga teng keluvchi
          oyning oxirgi sanasi olinadi va u bilan munusabatlarga olib qaraladi
         */
        if(times == null && mCalendar.get(Calendar.DATE) == 1) {
            // A separate Calendar is moved back one day, so mCalendar keeps the requested date for
            // the later lookups and for nightPortion.
            Calendar temp = Calendar.getInstance();
            temp.setTimeInMillis(mCalendar.getTimeInMillis());
            temp.add(Calendar.DATE, -1);
            times = sql.tashqiManbaVaqtlariniOl(id, temp, mCountryCode, mCityName);
        }
        Calendar now = Calendar.getInstance(); //bu/hozirgi oyni aniqlash uchun kerak
        // A fetch happens only when the Calendar.MONTH field of the requested date equals the
        // current one. Any other month gets computed times.
        if(times == null) {
            if (mCalendar.get(Calendar.MONTH) == now.get(Calendar.MONTH) - 1 && mCalendar.get(Calendar.DATE) == 1)
                return computeDayTimes();
            else if (mCalendar.get(Calendar.MONTH) != now.get(Calendar.MONTH))
                return computeDayTimes();
            else {
                AzanKzParser parser = new AzanKzParser();
                // The lookup uses mCityName exactly as set, so a name missing from kzCities gives
                // computed times.
                String webCityName = kzCities.get(mCityName);
                // A city the source doesn't list gets computed times.
                if (webCityName == null)
                    return computeDayTimes();
                // Calendar.MONTH is zero-based, and the service takes the month as 1 to 12.
                List<HashMap<Object, Object>> data = parser.getPrayerTimes(webCityName, mCalendar.get(Calendar.MONTH) + 1);
                // The whole fetched month is saved, and the requested day is then read back
                // through the same lookup as the first try.
                sql.tashqiManbaVaqtlariniSaqla(id, mCountryCode, mCityName, data);
                times = sql.tashqiManbaVaqtlariniOl(id, mCalendar, mCountryCode, mCityName);
            }
        }

        // Stored rows have no Shuruq slot. adjustShuruqTime inserts one at index 2.
        if(times != null)
            return adjustShuruqTime(times);
        else
            return computeDayTimes();
    }

    /**
     * Follows the same cache-then-fetch flow as the AzanKz method. It also returns computed times
     * unless the country is RU and the city has an entry in ruCities.
     */
    private double[] computeHajjFundPrayerTimes(int id) {
        if(mCityName == null)
            return computeDayTimes();

        // A missing country code is taken as RU, so a known city name alone is enough to use this
        // source.
        if(mCountryCode == null)
            mCountryCode = "RU";

        // Source city names
        Hashtable<String, String> ruCities = new Hashtable<String, String>();

        ruCities.put("Astrakhan", "astrakhan");
        ruCities.put("Volgograd", "volgograd");
        ruCities.put("Yekaterinburg", "ekaterinburg");
        ruCities.put("Ivanovo", "ivanovo");
        ruCities.put("Ivanovskaya", "ivanovo");
        ruCities.put("Izhevsk", "izhevsk");
        ruCities.put("Irkutsk", "irkutsk");
        ruCities.put("Kazan", "kazan");
        ruCities.put("Krasnodar", "krasnodar");
        ruCities.put("Moscow", "moskva");
        ruCities.put("Naberezhnye Chelny", "naberezhnye-chelny");
        ruCities.put("Orenburg", "orenburg");
        ruCities.put("Penza", "penza");
        ruCities.put("Perm", "perm");
        ruCities.put("Rostov-on-Don", "rostov-na-donu");
        ruCities.put("Samara", "samara");
        ruCities.put("Saratov", "saratov");
        ruCities.put("Stavropol", "stavropol");
        ruCities.put("Surgut", "surgut");
        ruCities.put("Saint Petersburg", "sankt-peterburg");
        ruCities.put("St Petersburg", "sankt-peterburg");
        ruCities.put("Tyumen", "tyumen");
        ruCities.put("Ulyanovsk", "ulyanovsk");
        ruCities.put("Ufa", "ufa");
        ruCities.put("Chelyabinsk", "cheljabinsk");

        if(!mCountryCode.equals("RU") || ruCities.get(mCityName) == null) {
            return computeDayTimes();
        }

        SQLiteYordamchi sql = new SQLiteYordamchi(mContext);
        double[] times = sql.tashqiManbaVaqtlariniOl(id, mCalendar, mCountryCode, mCityName);
        /*Avvalgi oyga tegishli bo'lgan vaqt ma'lumotini qo'lga kiritish.Shunimg uchun bugungi sanqaga teng keluvchi
          oyning oxirgi sanasi olinadi va u bilan munusabatlarga olib qaraladi
         */
        if(times == null && mCalendar.get(Calendar.DATE) == 1) {
            Calendar temp = Calendar.getInstance();
            temp.setTimeInMillis(mCalendar.getTimeInMillis());
            temp.add(Calendar.DATE, -1);
            times = sql.tashqiManbaVaqtlariniOl(id, temp, mCountryCode, mCityName);
        }
        Calendar now = Calendar.getInstance(); //bu/hozirgi oyni aniqlash uchun kerak
        if(times == null) {
            if (mCalendar.get(Calendar.MONTH) == now.get(Calendar.MONTH) - 1 && mCalendar.get(Calendar.DATE) == 1)
                return computeDayTimes();
            else if (mCalendar.get(Calendar.MONTH) != now.get(Calendar.MONTH))
                return computeDayTimes();
            else {
                HajjFundParser parser = new HajjFundParser();
                String webCityName = ruCities.get(mCityName);
                // The page holds a fixed table per city, so no month is passed. Whatever rows the
                // page lists are stored.
                List<HashMap<Object, Object>> data = parser.getPrayerTimes(webCityName);
                sql.tashqiManbaVaqtlariniSaqla(id, mCountryCode, mCityName, data);
                times = sql.tashqiManbaVaqtlariniOl(id, mCalendar, mCountryCode, mCityName);
            }
        }

        if(times != null)
            return adjustShuruqTime(times);
        else
            return computeDayTimes();
    }

    /**
     * Shifts every entry from index 2 onward up by one and sets index 2 to sunrise plus 3 hours,
     * matching Shuruq in computeTimes. For example, {B, Q, P, A, S, X, Y} becomes {B, Q, Q+3, P,
     * A, S, X, Y}.
     */
    private double[] adjustShuruqTime(double[] times) {
        double[] newTimes = new double[times.length + 1]; // Shuruq vaqti uchun bitta joy qo'shiladi
        for(int i = 0; i < newTimes.length; i++)
            newTimes[i] = times[i - (i > 1? 1 : 0)];
        newTimes[2] = times[1] + 3;
        return newTimes;
    }

    /**
     * Public entry with an explicit offset in hours. init must run before the computation, because
     * nightPortion may use the helper it builds.
     */
    public double[] getPrayerTimes(Calendar cal, double latitude, double longitude, double timeZone) {
        init(latitude, longitude);
        return getDatePrayerTimes(cal, latitude, longitude, timeZone);
    }

    /**
     * Takes the offset from cal's own zone at cal's instant. getTimeZone also resets the zone of
     * MyApp.TIME_FORMAT.
     */
    public double[] getPrayerTimes(Calendar cal, double latitude, double longitude) {
        double gmtOffset = getTimeZone(cal);
        init(latitude, longitude);
        return getPrayerTimes(cal, latitude, longitude, gmtOffset);
    }

    private void init(double latitude, double longitude) {
        if (mAdjustHighLats == HIGHER_LATITUDE_NEAREST_LATITUDE) {
            if (latitude >= 66)
                mCalcMethod = HIGHER_LATITUDE_NONE;

            // The helper copies method, juristic, minute offsets, country and city, but not
            // mAdjustHighLats. It therefore stays at HIGHER_LATITUDE_NONE, skips
            // adjustHighLatTimes, and cannot recurse back into nightPortion.
            mYyaqinNormalKenglikJadvali = new NamozVaqtHisoblagich(mContext);
            mYyaqinNormalKenglikJadvali.mCalcMethod = this.mCalcMethod;
            mYyaqinNormalKenglikJadvali.mAsrJuristic = this.mAsrJuristic;
            mYyaqinNormalKenglikJadvali.mFajrMinutes = this.mFajrMinutes;
            mYyaqinNormalKenglikJadvali.mDhuhrMinutes = this.mDhuhrMinutes;
            mYyaqinNormalKenglikJadvali.mAsrMinutes = this.mAsrMinutes;
            mYyaqinNormalKenglikJadvali.mMaghribMinutes = this.mMaghribMinutes;
            mYyaqinNormalKenglikJadvali.mIshaMinutes = this.mIshaMinutes;
            mYyaqinNormalKenglikJadvali.mCountryCode = this.mCountryCode;
            mYyaqinNormalKenglikJadvali.mCityName = this.mCityName;
        }
    }

    /**
     * The enum ordinal becomes the mMethodParams row, so the enum order must match the row order.
     */
    public void setCalculationMethod(HisoblashUsullari methodToUse) {
        this.mCalcMethod = methodToUse.ordinal();
    }

    /**
     * getStep becomes the shadow factor in computeAsr, added to the tangent of the noon zenith
     * angle.
     */
    public void setAsrJurusticionType(YuridikUslublar selectedJuristicion) {
        this.mAsrJuristic = selectedJuristicion.getStep();
    }

    /**
     * This and the following four setters take minutes, which adjustTimes converts to hours by
     * dividing by 60.
     */
    public void setDhuhrMinutes(double minutes) {
        this.mDhuhrMinutes = minutes;
    }

    public void setFajrMinutes(double minutes) {
        this.mFajrMinutes = minutes;
    }

    public void setAsrMinutes(double minutes) {
        this.mAsrMinutes = minutes;
    }

    public void setMaghribMinutes(double minutes) {
        this.mMaghribMinutes = minutes;
    }

    public void setIshaMinutes(double minutes) {
        this.mIshaMinutes = minutes;
    }

    /**
     * The ordinal is compared with the HIGHER_LATITUDE constants above.
     */
    public void setHighLatsMethod(YuqoriKengliklardagiMoslashishlar method) {
        this.mAdjustHighLats = method.ordinal();
    }

    /**
     * Expects one of the TIME_FORMAT constants.
     */
    public void setTimeFormat(int timeFormat) {
        this.mTimeFormat = timeFormat;
    }

    /**
     * Adding half a minute makes the floor round to the nearest minute. For example, 13.995
     * becomes 14.0033 and gives "14:00", while NaN gives an empty string.
     */
    private String floatToTime24(double time) {
        String result;

        if (Double.isNaN(time))
            return "";

        time = fixhour(time + 0.5 / 60); // add 0.5 minutes to round
        Double hours = Math.floor(time);
        Double minutes = Math.floor((time - hours) * 60);

        result = twoDigitsFormat(hours.intValue()) + ":" + twoDigitsFormat(minutes.intValue());

        return result;
    }

    /**
     * Gives 12-hour text. The suffix is decided before the hour is mapped, so 13.5 gives "1:30 pm"
     * and 0.25 gives "12:15 am".
     */
    private String floatToTime12(double time, Boolean noSuffix) {
        String result;

        if (Double.isNaN(time))
            return "";

        time = fixhour(time + 0.5 / 60); // add 0.5 minutes to round
        double hours = Math.floor(time);
        double minutes = Math.floor((time - hours) * 60);
        String suffix = hours >= 12 ? " pm" : " am";
        // (h + 11) % 12 + 1 maps 0 to 12, 12 to 12 and 13 to 1.
        hours = (hours + 12 - 1) % 12 + 1;
        result = (int) hours + ":" + twoDigitsFormat((int) minutes)
                + ((noSuffix) ? "" : suffix);
        return result;
    }
    /**
     * Gives the same result as the overload above with the suffix always appended.
     */
    private String floatToTime12(double time) {
        String result;

        if (Double.isNaN(time))
            return "";

        time = fixhour(time + 0.5 / 60); // add 0.5 minutes to round
        double hours = Math.floor(time);
        double minutes = Math.floor((time - hours) * 60);
        String suffix = hours >= 12 ? " pm" : " am";
        hours = (hours + 12 -1) % 12 + 1;
        result = (int) hours + ":" + twoDigitsFormat((int) minutes) + suffix;
        return result;
    }

    private String floatToTime12NS(double time) {
        return floatToTime12(time, true);
    }

    // Quyosh joylashuvini hisoblovchi algoritm
    private double[] sunPosition(double jd) {
        // D counts days from the J2000.0 epoch (Julian date 2451545.0). g is the mean anomaly and
        // q the mean longitude of the sun, both in degrees.
        double D = jd - 2451545.0;
        double g = fixangle(357.529 + 0.98560028 * D);
        double q = fixangle(280.459 + 0.98564736 * D);
        // Ecliptic longitude: the mean longitude plus the equation-of-centre terms.
        double L = fixangle(1.915 * dsin(g) + q + 0.020 * dsin(2 * g));

        // Obliquity of the ecliptic, decreasing slowly with D.
        double e = 23.439 - 0.00000036 * D;

        double d = darcsin(dsin(e) * dsin(L));
        // Right ascension, divided by 15 to turn degrees into hours and wrapped into [0, 24).
        double RA = darctan2(dcos(e) * dsin(L), dcos(L)) / 15;
        RA = fixhour(RA);
        // Equation of time in hours: mean longitude in hours minus right ascension. Index 0 of the
        // result is the declination and index 1 is this value.
        double EqT = q / 15 - RA;

        return new double[] { d, EqT };
    }

    // Vaqt tenglamasini hisoblash algoritmi
    private double equationOfTime(double jd) {
        return sunPosition(jd)[1];
    }

    // Quyosh og`ish burchagini hisoblash algoritmi
    private double sunDeclination(double jd) {
        return sunPosition(jd)[0];
    }

    // Kunning o`rtasini aniqlash uchun algoritm
    private double computeMidDay(double t) {
        // Solar noon as 12 minus the equation of time, in local mean solar hours. adjustTimes
        // later turns this into zone time.
        double T = equationOfTime(mJDate + t);
        double Z = fixhour(12 - T);
        return Z;
    }

    // Quyosh berilgan burchakka yetadigan vaqtni hisoblash algoritmi
    private double computeTime(double G, double t) {
        // Hour angle from the spherical cosine rule: cos V = (-sin G - sin D sin lat) / (cos D cos
        // lat), converted from degrees to hours by dividing by 15.
        double D = sunDeclination(this.mJDate + t);
        double Z = computeMidDay(t);
        double Beg = -dsin(G)
                - dsin(D) * dsin(this.mLat);
        double Mid = dcos(D) * dcos(this.mLat);
        // When the sun never reaches angle G that day at this latitude, the ratio falls outside
        // [-1, 1] and Math.acos yields NaN. adjustHighLatTimes later replaces such values.
        double V = 1/15.0 * darccos(Beg / Mid);

        // Angles over 90 (such as 180 - 0.833 for sunrise, or 180 minus the Bomdod angle) mean the
        // morning side, so V is subtracted from noon. Smaller angles give an evening time.
        return Z + (G > 90 ? -V : V);
    }

    // Asr vaqtini hisoblash algoritmi
    private double computeAsr(int step, double t) {
        double D = sunDeclination(this.mJDate + t);
        // Sun altitude for Asr: arccot of the step plus tan of the noon zenith angle |lat - D|,
        // negated so computeTime puts it after noon.
        double G = -darccot(step + dtan(Math.abs(this.mLat - D)));
        return computeTime(G, t);
    }

    // Quyidagi hisob kitoblar asosida turli xil muhim vaqtlarni hisoblash algoritmi
    private double[] computeTimes(double[] times) {
        // dayPortion divides the first seven hour guesses by 24 in place, turning them into day
        // fractions added to mJDate.
        double[] t = dayPortion(times);

        // Sunrise is when the sun's centre is 0.833 degrees below the horizon, the usual allowance
        // for refraction and disc radius.
        double Quyosh = computeTime(180 - 0.833, t[1]);
        double Shuruq = Quyosh + 3;
        double QuyoshBotishi = computeTime(0.833, t[4]);
        double Peshin = computeMidDay(t[2]);
        // For rows whose Shom is given in minutes, this value is replaced in adjustTimes.
        double Shom = computeTime(mMethodParams[mCalcMethod][5], t[5]);
        double Bomdod = computeTime(180 - mMethodParams[mCalcMethod][1], t[0]);
        double Asr = computeAsr(mAsrJuristic, t[3]);
        double Xufton = computeTime(mMethodParams[mCalcMethod][7], t[6]);

        //Namoz vaqtlariga barchasi kiritildi - Quyosh, Shuruq, Peshin, Asr, Shom, Xufton ham
        return new double[] { Bomdod, Quyosh , Shuruq, Peshin, Asr, QuyoshBotishi, Shom, Xufton };
    }

    // Namoz vaqtlarini qisman hisoblovchi ko`rinishi boshlab beruvchi algoritm
    private double[] computeDayTimes() {
        // Rough starting hours used to pick the instant at which the sun is evaluated for each
        // event, in the index order that computeTimes reads.
        double[] times = { 5, 6, 12, 13, 18, 18, 18 }; //Namoz vaqtlari

        // Each pass returns the 8-entry layout. With mNumIterations at 1, only the 7-entry
        // starting array is fed in.
        for (int i = 1; i <= this.mNumIterations; i++)
            times = computeTimes(times);

        times = adjustTimes(times);
        return times;
    }

    // Vaqtlarni vaqt mintaqasi va sozlamalar bo'yicha tuzatish
    private double[] adjustTimes(double[] times) {
        // Converts local mean solar time to zone time. For example, longitude 69 in zone +5 adds 5
        // - 4.6 = 0.4 hours to every entry.
        for (int i = 0; i < times.length; i++)
            times[i] += this.mTimeZone - this.mLng / 15;

        // Row 0, for instance, has flag 1 and -90, which gives Bomdod 1.5 hours before sunrise.
        if (this.mMethodParams[mCalcMethod][0] == 1) // Bomdod daqiqalarda berilgan
            times[0] = times[1] + this.mMethodParams[mCalcMethod][1] / 60;

        times[0] = times[0] + this.mFajrMinutes / 60;
        times[3] = times[3] + this.mDhuhrMinutes / 60;
        times[4] = times[4] + this.mAsrMinutes / 60;
        times[5] = times[5] + this.mMaghribMinutes / 60;
        // Maghrib minutes shift both sunset and Shom. When Shom is minute-based, it is rebuilt
        // from sunset below, so the shift still carries through.
        times[6] = times[6] + this.mMaghribMinutes / 60; //Shom
        times[7] = times[7] + this.mIshaMinutes / 60;

        // Order matters here: Shom is settled first, because the minute-based Asr and Xufton below
        // are measured from it.
        if(mMethodParams[mCalcMethod][4] == 1) // Shom daqiqalarda berilgan
            times[6] = times[5] + mMethodParams[mCalcMethod][5] / 60;
        // Row 9 has -120, so Asr becomes Shom minus 2 hours.
        if(mMethodParams[mCalcMethod][2] == 1) // Asr daqiqalarda berilgan
            times[4] = times[6] + mMethodParams[mCalcMethod][3] / 60;

        // Rows with 90 give Xufton 1.5 hours after Shom.
        if(mMethodParams[mCalcMethod][6] == 1) // Xufton daqiqalarda berilgan
            times[7] = times[6] + mMethodParams[mCalcMethod][7] / 60;

        if (this.mAdjustHighLats != HIGHER_LATITUDE_NONE)
            times = adjustHighLatTimes(times);

        // Tahajjud is computed from Bomdod and the final Xufton, so it must come after all other
        // adjustments.
        times = addTahajjudTime(times);

        return times;
    }

    /*Tahajjud vaqti oxirgi vaqt (Xufton) va Bomdod asosida hisoblanib, oxiriga qo'shiladi*/
    private double[] addTahajjudTime(double[] times) {
        //Yangi o'lcham qo'shayapmiz, tahajjud namaz vaqtini olish uchun
        double[] rTimes = new double[times.length + 1];

        // Copies all times unchanged. The new last slot takes Tahajjud, computed from index 0 and
        // the old last entry (Xufton in the 8-entry layout).
        for(int idx = 0; idx < times.length; idx++)
            rTimes[idx] = times[idx];

        //tahajjud vaqtini hisoblash
        rTimes[rTimes.length - 1] = getTahajjudTime(times[0], times[times.length - 1]);

        return rTimes;
    }

    // Vaqtlarni tegishli formatga keltirish
    private String[] adjustTimesFormat(double[] times) {
        String[] returnData = new String[times.length];
        if (mTimeFormat != TIME_FORMAT_FLOAT) {
            for (int i = 0; i < 7; i++) {
                if (mTimeFormat == TIME_FORMAT_TIME12)
                    returnData[i] = floatToTime12(times[i]);
                else if (mTimeFormat == TIME_FORMAT_TIME12NS)
                    returnData[i] = floatToTime12(times[i], true);
                else
                    returnData[i] = floatToTime24(times[i]);
            }
        }
        return returnData;
    }

    // Yuqori kengliklarda namoz vaqtlarini tun uzunligiga ko'ra moslashtirish
    private double[] adjustHighLatTimes(double[] times) {
        // Night from sunset to sunrise, wrapping past midnight. For example, sunset at 21.5 and
        // sunrise at 3.5 give 6 hours.
        double nightTime = timeDiff(times[5], times[1]); //Tun uzunligi

        //Agar Fajr vakti mavjud bo'lmasa yoki FajrDiff vaqtidan kattaroq bo'lsa',
        //buning evazida @nightTime dan mutanosib qiymatga almashtirish.
        double FajrDiff = nightPortion(this.mMethodParams[mCalcMethod][1], 0) * nightTime;
        // This applies only to angle-based Bomdod. A missing Bomdod, or one earlier than sunrise
        // minus FajrDiff, is moved to sunrise - FajrDiff (2.643 in the example above).
        if (this.mMethodParams[mCalcMethod][0] == 0 && (Double.isNaN(times[0])
                || (timeDiff(times[0], times[1]) > (FajrDiff))))
            times[0] = times[1] - FajrDiff;

        double IshaAngle = (this.mMethodParams[mCalcMethod][6] == 0) ? this.mMethodParams[mCalcMethod][7] : 18;
        double IshaDiff = nightPortion(IshaAngle, 7) * nightTime;
        // This applies only to angle-based Xufton. A missing Xufton, or one later than sunset plus
        // IshaDiff, is set to sunset + IshaDiff.
        if (this.mMethodParams[mCalcMethod][6] == 0 && (Double.isNaN(times[7])
                || timeDiff(times[5], times[7]) > IshaDiff))
            times[7] = times[5] + IshaDiff;

        // Shom is limited whatever its row flag says. A minute-based Shom uses angle 4 in
        // angle-based mode.
        double MaghribAngle = (this.mMethodParams[mCalcMethod][4] == 0) ? this.mMethodParams[mCalcMethod][5] : 4;
        double MaghribDiff = nightPortion(MaghribAngle, 6) * nightTime;
        if (Double.isNaN(times[6])
                || timeDiff(times[5], times[6]) > MaghribDiff)
            times[6] = times[5] + MaghribDiff;
        return times;
    }

    /*
      Tungi Vaqt formulasini hisoblashda ishlatiladigan qiymatni qaytaradi
    */
    private double nightPortion(double angle, int time) {
        // Gives the fraction of the night allowed for an event. Angle-based mode returns angle/60,
        // so an 18-degree angle gives 0.3. Midnight mode returns 1/2, one-seventh mode returns
        // 1/7, and any other mode returns 0.
        double val = 0;
        if (this.mAdjustHighLats == HIGHER_LATITUDE_ANGLE_BASED)
            val = (1.0 / 60.0) * angle; //agar burchagi bo`yicha hisoblangan bo`lsa
        else if (this.mAdjustHighLats == HIGHER_LATITUDE_MIDNIGHT)
            val = 1.0 / 2.0; //Tunning yarmi
        else if (this.mAdjustHighLats == HIGHER_LATITUDE_ONE_SEVENTH)
            val = 1.0 / 7.0; //Tunning yettidan biri
        else if (this.mAdjustHighLats == HIGHER_LATITUDE_NEAREST_LATITUDE) {
            // The same date is recomputed at latitude 45 and this longitude, and Bomdod and Xufton
            // come back as fractions of that night. Indexes follow the computeTimes layout: 0
            // Bomdod, 1 Quyosh, 6 Shom, 7 Xufton. This relies on init having built the helper and
            // on getDatePrayerTimes having set mCalendar. Shom (time 6) comes back as the part of
            // that night from sunset to Shom.
            double[] times = mYyaqinNormalKenglikJadvali.getPrayerTimes(mCalendar, 45, mLng); //45 daraja kenglik uchun
            // Every ratio shares this span from Shom to sunrise of the latitude-45 day as its
            // denominator.
            double nightLength = mYyaqinNormalKenglikJadvali.timeDiff(times[6], times[1]); //Tun uzunligi
            double fajrLength = mYyaqinNormalKenglikJadvali.timeDiff(times[0], times[1]); //Foj. vaqtini hisoblash
            double ishaLength = mYyaqinNormalKenglikJadvali.timeDiff(times[6], times[7]); //Xufton vaqtini hisoblash

            if (time == 0)
                return fajrLength / nightLength;
            if (time == 7)
                return ishaLength / nightLength;
            if (time == 6)
                return mYyaqinNormalKenglikJadvali.timeDiff(times[5], times[6]) / nightLength;
        }
        return val;
    }

    // Vaqtlarni kun ulushiga aylantirish
    private double[] dayPortion(double[] times) {
        // Only the first seven entries are scaled. The array is changed in place and returned.
        for (int i = 0; i < 7; i++)
            times[i] /= 24.0;
        return times;
    }

    // Ikki vaqt orasidagi farq (soatlarda)
    private double timeDiff(int time1, int time2) {
        return fixhour(time2 - time1);
    }

    // Ikki vaqt orasidagi farq (soatlarda)
    private double timeDiff(double time1, double time2) {
        return fixhour(time2 - time1);
    }

    /*
      Sonni ikki xonali satrga aylantiruvchi funksiya.
     */
    private String twoDigitsFormat(int num) {
        // Pads one-digit values with a leading zero, so 7 gives "07".
        return (num < 10) ? "0" + String.valueOf(num) : String.valueOf(num);
    }

    /* Gregory bo`yicha vaqtlar to`plamini qaytaruvchi funksiya. */
    public Calendar[] getTimeInGregorian(double[] prayerTimes, Calendar cal) {
        Calendar[] times = new Calendar[prayerTimes.length];

        for(int i = 0; i < prayerTimes.length; i++) {
            double time = prayerTimes[i];
            int hours = -1, minutes = -1, addDays = 0;
            // For a missing time the entry is cal itself, not a copy, so changing it changes the
            // caller's Calendar.
            if (Double.isNaN(time)) {
                times[i] = cal;
                continue;
            }
            //24 dan katta vaqt ertangi kunga tegishli
            if (time > 24)
                addDays = 1;

            time = fixhour(time + 0.5 / 60); // 0.5 daqiqalarini qo`shamiz, yaxlitlash uchun
            hours = (int) Math.floor(time);
            minutes = (int) Math.floor((time - hours) * 60);

            // Each entry gets its own clone, so setting fields never changes cal.
            Calendar dtTime = (Calendar) cal.clone();
            dtTime.set(Calendar.HOUR_OF_DAY, hours);
            dtTime.set(Calendar.MINUTE, minutes);
            dtTime.set(Calendar.SECOND, 0); // anig bo`lmasa, nolga tenglashtirish
            dtTime.set(Calendar.MILLISECOND, 0);
            dtTime.add(Calendar.DATE, addDays);
            times[i] = dtTime;
        }
        return times;
    }

    /*uning javobi double qaytaradi*/
    private double calcJD(int year, int month, int day) {
        double J1970 = 2440588.0;
        Calendar datum1 = Calendar.getInstance();
        datum1.set(Calendar.YEAR, 1970);
        datum1.set(Calendar.DAY_OF_YEAR, 1);

        Calendar datum2 = Calendar.getInstance();
        datum2.set(Calendar.YEAR, year);
        datum2.set(Calendar.MONTH, month - 1);
        datum2.set(Calendar.DAY_OF_MONTH, day);

        double ms = datum2.getTimeInMillis() - datum1.getTimeInMillis();
        double days = MyApp.DAY;

        return J1970 + ms / days - 0.5;
    }

    /**
     * Offset of the date's zone at the date's instant, in hours, so daylight saving shows up in
     * the result.
     */
    private double getTimeZone(Calendar date) {
        // The offset of the date's zone on that date, in hours: +5:30 gives 5.5.
        long differnceInMill = date.getTimeZone().getOffset(date.getTimeInMillis());
        double difference = differnceInMill / (1000.0*60*60);

        TimeZone mTz = new SimpleTimeZone((int) (differnceInMill), "MY ZONE");

        // Side effect: MyApp.TIME_FORMAT is switched to a fixed-offset zone with this offset, so
        // anything formatting with it afterwards uses that offset.
        MyApp.TIME_FORMAT.setTimeZone(mTz);

        return difference;
    }

    /**
     * Offset of the device's default zone at the current instant, in hours.
     */
    public static double getGMTOffset() {
        Calendar date = Calendar.getInstance();
        TimeZone tz = date.getTimeZone();
        int gmt = tz.getOffset(date.getTimeInMillis());
        // +5:30 gives 5.5.
        return gmt / (3600000.0);
    }

    private double getBaseTimeZone() {
        return getTimeZone(new GregorianCalendar(2000, 0, 15));
    }

    private boolean detectDaylightSaving(Calendar date) {
        return getTimeZone(date) != getBaseTimeZone();
    }

    // ----------------------  Trigonometric Functions -----------------------
    /**
     * Graduslarni ifodalovchi sonlarni radiansga aylantiruvchi sinus funksiyasi.
     * Hamda sinusning radiansdagi qiymati.
     **/
    // degree sin
    private double dsin(double d) {
        return (Math.sin(dtr(d)));
    }
    // degree cos
    private double dcos(double d) {
        return (Math.cos(dtr(d)));
    }
    // degree tan
    private double dtan(double d) {
        return (Math.tan(dtr(d)));
    }
    // degree arcsin
    private double darcsin(double x) {
        return (rtd(Math.asin(x)));
    }
    // degree arccos
    private double darccos(double x) {
        return (rtd(Math.acos(x)));
    }
    // degree arctan
    private double darctan(double x) {
        return (rtd(Math.atan(x)));
    }
    // degree arctan2
    private double darctan2(double y, double x) {
        return (rtd(Math.atan2(y, x)));
    }
    // degree arccot
    private double darccot(double x) {
        // Arccot through atan(1/x). For x = 0, 1/x is Infinity and the result is 90 degrees.
        return (rtd(Math.atan(1 / x)));
    }
    // degree to radian
    private double dtr(double d) {
        return (d * Math.PI) / 180.0;
    }
    // radian to degree
    private double rtd(double r) {
        return (r * 180.0) / Math.PI;
    }

    /*Burchaklarni hisoblash uchun*/
    private double fixangle(double a) {
        // Wraps into [0, 360). For example, -30 gives 330 and 725 gives 5.
        double d;
        d = a - 360.0 * (Math.floor(a / 360.0));
        d = d < 0 ? d + 360 : d;
        return d;
    }

    /**
     * Vaqtlarni hisoblash uchun
     **/
    private double fixhour(double a) {
        // Wraps into [0, 24). For example, 25.5 gives 1.5 and -2 gives 22.
        double d;
        d = a - 24.0 * (Math.floor(a / 24.0));
        d = d < 0 ? d + 24 : d;
        return d;
    }

    /**
     * Index 0 gives 12 and index 1 gives 9. Any other index throws ArrayIndexOutOfBoundsException.
     */
    public static int getStartYear(int sex) {
        int[] mStartYear = {12, 9};
        return mStartYear[sex];
    }

    /*
     * Har bir usul uchun: { Bomdod daqiqalardami, Bomdod burchagi yoki daqiqasi, Asr daqiqalardami, Asr daqiqasi,
     * Shom daqiqalardami, Shom burchagi yoki daqiqasi, Xufton daqiqalardami, Xufton burchagi yoki daqiqasi,
     * tashqi manba turi (0 - hisoblanadi, 1 - HajjFund, 2 - Azan.kz) }
     */
    double[][] mMethodParams = {
            {1, -90, 1, -120, 1, 0, 1, 90, 0},
            {0, 18, 0, 0, 1, 0, 0, 17, 0},
            {0, 16, 0, 0, 0, 4, 0, 14, 0},
            {0, 18, 0, 0, 1, 0, 0, 18, 0},
            {0, 15, 0, 0, 1, 0, 0, 15, 0},
            {0, 19, 0, 0, 1, 0, 1, 90, 0},
            {0, 19.5, 0, 0, 1, 0, 0, 17.5, 0},
            {0, 18, 0, 0, 1, 0, 0, 17, 1},
            {0, 19.5, 0, 0, 1, 0, 1, 90, 0},
            {0, 18, 1, -120, 1, 10, 1, 90, 0},
            {1, -90, 0, 0, 1, 0, 1, 90, 0},
            {0, 14, 0, 0, 1, 0, 0, 13, 0},
            {1, -100, 0, 0, 1, 0, 1, 90, 0},
            {1, -120, 0, 0, 1, 0, 1, 95, 2},
            {0, 12, 0, 0, 1, 0, 0, 12, 0},
            {0, 18, 0, 0, 0, 0, 0, 17, 0}
    };

    /* hajjfund.ru saytidan namoz vaqtlarini oluvchi sinf */
    public class HajjFundParser {
        /**
         * The city slug and a trailing slash are appended to this base.
         */
        private static final String URL = "http://hajjfund.ru/vremya-namaza/";

        /**
         * Runs the fetch in an AsyncTask and blocks on get() until it finishes. If interrupted or
         * failed, it returns an empty list.
         */
        public List<HashMap<Object, Object>> getPrayerTimes(String city) {
            List<HashMap<Object, Object>> values = new ArrayList<>();
            try {
                values = new HajjFundParserTask().execute(city).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return values;
        }

        /**
         * Reads every table row with exactly seven cells (date plus six times). Each row becomes a
         * map from MyApp.MELODIY_KUN to the day number and from slots 0, 1, 3, 4, 5 and 6 to
         * {hour, minute}.
         */
        private List<HashMap<Object, Object>> parseFromWebSite(String cityName) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            List<HashMap<Object, Object>> prayerTimes = new ArrayList<>();
            Document doc = Jsoup.parse(UmumiyFunksiyalar.getUrlContents(URL.concat(cityName).concat("/")));
            for (Element table : doc.select("table")) {
                for (Element row : table.select("tr")) {
                    Elements tds = row.select("td");
                    // Sana va oltita vaqtdan iborat qatorlar
                    if (tds.size() == 7) {
                        try {
                            Date day = dateFormat.parse(tds.get(0).text());
                            Date bomdod = timeFormat.parse(tds.get(1).text());
                            Date quyosh = timeFormat.parse(tds.get(2).text());
                            Date peshin = timeFormat.parse(tds.get(3).text());
                            Date asr = timeFormat.parse(tds.get(4).text());
                            Date shom = timeFormat.parse(tds.get(5).text());
                            Date xufton = timeFormat.parse(tds.get(6).text());
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(day);
                            HashMap<Object, Object> pt = new HashMap<>();
                            // The day's noon epoch milliseconds are divided by MyApp.DAY and
                            // truncated to int, the key tashqiManbaVaqtlariniOl reads with.
                            pt.put(MyApp.MELODIY_KUN, (int) (UmumiyFunksiyalar.kunniOrtasiniOl(calendar).getTimeInMillis() / MyApp.DAY));
                            // Slot 2 is left free. adjustShuruqTime fills Shuruq there after the
                            // stored row is read.
                            calendar.setTime(bomdod);
                            pt.put(0, new double[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)});
                            calendar.setTime(quyosh);
                            pt.put(1, new double[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)});
                            calendar.setTime(peshin);
                            pt.put(3, new double[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)});
                            calendar.setTime(asr);
                            pt.put(4, new double[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)});
                            calendar.setTime(shom);
                            pt.put(5, new double[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)});
                            calendar.setTime(xufton);
                            pt.put(6, new double[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)});
                            prayerTimes.add(pt);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        System.out.println(tds.get(0).text() + ":" + tds.get(1).text());
                    }
                }
            }
            return prayerTimes;
        }

        /**
         * Network work runs in doInBackground. The caller receives the result through get().
         */
        private class HajjFundParserTask extends AsyncTask<String, Void, List<HashMap<Object, Object>>> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<HashMap<Object, Object>> doInBackground(String... params) {
                List<HashMap<Object, Object>> values = new ArrayList<>();
                try {
                    Log.i("PARSER", "Retrieving HajjFund prayer times ");
                    values = HajjFundParser.this.parseFromWebSite(params[0]);
                } catch (Exception ex) {
                    Log.e("PARSER", "Error retrieving prayer times", ex);
                }
                return values;
            }

            @Override
            protected void onPostExecute(List<HashMap<Object, Object>> result) {
            }
        }
    }

    /* azan.kz xizmatidan namoz vaqtlarini oluvchi sinf */
    public class AzanKzParser {
        private static final String URL = "http://azan.kz/ws/getNamazTimes";

        /**
         * On the main thread it runs an AsyncTask and blocks on get(). On any other thread it
         * parses directly, since a worker thread can do network work itself.
         */
        public List<HashMap<Object, Object>> getPrayerTimes(String city, int month) {
            boolean isOnUiThread = true;
            List<HashMap<Object, Object>> values = new ArrayList<>();
            try {
                if (Thread.currentThread() != Looper.getMainLooper().getThread())
                    isOnUiThread = false;
                // UI oqimida bo'lsa, fon vazifasi orqali olinadi
                if (isOnUiThread)
                    values = new AzanKzParserTask().execute(city, String.valueOf(month)).get();
                else
                    values = parseFromWebSite(city, String.valueOf(month));
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return values;
        }

        /**
         * Expects a JSON object whose "result" array lists one entry per prayer, each with "date"
         * (yyyy.MM.dd), "time" (HH:mm) and "title".
         */
        private List<HashMap<Object, Object>> parseFromWebSite(String cityName, String month) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            List<HashMap<Object, Object>> prayerTimes = new ArrayList<>();
            try {
                // The city is URL-encoded because the names are Cyrillic. The month is 1 to 12.
                String cityUrl = URL.concat("?region=")
                        .concat(URLEncoder.encode(cityName, "UTF-8")).concat("&month=").concat(month);
                URI uri = new URI(cityUrl);
                JSONObject result = new JSONObject(UmumiyFunksiyalar.getUrlContents(uri.toASCIIString()));
                JSONArray array = result.getJSONArray("result");

                // Saytdagi vaqt nomlari va ularning tartib raqamlari
                HashMap<String, Integer> timesMap = new HashMap<>();
                // Titles map to the same slots the HajjFund parser uses. Slot 2 stays free for
                // Shuruq, and entries with other titles are ignored.
                timesMap.put("Фаджр", 0);
                timesMap.put("Восход", 1);
                timesMap.put("Зухр", 3);
                timesMap.put("Аср", 4);
                timesMap.put("Магриб", 5);
                timesMap.put("Иша", 6);

                Date previousDate = null;
                HashMap<Object, Object> pt = new HashMap<>();
                // Entries are grouped by consecutive equal dates. A date that shows up again after
                // a different one starts a second map for that day.
                for (int idx = 0; idx < array.length(); idx++) {
                    JSONObject object = (JSONObject) array.get(idx);
                    Date date = dateFormat.parse(object.getString("date"));
                    Date time = timeFormat.parse(object.getString("time"));
                    String prayerTime = object.getString("title");
                    if (timesMap.containsKey(prayerTime)) {
                        if (previousDate == null)
                            previousDate = date;
                        // Yangi sana boshlanganda oldingi kun vaqtlari ro'yxatga qo'shiladi
                        if (previousDate.getTime() != date.getTime()) {
                            // The finished day's map is added before the current entry is put into
                            // a fresh map.
                            previousDate = date;
                            prayerTimes.add(pt);
                            pt = new HashMap<>();
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        // Written for every entry, with the same value for every entry of one day.
                        pt.put(MyApp.MELODIY_KUN, (int) (UmumiyFunksiyalar.kunniOrtasiniOl(calendar).getTimeInMillis() / MyApp.DAY));
                        calendar.setTime(time);
                        pt.put(timesMap.get(prayerTime), new double[]{calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)});
                    }
                }
                // The last day has no following date to trigger its add, so it is added here.
                if (!pt.isEmpty())
                    prayerTimes.add(pt);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return prayerTimes;
        }

        /**
         * Same pattern as HajjFundParserTask: the month is passed as the second string parameter.
         */
        private class AzanKzParserTask extends AsyncTask<String, Void, List<HashMap<Object, Object>>> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<HashMap<Object, Object>> doInBackground(String... params) {
                List<HashMap<Object, Object>> values = new ArrayList<>();
                try {
                    Log.i("PARSER", "Retrieving AzanKz prayer times ");
                    values = AzanKzParser.this.parseFromWebSite(params[0], params[1]);
                } catch (Exception ex) {
                    Log.e("PARSER", "Error retrieving prayer times", ex);
                }
                return values;
            }

            @Override
            protected void onPostExecute(List<HashMap<Object, Object>> result) {
                super.onPostExecute(result);
            }
        }
    }
}
