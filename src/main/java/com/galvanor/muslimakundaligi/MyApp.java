/*
 * Application subclass that, when the process starts, keeps the application context and default
 * preferences in static fields, applies the saved language, schedules reminder alarms through the
 * two scheduler classes and refreshes the app widgets. Most static helpers read those two fields,
 * so they throw a NullPointerException if called before onCreate has run. Location results from
 * the geocoder are written to SharedPreferences, a calculation method is picked from the country
 * code, and then reScheduleAlarms runs and a settings-changed broadcast is sent. setDefaultValues
 * seeds every setting for a first run, then asks for the device location and overwrites the
 * defaults if one is found. Two more helpers build daily texts from the Gregorian and Hijri day,
 * using string resources or the database.
 */
package com.galvanor.muslimakundaligi;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.galvanor.muslimakundaligi.controllers.HisoblashUsullari;
import com.galvanor.muslimakundaligi.controllers.LocationHelper;
import com.galvanor.muslimakundaligi.controllers.MyGeoCoder;
import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.NamozVaqtHisoblagich;
import com.galvanor.muslimakundaligi.controllers.NamozVaqtlariniEslatish;
import com.galvanor.muslimakundaligi.controllers.VazifaJadvali;
import com.galvanor.muslimakundaligi.controllers.VazifalarniEslatish;
import com.galvanor.muslimakundaligi.controllers.YuqoriKengliklardagiMoslashishlar;
import com.galvanor.muslimakundaligi.controllers.YuridikUslublar;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;
import com.galvanor.muslimakundaligi.receivers.WidgetProvider;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Android creates one instance per process and calls its onCreate before any activity, service or
 * receiver of the app starts.
 */
public class MyApp extends Application {

	/**
	 * Application context set in onCreate; the static helpers resolve strings, preferences and
	 * broadcasts through it.
	 */
	private static Context CONTEXT;
	/**
	 * These shared formats use the device default locale and time zone from class load, not the
	 * zone that getCurrentTimeZone returns.
	 */
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	/**
	 * Prints at most two fraction digits and drops trailing zeros, e.g. 3.14159 becomes "3.14" and
	 * 2.0 becomes "2".
	 */
	public static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");
	/**
	 * Tag in "language-COUNTRY" or "language" form, changed only by setLanguage; its starting
	 * value is also the fallback when no language preference is stored.
	 */
	private static String CURRENT_LANGUAGE = "uz-CR";
	public static final String RECEIVER = "RECEIVER";
	public static boolean isRunning = false;
	public final static String FRAGMENT_NAMOZ = "FRAGMENT_NAMOZ";
	public final static String FRAGMENT_KUNDALIK = "FRAGMENT_KUNDALIK";
	public static String DASTURCHI_EMAILI = "developer@mail.example";
	public static final String BAZA_URL = "https://drive.google.com/uc?export=download&id=YOUR_FILE_ID";

	// Vaqt hisoblash uchun
	public static int SECOND = 1000;
	/**
	 * Millisecond units built from one another: 60,000 per minute, 3,600,000 per hour and
	 * 86,400,000 per day, all inside int range; DAY times 25 or more overflows int unless one side
	 * is long.
	 */
	public static int MINUTE = SECOND * 60;
	public static int HOUR = MINUTE * 60;
	public static int DAY = HOUR * 24;

	// XML ID raqamlar
	public final static int NAMOZ_ID = 1;
	public final static int NAMOZ_NOMI = 2;
	public final static int NAMOZ_VAQTI = 3;
	public final static int NAMOZ_VAQTI_STR = 4;
	public final static int NAMOZ_VAQTI_ESLAT = 5;
	public final static int NAMOZ_VAQTI_ESLAT_SURILISH = 6;
	public static final String NAMOZ_OQILDI = "NAMOZ_OQILDI";
	public static final int REQUEST_CODE_DOWNLOAD_QUOTES = 8432;
	public static final int RESULT_CODE_DOWNLOAD_STARTED = 3454;
	public static final int RESULT_CODE_DOWNLOAD_ENDED = 5431;
	public static final String DOWNLOAD_QUOTE_CONTENTS = "download_quote_contents";
	public static final String INTENT_FILTER_QUOTE_CONTENT_DOWNLOADED = "QUOTE_CONTENT_DOWNLOADED";
	public static final String INTENT_FILTER_EVENT_DELETED = "EVENT_DELETED";
	public static final String VAIZFA_ESLATMA_VAQTI = "VAIZFA_ESLATMA_VAQTI";
	public static final String NAMOZ_ESLATMA_VAQTI = "NAMOZ_ESLATMA_VAQTI";
	public static final String VAIZFA_ESLATMA_ID = "VAIZFA_ESLATMA_ID";
    public static final String VERSION_3_UPDATE = "VERSION_3_UPDATE";
    public static final String NAMOZ_ESLATMA_INDEKSI = "NAMOZ_ESLATMA_INDEKSI";
	public static final String INTENT_FILTER_SETTINGS_CHANGED = "INTENT_FILTER_SETTINGS_CHANGED";
	/**
	 * Default SharedPreferences of the application context, set in onCreate and read by the static
	 * getters below.
	 */
	private static SharedPreferences mPrefs;
	public static final String INTENT_FILTER_CURRENT_DAY_CHANGED = "CURRENT_DAY_CHANGED";

	/**
	 * Positions follow the ID constants FARZ_BOMDOD (0) to NAFL_TAHAJJUD (7) below; position 1,
	 * FARZ_BOMDOD_QUYOSH, has no key and holds 0, which is never a valid resource ID.
	 */
	public static final int[] ESLATMA_INDEXES = new int[] {
		R.string.PREF_ESLATISH_BOMDOD,
		0,
		R.string.PREF_ESLATISH_ZUHO,
		R.string.PREF_ESLATISH_PESHIN,
		R.string.PREF_ESLATISH_ASR,
		R.string.PREF_ESLATISH_SHOM,
		R.string.PREF_ESLATISH_XUFTON,
		R.string.PREF_ESLATISH_TAHAJJUD
	};

	/**
	 * Same slot layout as ESLATMA_INDEXES, as in the three arrays that follow; setDefaultValues
	 * sets each of these keys to 0.
	 */
	public static final int[] DAQIQA_INDEXES = new int[] {
		R.string.PREF_SURILISH_BOMDOD,
		0,
		R.string.PREF_SURILISH_ZUHO,
		R.string.PREF_SURILISH_PESHIN,
		R.string.PREF_SURILISH_ASR,
		R.string.PREF_SURILISH_SHOM,
		R.string.PREF_SURILISH_XUFTON,
		R.string.PREF_SURILISH_TAHAJJUD
	};

	/**
	 * setDefaultValues sets these to 1 for BOMDOD and XUFTON, 3 for PESHIN, ASR and SHOM, and 0
	 * for ZUHO and TAHAJJUD.
	 */
	public static final int[] MUSIQA_INDEXES = new int[] {
		R.string.PREF_MUSIQA_BOMDOD,
		0,
		R.string.PREF_MUSIQA_ZUHO,
		R.string.PREF_MUSIQA_PESHIN,
		R.string.PREF_MUSIQA_ASR,
		R.string.PREF_MUSIQA_SHOM,
		R.string.PREF_MUSIQA_XUFTON,
		R.string.PREF_MUSIQA_TAHAJJUD
	};

	public static final int[] TAKRORIY_ESLATMA_INDEXES = new int[] {
		R.string.PREF_TAKRORIY_ESLATMA_BOMDOD,
		0,
		R.string.PREF_TAKRORIY_ESLATMA_ZUHO,
		R.string.PREF_TAKRORIY_ESLATMA_PESHIN,
		R.string.PREF_TAKRORIY_ESLATMA_ASR,
		R.string.PREF_TAKRORIY_ESLATMA_SHOM,
		R.string.PREF_TAKRORIY_ESLATMA_XUFTON,
		R.string.PREF_TAKRORIY_ESLATMA_TAHAJJUD
};

	/**
	 * setDefaultValues sets every key in this array to 15.
	 */
	public static final int[] TAKRORIY_ESLATMA_DAQIQA_INDEXES = new int[] {
		R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_BOMDOD,
		0,
		R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_ZUHO,
		R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_PESHIN,
		R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_ASR,
		R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_SHOM,
		R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_XUFTON,
		R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_TAHAJJUD
};



public static final int[] NAMOZ_OYATLARI = new int[] {
		R.string.Baqara_003,
		R.string.Baqara_045,
		R.string.Baqara_110,
        R.string.Baqara_153,
        R.string.Baqara_238,
		R.string.Niso_101,
		R.string.Niso_103,
		R.string.Anom_072,
		R.string.Arof_170,
		R.string.Moida_055
};

	// Farz, vojib va sunnat namozlar ID raqamlari
	public final static int FARZ_BOMDOD = 0;
	/**
	 * Has no entry in the index arrays above, which hold 0 at this position.
	 */
	public final static int FARZ_BOMDOD_QUYOSH = 1;
	public final static int NAFL_ZUHO = 2;
	public final static int FARZ_PESHIN = 3;
	public final static int FARZ_ASR = 4;
	public final static int FARZ_SHOM = 5;
	public final static int FARZ_XUFTON = 6;
	public final static int NAFL_TAHAJJUD = 7;
	/**
	 * Equals the length of the index arrays above, so it is out of bounds for them.
	 */
	public final static int FARZ_BOMDOD_ERTANGI = 8;
	/**
	 * FARZ_ROZA and NAMOZ_BU_NAFL_NAMOZ share the value 9, so a stored 9 by itself cannot show
	 * which one was meant.
	 */
	public final static int FARZ_ROZA = 9;
	public final static int NAMOZ_BU_NAFL_NAMOZ = 9;

	public static final String[] MALUMOTLAR_TURLARI = { "Кун дуоси", "Кун рецепти", "Фарзанд тарбияси", "Гўзаллик" };

	public static final int NAMOZ_ESLATMA_MUSIQA = 7;
    public static final int NAMOZ_ESLATMA_VIBRATSIYA = 8;

	public static final int[] FLAGS = {R.drawable.uz, R.drawable.uz, R.drawable.ru, R.drawable.us};

	/**
	 * Position 0 holds -1, which is not a raw resource ID; positions 1 to 4 are bundled sound
	 * resources.
	 */
	public static final int[] ESLATMA_MUSIQALARI = {
			-1,
			R.raw.azan_1,
			R.raw.azan_2,
			R.raw.qisqa_tovush_1,
			R.raw.qisqa_tovush_2
	};

	// Maxsus kunlar
	public static final String HIJRIY_KUN = "HIJRIY_KUN";
	public static final String MELODIY_KUN = "MELODIY_KUN";
	public static final String ACTION_BROWSE_QUOTE = "browse_quote";
    public static final String CHECK_FOR_UPDATE = "CHECK_FOR_UPDATE";
	public static final String CHECK_APP_VERSION_OFFLINE = "CHECK_APP_VERSION_OFFLINE";
    public static final String SENT_TOKEN_TO_SERVER = "token_sent_to_server";
		// GCM
	public static final String STORED_TOKEN = "gcm_tokent";
	public static final String ADL = "adl";
	/**
	 * Fallback place that setDefaultValues writes together with DEFAULT_COUNTRY and DEFAULT_CITY;
	 * the coordinates are in degrees and are stored in preferences as raw double bits.
	 */
	public static final double DEFAULT_LATITUDE = 41.26;
	public static final double DEFAULT_LONGTITUDE = 69.21;
	public static final String DEFAULT_COUNTRY = "Ўзбекистон";
	public static final String DEFAULT_CITY = "Тошкент";
    public static final String UNZIP_BASE = "UNZIP_BASE";

    /**
     * Created lazily by getTracker and guarded by that method's lock.
     */
    Tracker mTracker;

	/**
	 * CONTEXT and mPrefs must be set first, because updateCurrentLanguage, scheduleAlarms and
	 * updateWidget all read them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		CONTEXT = getApplicationContext();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
		updateCurrentLanguage();
		scheduleAlarms();
		updateWidget();
	}

	/**
	 * Splits the tag at each hyphen: "uz-CR" gives Locale("uz", "CR"), "ru" gives Locale("ru",
	 * ""), and a tag with two or more hyphens keeps only the language part. The locale goes into
	 * the configuration of the application context's Resources, so later getString calls on
	 * CONTEXT return that language.
	 */
	public static void setLanguage(final String language) {
		Resources res = CONTEXT.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		String[] lngs = language.split("-");
		conf.locale = new Locale(lngs[0], lngs.length == 2 ? lngs[1] : "");
		res.updateConfiguration(conf, dm);
		// The cached timetable holds the prayer names of the language it was built in.
		if (!language.equals(CURRENT_LANGUAGE)) NamozJadvali.setDirty();
		// Assigned only after the comparison above; if it were assigned first, the comparison
		// would always find the values equal and the timetable would never be marked dirty.
		CURRENT_LANGUAGE = language;
	}

	public static String getLanguage(){
		return CURRENT_LANGUAGE;
	}

	public static void updateCurrentLanguage() {
		// On first start no preference is stored, so the fallback is the current "uz-CR",
		// setLanguage sees no change and leaves the timetable cache alone.
		setLanguage(mPrefs.getString(CONTEXT.getString(R.string.PREF_LOKATSIYA_TIL), CURRENT_LANGUAGE));
	}

	/**
	 * Both schedulers get the application context; unlike reScheduleAlarms, this method leaves the
	 * timetable cache as it is.
	 */
	private static void scheduleAlarms(){
		// Namozning keki vaqti yetganda eslatma berish
		NamozVaqtlariniEslatish eslatish = new NamozVaqtlariniEslatish();
		eslatish.scheduleAdhanNotificationForAll(CONTEXT);

		VazifalarniEslatish vazifalarniEslatish = new VazifalarniEslatish();
		vazifalarniEslatish.scheduleNotification(CONTEXT);
	}

	/**
	 * <h1>Ilk bojlatishda SharedPreferences ni asl holiga olish</h1>
	 * @param context Foydalanuvchi Application klassi uchun.
	 */
	public static void setDefaultValues(Context context){
		// The edits use the passed context, but the reads and the sample task below go through
		// mPrefs and CONTEXT, so onCreate must have run first.
		final Context mContext = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(mContext.getString(R.string.ROYHATDAN_OTILDI), true);
		editor.putString(mContext.getString(R.string.PREF_LOKATSIYA_TIL), "uz-CR");
		editor.putString(mContext.getString(R.string.PREF_USLUB), HisoblashUsullari.OZM.name());
		editor.putString(mContext.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK), YuqoriKengliklardagiMoslashishlar.Qollama.name());
		editor.putString(mContext.getString(R.string.PREF_MAZHAB), YuridikUslublar.Boshqalar.name());
		// Coordinates are stored as the long bit pattern of the double, so they must be read back
		// with getLong and Double.longBitsToDouble, as done below and in
		// getCurrentLocationAddress.
		editor.putLong(mContext.getString(R.string.PREF_LOKATSIYA_KENGLIK), Double.doubleToLongBits(DEFAULT_LATITUDE));
		editor.putLong(mContext.getString(R.string.PREF_LOKATSIYA_UZUNLIK), Double.doubleToLongBits(DEFAULT_LONGTITUDE));
		editor.putString(mContext.getString(R.string.PREF_LOKATSIYA_SHAHAR), DEFAULT_CITY);
		editor.putString(mContext.getString(R.string.PREF_LOKATSIYA_MAMLAKAT), DEFAULT_COUNTRY);
		editor.putString(mContext.getString(R.string.PREFS_HIJRIY_KUN_SURILISHI), "avto");
		editor.putInt(mContext.getString(R.string.PREF_MOSLASH_BOMDOD), 2);
		editor.putInt(mContext.getString(R.string.PREF_MOSLASH_PESHIN), 5);
		editor.putInt(mContext.getString(R.string.PREF_MOSLASH_ASR), 2);
		editor.putInt(mContext.getString(R.string.PREF_MOSLASH_SHOM), 2);
		editor.putInt(mContext.getString(R.string.PREF_MOSLASH_XUFTON), 2);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_BOMDOD), true);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_PESHIN), true);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_ASR), true);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_SHOM), true);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_XUFTON), true);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_TAHAJJUD), false);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_ZUHO), false);
		editor.putBoolean(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_BOMDOD), true);
		editor.putBoolean(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_PESHIN), true);
		editor.putBoolean(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_ASR), true);
		editor.putBoolean(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_SHOM), true);
		editor.putBoolean(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_XUFTON), true);
		editor.putBoolean(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_TAHAJJUD), false);
		editor.putBoolean(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_ZUHO), false);
		editor.putInt(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_BOMDOD), 15);
		editor.putInt(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_PESHIN), 15);
		editor.putInt(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_ASR), 15);
		editor.putInt(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_SHOM), 15);
		editor.putInt(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_XUFTON), 15);
		editor.putInt(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_TAHAJJUD), 15);
		editor.putInt(mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_ZUHO), 15);
		editor.putInt(mContext.getString(R.string.PREF_SURILISH_BOMDOD), 0);
		editor.putInt(mContext.getString(R.string.PREF_SURILISH_PESHIN), 0);
		editor.putInt(mContext.getString(R.string.PREF_SURILISH_ASR), 0);
		editor.putInt(mContext.getString(R.string.PREF_SURILISH_SHOM), 0);
		editor.putInt(mContext.getString(R.string.PREF_SURILISH_XUFTON), 0);
		editor.putInt(mContext.getString(R.string.PREF_SURILISH_TAHAJJUD), 0);
		editor.putInt(mContext.getString(R.string.PREF_SURILISH_ZUHO), 0);
		editor.putInt(mContext.getString(R.string.PREF_MUSIQA_BOMDOD), 1);
		editor.putInt(mContext.getString(R.string.PREF_MUSIQA_PESHIN), 3);
		editor.putInt(mContext.getString(R.string.PREF_MUSIQA_ASR), 3);
		editor.putInt(mContext.getString(R.string.PREF_MUSIQA_SHOM), 3);
		editor.putInt(mContext.getString(R.string.PREF_MUSIQA_XUFTON), 1);
		editor.putInt(mContext.getString(R.string.PREF_MUSIQA_TAHAJJUD), 0);
		editor.putInt(mContext.getString(R.string.PREF_MUSIQA_ZUHO), 0);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_BOMDOD), false);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_PESHIN), true);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_ASR), true);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_SHOM), true);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_XUFTON), false);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_TAHAJJUD), false);
		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_ZUHO), false);


		editor.putBoolean(mContext.getString(R.string.PREF_ESLATISH_QAZO), true);
		editor.putInt(mContext.getString(R.string.PREF_SURILISH_QAZO), 0);
		// Now minus 36 days: 36 × 86,400,000 = 3,110,400,000 ms, above the int maximum of
		// 2,147,483,647, so 36L keeps the product in long arithmetic.
		editor.putLong(mContext.getString(R.string.BAHO_BERISH_SANASI), Calendar.getInstance().getTimeInMillis() - DAY * 36L);

		// Lokatsiya TimeZone ini topish (the default place must be applied before it is read back)
		editor.apply();
		// apply updates the in-memory map of the default preferences file at once, and mPrefs
		// reads that same file, so the reads below get DEFAULT_LATITUDE and DEFAULT_LONGTITUDE
		// before the disk write finishes.
		final MyGeoCoder geoCoder = new MyGeoCoder();
		TimeZone timeZone =  geoCoder.getTimeZoneOfLocation(
				Double.longBitsToDouble(mPrefs.getLong(mContext.getString(R.string.PREF_LOKATSIYA_KENGLIK), 0l)),
				Double.longBitsToDouble(mPrefs.getLong(mContext.getString(R.string.PREF_LOKATSIYA_UZUNLIK), 0l))
		);
		// The same editor is applied a second time; getRawOffset is the base offset in
		// milliseconds without daylight saving, e.g. 18,000,000 for a zone five hours ahead of
		// UTC.
		editor.putString(mContext.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI), timeZone.getID());
		editor.putInt(mContext.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET), timeZone.getRawOffset());
		editor.apply();
		reScheduleAlarms();

		/**
		 * Namuna sifatida takrorlanuvchi vazifa qo'shamiz
		 */
		Calendar start = Calendar.getInstance();
		// The sample task runs today from 18:00 to 20:00; seconds and milliseconds keep the
		// current time's values, and adding two hours to 18:00 cannot cross midnight.
		start.set(Calendar.HOUR_OF_DAY, 18);
		start.set(Calendar.MINUTE, 0);
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(start.getTimeInMillis());
		end.add(Calendar.HOUR, 2);
		Event eventExample = new Event();
		eventExample.setName(CONTEXT.getString(R.string.kechgi_ovqat_misol));
		eventExample.setColor(CONTEXT.getResources().getColor(R.color.blue_light));
		eventExample.setStartTime(start);
		eventExample.setEndTime(end);
		eventExample.setRepeat(true);
		SQLiteYordamchi sql=new SQLiteYordamchi(CONTEXT);
		sql.vazifaniSaqla(eventExample);
		// The task list was read before the sample existed: read it again so the sample gets its reminder.
		VazifaJadvali.setDirty();
		new VazifalarniEslatish().scheduleNotification(CONTEXT);
		CONTEXT.sendBroadcast(new Intent(MyApp.INTENT_FILTER_SETTINGS_CHANGED));
		// Lokatsiyani topishga harakat qilamiz, noaniqroq lokatsiya bilan ishlamaslik uchun default o'rnatilganining o'zi
		// kifoya
		LocationHelper locationHelper = new LocationHelper(mContext, new LocationHelper.LocationListener() {
			@Override public void onFoundLocation(Location location) {
				updateLocationPreferences(location, null);
				// updateLocationPreferences has already rescheduled and broadcast, but before the
				// new place's zone was written, so the zone is looked up and stored here and
				// reminders are scheduled once more.
				TimeZone timeZone =  geoCoder.getTimeZoneOfLocation(
						Double.longBitsToDouble(mPrefs.getLong(mContext.getString(R.string.PREF_LOKATSIYA_KENGLIK), 0l)),
						Double.longBitsToDouble(mPrefs.getLong(mContext.getString(R.string.PREF_LOKATSIYA_UZUNLIK), 0l))
				);
				mPrefs.edit()
						.putString(mContext.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI), timeZone.getID())
						.putInt(mContext.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET), timeZone.getRawOffset())
						.apply();
				scheduleAlarms();
			}

			// Does nothing, so the default place and zone remain.
			@Override public void onUnableToFindLocation(Exception exception) {

			}
		});
		locationHelper.startRetrievingLocation();
	}

	/**
	 * SharedPreferencega bog'liq o'zgargan ma'lumotlarni ilovaga qo'llash: namoz jadvalini eskirgan deb belgilab,
	 * eslatmalar va widgetni yangilaymiz.
	 */
	public static void reScheduleAlarms(){
		NamozJadvali.setDirty();
		scheduleAlarms();

		updateWidget();
	}

	/**
	 * Widgetni yangilash
	 */
	public static void updateWidget(){
		// Explicit update broadcast to WidgetProvider carrying the IDs of every placed widget;
		// with none placed the array is empty and the broadcast is still sent.
		Intent intent = new Intent(CONTEXT, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(CONTEXT).getAppWidgetIds(new ComponentName(CONTEXT, WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,ids);
		CONTEXT.sendBroadcast(intent);
	}

	/**
	 * Foydalanuvchi manzilini hozirgi manzil bilan almashtiramiz
	 * @param location Yangi manzil.
	 */
	public static void updateLocationPreferences(Location location, SharedPreferences prefs) {
		// A null prefs means the default preferences of CONTEXT; nothing is written until apply
		// below.
		SharedPreferences.Editor editor = (prefs == null ? PreferenceManager.getDefaultSharedPreferences(CONTEXT) : prefs).edit();
		// Coordinates are written even if reverse geocoding in "uz" returns null; the city,
		// country and calculation method then keep their previous values.
		editor.putLong(CONTEXT.getString(R.string.PREF_LOKATSIYA_KENGLIK), Double.doubleToLongBits(location.getLatitude()));
		editor.putLong(CONTEXT.getString(R.string.PREF_LOKATSIYA_UZUNLIK), Double.doubleToLongBits(location.getLongitude()));
		Address address = LocationHelper.getReverseGeocodedAddress(CONTEXT, location, new Locale("uz"));
		if(address != null) {
			String city = LocationHelper.getReverseGeocodedApproxArea(address);
			String countryCode = address.getCountryCode();
			editor.putString(CONTEXT.getString(R.string.PREF_LOKATSIYA_SHAHAR), city);
			editor.putString(CONTEXT.getString(R.string.PREF_LOKATSIYA_MAMLAKAT), address.getCountryName());
			// The key ends in ENGLISH but receives the country code, the same value passed to
			// autoFindCalculationMethod below.
			editor.putString(CONTEXT.getString(R.string.PREF_LOKATSIYA_MAMLAKAT_ENGLISH), countryCode);
			// A second lookup in English gives the English city name; if it returns null the
			// stored English city is left unchanged.
			address = LocationHelper.getReverseGeocodedAddress(CONTEXT, location, Locale.ENGLISH);
			if(address != null) {
				editor.putString(CONTEXT.getString(R.string.PREF_LOKATSIYA_SHAHAR_ENGLISH), LocationHelper.getReverseGeocodedApproxArea(address));
			}
			autoFindCalculationMethod(countryCode, editor);
		}
		editor.apply();
		// apply has updated the in-memory preferences, so anything that reads them during
		// reScheduleAlarms or on the broadcast already sees the new place.
		reScheduleAlarms();
		CONTEXT.sendBroadcast(new Intent(MyApp.INTENT_FILTER_SETTINGS_CHANGED));
	}

	/**
	 * Foydalanuvchi manzilini hozirgi manzil bilan almashtiramiz
	 * @param address Yangi manzil.
	 */
	public static void updateLocationPreferences(Address address, SharedPreferences prefs) {
		// Address.getLatitude and getLongitude throw IllegalStateException when no coordinates are
		// set, so the address must carry both.
		SharedPreferences.Editor editor = (prefs == null ? PreferenceManager.getDefaultSharedPreferences(CONTEXT) : prefs).edit();
		editor.putLong(CONTEXT.getString(R.string.PREF_LOKATSIYA_KENGLIK), Double.doubleToLongBits(address.getLatitude()));
		editor.putLong(CONTEXT.getString(R.string.PREF_LOKATSIYA_UZUNLIK), Double.doubleToLongBits(address.getLongitude()));
		// Shaharni nomini uzbek (lotin) tilida olish
		String city = LocationHelper.getReverseGeocodedApproxArea(address);
		String countryCode = address.getCountryCode();
		editor.putString(CONTEXT.getString(R.string.PREF_LOKATSIYA_SHAHAR), city);
		editor.putString(CONTEXT.getString(R.string.PREF_LOKATSIYA_MAMLAKAT), address.getCountryName());
		editor.putString(CONTEXT.getString(R.string.PREF_LOKATSIYA_MAMLAKAT_ENGLISH), countryCode);
		// Shaharni nomini ingliz tilida olish
		Location location = new Location("");
		location.setLatitude(address.getLatitude());
		location.setLongitude(address.getLongitude());
		address = LocationHelper.getReverseGeocodedAddress(CONTEXT, location, Locale.ENGLISH);
		if(address != null) {
			editor.putString(CONTEXT.getString(R.string.PREF_LOKATSIYA_SHAHAR_ENGLISH), LocationHelper.getReverseGeocodedApproxArea(address));
		}
		// Runs even when the country code is null; such a code normally matches no row, so MWL is
		// stored.
		autoFindCalculationMethod(countryCode, editor);
		editor.apply();
		reScheduleAlarms();
		CONTEXT.sendBroadcast(new Intent(MyApp.INTENT_FILTER_SETTINGS_CHANGED));
	}

	/**
	 * Row i of CALCULATION_METHODS_BY_COUNTRY_CODES lists the country codes for the
	 * HisoblashUsullari constant with ordinal i, so the rows must stay aligned with the enum's
	 * declaration order, and there must not be more rows than constants. The first row that
	 * contains the code wins, e.g. a code found in rows 2 and 5 gives values()[2].
	 */
	public static void autoFindCalculationMethod(String countryCode, SharedPreferences.Editor editor) {
		HisoblashUsullari method = null;
		for (int i = 0; i < NamozVaqtHisoblagich.CALCULATION_METHODS_BY_COUNTRY_CODES.length; i++) {
			if(Arrays.asList(NamozVaqtHisoblagich.CALCULATION_METHODS_BY_COUNTRY_CODES[i]).contains(countryCode) ) {
				method = HisoblashUsullari.values()[i];
				break;
			}
		}
		// Agar bu metod topilmasa default qilib MWL ni qo'yamiz
		if(method == null) method = HisoblashUsullari.MWL;

		// With a null editor the method is still computed but nothing is written.
		if(editor != null) {
			editor.putString(CONTEXT.getString(R.string.PREF_USLUB), method.name());
			// Only Russia also switches the high-latitude adjustment; any other method leaves that
			// setting as it was.
			if(method.equals(HisoblashUsullari.Russia)){
				editor.putString(CONTEXT.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK), YuqoriKengliklardagiMoslashishlar.YaqinNormalKenglik.name());
			}
		}
	}

	/**
	 * Builds an Address from stored preferences alone, without geocoding; a missing city or
	 * country gives an empty string and missing coordinates decode to 0.0.
	 */
	public static Address getCurrentLocationAddress() {
		Address address = new Address(new Locale(MyApp.getLanguage()));
		address.setLocality(mPrefs.getString(CONTEXT.getString(R.string.PREF_LOKATSIYA_SHAHAR), ""));
		address.setCountryName(mPrefs.getString(CONTEXT.getString(R.string.PREF_LOKATSIYA_MAMLAKAT), ""));
		address.setLatitude(Double.longBitsToDouble(mPrefs.getLong(CONTEXT.getString(R.string.PREF_LOKATSIYA_KENGLIK), 0l)));
		address.setLongitude(Double.longBitsToDouble(mPrefs.getLong(CONTEXT.getString(R.string.PREF_LOKATSIYA_UZUNLIK), 0l)));
		return address;
	}

	/**
	 * The ID falls back to the device zone, and TimeZone.getTimeZone gives GMT for an unknown ID;
	 * the stored raw offset then replaces the zone's own base offset, e.g. a stored 18,000,000
	 * puts it five hours ahead of UTC whatever the ID says.
	 */
	public static TimeZone getCurrentTimeZone() {
		TimeZone timeZone = TimeZone.getTimeZone(
				mPrefs.getString(
						CONTEXT.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI),
						TimeZone.getDefault().getID()
				)
		);
		timeZone.setRawOffset(
				mPrefs.getInt(
						CONTEXT.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET),
						TimeZone.getDefault().getRawOffset()
				)
		);
		return timeZone;
	}

	/**
	 * Looks up the platform overscroll glow and edge drawables by name; getIdentifier returns 0
	 * for a missing name, and that drawable is then skipped. The edge is tinted only if the glow
	 * exists, and SRC_IN keeps each drawable's shape and alpha while replacing its color with
	 * themecolor_solid_3.
	 */
	public static void hackerStyleFadingEdgeSetup(Context context) {
		int appGlow = context.getResources().getIdentifier("overscroll_glow", "drawable", "android");
		if (appGlow != 0) {
			Drawable androidGlow = context.getResources().getDrawable(appGlow);
			androidGlow.setColorFilter(context.getResources().getColor(R.color.themecolor_solid_3), PorterDuff.Mode.SRC_IN);
			int appEdge = context.getResources().getIdentifier("overscroll_edge", "drawable", "android");
			if (appEdge != 0) {
				Drawable androidEdge = context.getResources().getDrawable(appEdge);
				androidEdge.setColorFilter(context.getResources().getColor(R.color.themecolor_solid_3), PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The else-if chain adds at most one fasting text, with the first match winning, and the
	 * Friday text is appended separately, e.g. a Friday in RAMAZON returns both. The result is an
	 * empty string when nothing matches on a day other than Friday.
	 */
	public static String bugungiAmallarniOl(Context context, Calendar apiGregorianCalendar, Ext_HijriCalendar apiHijriCalendar) {
		StringBuilder desc = new StringBuilder();
		int hftKuni = apiGregorianCalendar.get(Calendar.DAY_OF_WEEK);
		int hjrKun = apiHijriCalendar.getHijriDay();
		int hjrOy = apiHijriCalendar.getHijriMonth();
		apiHijriCalendar.getHoliday();

		if (hjrOy == Ext_HijriCalendar.RAMAZON) {
			desc.append(context.getString(R.string.amallar_roza_farz_kun));
		} else if (hjrOy == Ext_HijriCalendar.MUHARRAM && (hjrKun == 9 || hjrKun == 10)) {// Ashuro kuni
			desc.append(context.getString(R.string.amallar_ashuro_rozasi));
		} else if (hjrOy == Ext_HijriCalendar.SHAVVOL && hjrKun == 1) {// Ramazon hayiti
			desc.append(context.getString(R.string.amallar_roza_man_qilingan_kun));
		} else if (hjrOy == Ext_HijriCalendar.ZULHIJJA &&
				(hjrKun == 10 || hjrKun == 11 || hjrKun == 12 || hjrKun == 13)) {// Qurbon hayiti
			desc.append(context.getString(R.string.amallar_roza_man_qilingan_kun));
		} else if (hjrOy == Ext_HijriCalendar.ZULHIJJA && hjrKun == 9) { // Arafa kuni
			desc.append(context.getString(R.string.amallar_arafa_rozasi));

		} else if (hjrKun == 13 || hjrKun == 14 || hjrKun == 15) { // Oy kuni rozasi - Oq kunlarda
			desc.append(context.getString(R.string.amallar_oq_kunlar_rozasi));

		} else if (hftKuni == Calendar.MONDAY || hftKuni == Calendar.THURSDAY) {
			desc.append(context.getString(R.string.amallar_dush_pays_nafl_rozasi));
		}
		// //// JUMA KUNI
		if (hftKuni == Calendar.FRIDAY) {
			desc.append(context.getString(R.string.amallar_juma));
		}

		return desc.toString();
	}



	/**
	 * <h1>Bugungi kun hodisalari matnini qaytaruvchi funksiya</h1>
	 * @param calendar Gregorianda joriy kun
	 * @param apiHijriCalendar Hijriy Taqvim
	 * @return Hijriy hodisa matni.
	 */
	public static String kunDuosiniOl(final Context context, final Calendar calendar, Ext_HijriCalendar apiHijriCalendar) {

		// Special Hijri days set a fixed text and bayramKun; every other day reads text from the
		// database at an index shifted by duoJami. Each month adds to duoJami only after its
		// special days: +3 after Muharram 10, +1 after Ramazon 26, +2 after Shavvol 2, +4 after
		// Zulhijja 10 and +1 for Zulhijja 2 to 10.
		String qaytarilgan = "";
		// Bugun maxsus kun ekanligi
		boolean bayramKun = false;
		// Ma'lumotlar bazasidagi kun indeksini surish uchun
		int duoJami = 0;
		// Hafta kuni, hijriy oy kuni va oy raqamini aniqlaymiz
		int hftKuni = calendar.get(Calendar.DAY_OF_WEEK);
		int hjrKun = apiHijriCalendar.getHijriDay();
		int hjrOy = apiHijriCalendar.getHijriMonth();
		// Compared below with R.string.qadr_kechasi, so getHoliday returns a string resource ID
		// here.
		int hjrBayram = apiHijriCalendar.getHoliday();

		// Muharram oyida hijriy yil boshi
		if (hjrOy == Ext_HijriCalendar.MUHARRAM) {
			switch (hjrKun) {
				case 8:
					qaytarilgan = context.getString(R.string.AshuroKuniDuosi_1);
					bayramKun = true;
					break;
				case 9:
					qaytarilgan = context.getString(R.string.AshuroKuniDuosi_2);
					bayramKun = true;
					break;
				case 10:
					qaytarilgan = context.getString(R.string.AshuroKuniDuosi_3);
					bayramKun = true;
					break;
				default:
					break;
			}
			if (hjrKun > 10)
				duoJami += 3;
		}
		if (hjrOy == Ext_HijriCalendar.RAMAZON) {
			// The Qadr text replaces the daily text, but the +1 for days after 26 is still added.
			if (hjrBayram == R.string.qadr_kechasi) {
				qaytarilgan = context.getString(R.string.QadrKechasiHadisi);
				bayramKun = true;
			}
			if (hjrKun > 26) {
				duoJami += 1;
			}
		}
		// Shavvol oyida ramazon hayiti
		if (hjrOy == Ext_HijriCalendar.SHAVVOL) {
			switch (hjrKun) {
				case 1:
					qaytarilgan = context.getString(R.string.AzhoVaFitrHadisi);
					bayramKun = true;
					break;
				case 2:
					qaytarilgan = context.getString(R.string.ShavvolRozasi);
					bayramKun = true;
					break;
				default:
					break;
			}
			if (hjrKun > 2)
				duoJami += 2;
		}

		// Zulhijja oyida qurbon hayiti
		if (hjrOy == Ext_HijriCalendar.ZULHIJJA) {
			// Zulhijja days 2 to 6 are not special, so they go to the database path with duoJami 1
			// plus the weekend count.
			switch (hjrKun) {
				case 1:
					qaytarilgan = context.getString(R.string.Zulhijja10KunlikIbodat);
					bayramKun = true;
					break;
				case 7:
					qaytarilgan = context.getString(R.string.HajjArafaKuniEslatma);
					bayramKun = true;
					break;
				case 8:
					qaytarilgan = context.getString(R.string.ArafaKuniHadisi_1);
					bayramKun = true;
					break;
				case 9:
					qaytarilgan = context.getString(R.string.ArafaKuniHadisi_2);
					bayramKun = true;
					break;
				case 10:
					qaytarilgan = context.getString(R.string.QurbonHayiKunitEslatma);
					bayramKun = true;
					break;
				default:
					break;
			}
			if (hjrKun > 10)
				duoJami += 4;
			else if (hjrKun > 1)
				duoJami += 1;
		}

		// Ordinary days are checked in this order: the first Hijri day, then Saturday, then
		// Sunday, and only then the database.
		if (!bayramKun) {
			// Oyning birinchi kuni
			if (hjrKun == 1)
				qaytarilgan = context.getString(R.string.HilolDuosi);
			else if (hftKuni == Calendar.SATURDAY) {
				qaytarilgan = context.getString(R.string.BozorDuosi_1);
			} else if (hftKuni == Calendar.SUNDAY) {
				qaytarilgan = context.getString(R.string.BozorDuosi_2);
			} else {
				// Counts Saturdays and Sundays from hijriDay days before today up to yesterday,
				// e.g. with Hijri day 5 the five previous days are checked; the clone keeps the
				// time of day, so the loop stops exactly at today and today is never counted.
				Calendar calendarStart = (Calendar) calendar.clone();
				calendarStart.add(Calendar.DAY_OF_MONTH, -apiHijriCalendar.getHijriDay());
				while (calendarStart.getTimeInMillis() < calendar.getTimeInMillis()) {
					if (calendarStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
						duoJami += 1;
					} else if (calendarStart.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
						duoJami += 1;
					}
					calendarStart.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Ma'lumotlar bazasidan olamiz
				SQLiteYordamchi sql=new SQLiteYordamchi(context);
				qaytarilgan = sql.kunMmalumotiniOl(calendar, 0, apiHijriCalendar, duoJami);
			}
		}
		return qaytarilgan;
	}

	/**
	 * <h1>Default Tracker</h1>
	 * @return tracker
	 */
	synchronized public Tracker getTracker() {
		// synchronized makes concurrent first calls build only one tracker, and later calls return
		// that instance; it is configured from R.xml.tracker, with VERBOSE logging and advertising
		// ID collection turned on before it is first returned.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			mTracker = analytics.newTracker(R.xml.tracker);
			mTracker.enableAdvertisingIdCollection(true);
		}
		return mTracker;
	}

}
