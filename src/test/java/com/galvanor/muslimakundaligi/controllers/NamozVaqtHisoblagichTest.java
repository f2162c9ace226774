/*
 * Checks prayer time computation against known values and the table built from stored settings.
 * raw configures a NamozVaqtHisoblagich with a method, Asr rule and high-latitude mode and returns
 * nine hour values for a day, which getTimeInGregorian turns into calendars; the indices used are
 * 0 Bomdod, 1 sunrise, 2 Zuho, 3 Peshin, 4 Asr, 5 sunset, 6 Shom, 7 Xufton, 8 Tahajjud. Table
 * tests first store a place and settings with place, then read NamozJadvali, whose rows skip
 * sunset. The Russia and Kazakhstan tests fetch a source with getUrlContents and compare this
 * month, a second day with the web property pointing at an unreachable port, and the computed
 * fallbacks.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.galvanor.muslimakundaligi.AppHost;
import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Prayer time rules: Julian date, every method, both Asr rules, high latitudes, offsets, outside sources. */
@RunWith(RobolectricTestRunner.class)
public class NamozVaqtHisoblagichTest {
	private static final TimeZone TASHKENT = TimeZone.getTimeZone("Asia/Tashkent");
	/**
	 * Tashkent 41.26/69.21, UTC+5, 20 March 2024: Bomdod, Asr (Shafi), Shom, Xufton per method. Angle
	 * rules from an independent high-precision (Meeus) computation; minute rules from its sunrise
	 * 06:26 and sunset 18:35. Common to all: Quyosh 06:26, Peshin 12:31, sunset 18:35.
	 */
	private static final String[][] TASHKENT_TIMES = {
			{"OZM", "04:56", "16:35", "18:35", "20:05"}, {"MWL", "04:54", "15:56", "18:35", "20:03"},
			{"Jafari", "05:05", "15:56", "18:52", "19:46"}, {"Karachi", "04:54", "15:56", "18:35", "20:08"},
			{"ISNA", "05:10", "15:56", "18:35", "19:52"}, {"Makkah", "04:48", "15:56", "18:35", "20:05"},
			{"Misr", "04:45", "15:56", "18:35", "20:06"}, {"Russia", "04:54", "15:56", "18:35", "20:03"},
			{"FixedAngleInterval", "04:45", "15:56", "18:35", "20:05"},
			{"MufiyatKirgizistana", "04:54", "16:45", "18:45", "20:15"}, {"DUMRT", "04:56", "15:56", "18:35", "20:05"},
			{"BELORUSSIYA", "05:16", "15:56", "18:35", "19:41"}, {"UKRAINE", "04:46", "15:56", "18:35", "20:05"},
			{"KAZAKISTAN", "04:26", "15:56", "18:35", "20:10"}, {"UOIF", "05:27", "15:56", "18:35", "19:35"}};

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");

	@Test
	public void julianDateOfTheLocalDay() {
		// Julian dates are for 0h UT of the date, hence the .5 fractions: 1 January 2000 gives
		// 2451544.5, and 15 October 1582 is the first Gregorian day.
		assertEquals(2451544.5, UmumiyFunksiyalar.julianDate(2000, 1, 1), 0);
		assertEquals(2436115.5, UmumiyFunksiyalar.julianDate(1957, 10, 4), 0);
		assertEquals(2299160.5, UmumiyFunksiyalar.julianDate(1582, 10, 15), 0);
		assertEquals(2460369.5, UmumiyFunksiyalar.julianDate(2024, 2, 29), 0);
		// 00:30 in Tashkent is still 19 March in UTC: the local date counts
		Calendar c = Calendar.getInstance(TASHKENT);
		c.clear();
		c.set(2024, Calendar.MARCH, 20, 0, 30);
		// The expected value is 29 February's 2460369.5 plus 20 days, which is 20 March.
		assertEquals(2460389.5, UmumiyFunksiyalar.calculateJulianDate(c), 0);
	}

	@Test
	public void everyMethodGivesTashkentTimes() {
		Map<String, String[]> expected = new HashMap<>();
		// Rows are keyed by enum name, so each HisoblashUsullari constant needs a row here or e is
		// null and the test fails.
		for (String[] row : TASHKENT_TIMES) expected.put(row[0], row);
		Calendar day = day(2024, Calendar.MARCH, 20);
		for (HisoblashUsullari method : HisoblashUsullari.values()) {
			String[] e = expected.get(method.name());
			// Shafi Asr (Boshqalar), no high-latitude change (Qollama), Tashkent coordinates, zone
			// +5 hours.
			double[] raw = raw(method, YuridikUslublar.Boshqalar, YuqoriKengliklardagiMoslashishlar.Qollama, day, 41.26, 69.21, 5);
			Calendar[] t = new NamozVaqtHisoblagich(ctx).getTimeInGregorian(raw, day);
			String m = method.name();
			near(m, e[1], t[0]);
			near(m, "06:26", t[1]);
			// Zuho is exactly three hours after sunrise: 06:26 gives 09:26.
			assertEquals(m, t[1].getTimeInMillis() + 3 * MyApp.HOUR, t[2].getTimeInMillis());
			near(m, "12:31", t[3]);
			near(m, e[2], t[4]);
			near(m, "18:35", t[5]);
			near(m, e[3], t[6]);
			near(m, e[4], t[7]);
			// Tahajjud: two thirds of the night from Xufton to Bomdod, after midnight
			assertEquals(m, raw[7] + (raw[0] + 24 - raw[7]) * 2 / 3, raw[8], 1e-9);
			// A raw value above 24 lands on the next date, 21 March.
			assertEquals(m, 21, t[8].get(Calendar.DATE));
		}
	}

	@Test
	public void hanafiAsrIsLaterThanShafi() {
		// Tashkent: Shafi and Hanafi Asr in March and in December
		Object[][] cases = {{day(2024, Calendar.MARCH, 20), "15:56", "16:48"}, {day(2024, Calendar.DECEMBER, 21), "14:40", "15:16"}};
		for (Object[] c : cases) {
			// times uses MWL at Tashkent; only the Asr rule changes between the two calls.
			Calendar[] shafi = times(YuridikUslublar.Boshqalar, (Calendar) c[0]);
			Calendar[] hanafi = times(YuridikUslublar.Hanafi, (Calendar) c[0]);
			near("Shafi", (String) c[1], shafi[4]);
			near("Hanafi", (String) c[2], hanafi[4]);
			assertTrue(hanafi[4].after(shafi[4]));
			// All of the other eight times must be equal under both rules.
			for (int i = 0; i < 9; i++)
				if (i != 4) assertEquals(shafi[i], hanafi[i]);
		}
	}

	@Test
	public void highLatitudeModesPutBomdodAndXuftonIntoTheNight() {
		// 60°N on 21 June: the sun never gets 17-18° below the horizon
		Calendar day = day(2024, Calendar.JUNE, 21);
		// 60°N, 30°E, zone +3, with no adjustment.
		double[] none = raw(HisoblashUsullari.MWL, YuridikUslublar.Boshqalar, YuqoriKengliklardagiMoslashishlar.Qollama, day, 60, 30, 3);
		// Without an adjustment the unreachable angles give NaN for both Bomdod and Xufton.
		assertTrue(Double.isNaN(none[0]) && Double.isNaN(none[7]));
		double[] at45 = raw(HisoblashUsullari.MWL, YuridikUslublar.Boshqalar, YuqoriKengliklardagiMoslashishlar.Qollama, day, 45, 30, 3);
		// The same day at 45°N, where the angles are reached; the night runs from Shom to sunrise.
		double night45 = 24 - at45[6] + at45[1];
		// Each row holds a mode and the expected share of the night before sunrise for Bomdod and
		// after sunset for Xufton; Burchakli takes angle / 60, 18/60 and 17/60, and
		// YaqinNormalKenglik copies the shares seen at 45°N.
		Object[][] modes = {{YuqoriKengliklardagiMoslashishlar.TunYarmi, 0.5, 0.5},
				{YuqoriKengliklardagiMoslashishlar.YettidanBiri, 1 / 7.0, 1 / 7.0},
				{YuqoriKengliklardagiMoslashishlar.Burchakli, 18 / 60.0, 17 / 60.0},
				{YuqoriKengliklardagiMoslashishlar.YaqinNormalKenglik, (at45[1] - at45[0]) / night45, (at45[7] - at45[6]) / night45}};
		for (Object[] mode : modes) {
			double[] t = raw(HisoblashUsullari.MWL, YuridikUslublar.Boshqalar, (YuqoriKengliklardagiMoslashishlar) mode[0], day, 60, 30, 3);
			double night = 24 - t[5] + t[1];
			// Bomdod is sunrise minus its share of the sunset-to-sunrise night; with TunYarmi it
			// falls at the middle of the night.
			assertEquals(mode[0].toString(), t[1] - (double) mode[1] * night, t[0], 1e-6);
			assertEquals(mode[0].toString(), t[5] + (double) mode[2] * night, t[7], 1e-6);
			// The order must stay sunset < Xufton <= next Bomdod < sunrise, with Tahajjud
			// computed.
			assertTrue(mode[0].toString(), t[5] < t[7] && t[7] <= t[0] + 24 + 1e-9 && t[0] < t[1] && !Double.isNaN(t[8]));
		}
		// The nearest latitude keeps a method's Shom after sunset (Kyrgyz: sunset + 10 min)
		Calendar march = day(2024, Calendar.MARCH, 20);
		Calendar[] kyrgyz = new NamozVaqtHisoblagich(ctx).getTimeInGregorian(raw(HisoblashUsullari.MufiyatKirgizistana,
				YuridikUslublar.Boshqalar, YuqoriKengliklardagiMoslashishlar.YaqinNormalKenglik, march, 41.26, 69.21, 5), march);
		// With YaqinNormalKenglik at Tashkent the Kyrgyz Shom stays 10 minutes after the 18:35
		// sunset.
		near("Kyrgyz Shom", "18:45", kyrgyz[6]);
	}

	@Test
	public void minuteOffsetsShiftTheirTimes() {
		Calendar day = day(2024, Calendar.MARCH, 20);
		// A place at UTC+5:30 has every time half an hour later than at UTC+5
		place(HisoblashUsullari.MWL, "", "", 28.61, 77.21, TimeZone.getTimeZone("Asia/Kolkata"));
		Calendar[] delhi = new NamozJadvali(ctx, day).getFarzVaqtlari();
		Calendar[] atFive = new NamozVaqtHisoblagich(ctx).getTimeInGregorian(
				raw(HisoblashUsullari.MWL, YuridikUslublar.Boshqalar, YuqoriKengliklardagiMoslashishlar.Qollama, day, 28.61, 77.21, 5), day);
		// Compares Peshin, row 3: exactly 30 * 60000 ms apart.
		assertEquals(30 * 60000L, delhi[3].getTimeInMillis() - atFive[3].getTimeInMillis());

		place(HisoblashUsullari.MWL, "", "", 41.26, 69.21, TASHKENT);
		Calendar[] base = new NamozJadvali(ctx, day).getFarzVaqtlari();
		// Offsets are whole minutes; Asr is moved earlier by 4.
		prefs.edit().putInt(ctx.getString(R.string.PREF_MOSLASH_BOMDOD), 3).putInt(ctx.getString(R.string.PREF_MOSLASH_PESHIN), 5)
				.putInt(ctx.getString(R.string.PREF_MOSLASH_ASR), -4).putInt(ctx.getString(R.string.PREF_MOSLASH_SHOM), 2)
				.putInt(ctx.getString(R.string.PREF_MOSLASH_XUFTON), 7).commit();
		Calendar[] moved = new NamozJadvali(ctx, day).getFarzVaqtlari();
		// The seven table rows in order; sunrise and Zuho take no offset, hence the two zeros.
		int[] shift = {3, 0, 0, 5, -4, 2, 7};
		for (int i = 0; i < shift.length; i++)
			assertEquals("row " + i, shift[i] * 60000L, moved[i].getTimeInMillis() - base[i].getTimeInMillis());
	}

	@Test
	public void timesOfADateAcrossDaylightSavingShowInThatDatesOffset() {
		TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
		// The default zone and the shared TIME_FORMAT are both set to Berlin so every formatter
		// here agrees.
		TimeZone.setDefault(berlin);
		MyApp.TIME_FORMAT.setTimeZone(berlin);
		place(HisoblashUsullari.MWL, "DE", "Berlin", 52.52, 13.405, berlin);
		prefs.edit().putString(ctx.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK), YuqoriKengliklardagiMoslashishlar.YaqinNormalKenglik.name()).commit();
		// a date on the other side of a summer time change from today
		Calendar other = Calendar.getInstance();
		// January if today is in summer time, July otherwise, so the chosen date is on the other
		// side of a change.
		other.set(Calendar.MONTH, berlin.inDaylightTime(other.getTime()) ? Calendar.JANUARY : Calendar.JULY);
		other.set(Calendar.DATE, 1);
		// The table is asked for at the middle of that day.
		other = UmumiyFunksiyalar.kunniOrtasiniOl(other);
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// Row 3 holds the Calendar and row 4 its shown text; each text must be the time in that
		// date's own offset.
		for (SparseArray<Object> row : new NamozJadvali(ctx, other).jadvalniOl())
			assertEquals(hm.format(((Calendar) row.get(3)).getTime()), row.get(4));
	}

	@Test
	public void russiaTimesComeFromHajjFund() throws Exception {
		TimeZone moscow = TimeZone.getTimeZone("Europe/Moscow");
		TimeZone.setDefault(moscow);
		Map<String, String[]> page = new HashMap<>();
		// Only rows of seven cells are kept: the date and six times, keyed by the date text.
		for (Element tr : Jsoup.parse(UmumiyFunksiyalar.getUrlContents("http://hajjfund.ru/vremya-namaza/moskva/")).select("tr")) {
			if (tr.select("td").size() != 7) continue;
			String[] d = tr.select("td").eachText().toArray(new String[0]);
			page.put(d[0], new String[]{d[1], d[2], d[3], d[4], d[5], d[6]});
		}
		// A null method lets autoFindCalculationMethod pick one from the RU country code.
		place(null, "RU", "Moscow", 55.7558, 37.6173, moscow);
		// Ufa is on the app's list of source cities, but the source has no page for it
		checkSource(page, "dd.MM.yyyy", "Ufa", 54.7388, 55.9721, true);
	}

	@Test
	public void kazakhstanTimesComeFromAzanKz() throws Exception {
		TimeZone almaty = TimeZone.getTimeZone("Asia/Almaty");
		TimeZone.setDefault(almaty);
		Map<String, String[]> page = new HashMap<>();
		JSONArray items = new JSONObject(UmumiyFunksiyalar.getUrlContents("http://azan.kz/ws/getNamazTimes?region="
				+ URLEncoder.encode("Алматы", "UTF-8") + "&month=" + (Calendar.getInstance().get(Calendar.MONTH) + 1))).getJSONArray("result");
		String[] titles = {"Фаджр", "Восход", "Зухр", "Аср", "Магриб", "Иша"};
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Each item is one prayer on one date; items are grouped by date into six slots in the
			// titles' order.
			if (!page.containsKey(item.getString("date"))) page.put(item.getString("date"), new String[6]);
			for (int k = 0; k < 6; k++)
				if (titles[k].equals(item.getString("title"))) page.get(item.getString("date"))[k] = item.getString("time");
		}
		// Again the method comes from the country code, here KZ.
		place(null, "KZ", "Almaty", 43.222, 76.8512, almaty);
		// Astana was never fetched, and with the service unreachable there is no JSON to read
		checkSource(page, "yyyy.MM.dd", "Astana", 51.1694, 71.4491, false);
		// A city the source doesn't list, asked for off the main thread as a service would
		prefs.edit().putString(ctx.getString(R.string.PREF_LOKATSIYA_SHAHAR_ENGLISH), "Baikonur").commit();
		// A one-slot array lets the lambda hand back a failure, since captured locals must be
		// effectively final.
		Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(() -> {
			try {
				computedRows(UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance()));
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		worker.start();
		// join waits for the worker, so failure[0] is set before it is checked.
		worker.join();
		assertNull(String.valueOf(failure[0]), failure[0]);
	}

	/**
	 * This month's times equal the source's, a second day comes from the DB with the service out of
	 * reach, and another month or a city the source can't give falls back to computed times.
	 */
	private void checkSource(Map<String, String[]> page, String dateFormat, String otherCity, double lat, double lng, boolean serviceBack) {
		// Kept so the property can be put back afterwards when serviceBack is true.
		String web = System.getProperty("muslimakundaligi.web");
		SimpleDateFormat key = new SimpleDateFormat(dateFormat);
		Calendar today = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
		Calendar second = (Calendar) today.clone();
		// Yesterday, or tomorrow on the 1st, so the second day is always in the month already
		// fetched.
		second.add(Calendar.DATE, today.get(Calendar.DATE) > 1 ? -1 : 1);
		Calendar later = (Calendar) today.clone();
		// Two months ahead, outside the fetched month, so it must be computed.
		later.add(Calendar.MONTH, 2);
		sourceRows(page.get(key.format(today.getTime())), new NamozJadvali(ctx, today));
		// Port 1 on the local host cannot be reached, so from here on the web source is
		// unavailable.
		System.setProperty("muslimakundaligi.web", "http://127.0.0.1:1");
		sourceRows(page.get(key.format(second.getTime())), new NamozJadvali(ctx, second));
		computedRows(later);
		// When serviceBack is false the unreachable address stays set for the other city.
		if (serviceBack) System.setProperty("muslimakundaligi.web", web);
		prefs.edit().putString(ctx.getString(R.string.PREF_LOKATSIYA_SHAHAR_ENGLISH), otherCity)
				.putLong(ctx.getString(R.string.PREF_LOKATSIYA_KENGLIK), Double.doubleToLongBits(lat))
				.putLong(ctx.getString(R.string.PREF_LOKATSIYA_UZUNLIK), Double.doubleToLongBits(lng)).commit();
		// The other city's rows must match the computation from the newly stored coordinates.
		computedRows(today);
	}

	/** Source order: Fajr, sunrise, Dhuhr, Asr, Maghrib, Isha; Zuho is sunrise + 3 h. */
	private static void sourceRows(String[] src, NamozJadvali jadval) {
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		// Zuho is the source's sunrise hour plus three with the same minutes: "06:26" gives
		// "09:26".
		String zuho = String.format("%02d%s", Integer.parseInt(src[1].substring(0, 2)) + 3, src[1].substring(2));
		// The source has no Zuho, so it is put at index 2 to line up with the seven table rows.
		String[] want = {src[0], src[1], zuho, src[2], src[3], src[4], src[5]};
		for (int i = 0; i < want.length; i++)
			assertEquals("row " + i, want[i], hm.format(jadval.getFarzVaqtlari()[i].getTime()));
	}

	/** The table equals the stored method's own computation for the stored place. */
	private void computedRows(Calendar day) {
		NamozVaqtHisoblagich his = new NamozVaqtHisoblagich(ctx);
		// The method must have been stored by place; an empty default makes valueOf throw.
		his.setCalculationMethod(HisoblashUsullari.valueOf(prefs.getString(ctx.getString(R.string.PREF_USLUB), "")));
		his.setAsrJurusticionType(YuridikUslublar.Boshqalar);
		// The Asr rule and high-latitude mode are fixed here rather than read from preferences.
		his.setHighLatsMethod(YuqoriKengliklardagiMoslashishlar.YaqinNormalKenglik);
		double lat = Double.longBitsToDouble(prefs.getLong(ctx.getString(R.string.PREF_LOKATSIYA_KENGLIK), 0));
		double lng = Double.longBitsToDouble(prefs.getLong(ctx.getString(R.string.PREF_LOKATSIYA_UZUNLIK), 0));
		// The zone is the default zone's raw offset in whole hours.
		double[] raw = his.getPrayerTimes(day, lat, lng, TimeZone.getDefault().getRawOffset() / MyApp.HOUR);
		assertEquals(9, raw.length);
		Calendar[] t = his.getTimeInGregorian(raw, day);
		Calendar[] shown = new NamozJadvali(ctx, day).getFarzVaqtlari();
		// Table rows map onto computed slots, skipping sunset (slot 5): table row 5 is Shom, slot
		// 6, and row 7 is Tahajjud, slot 8.
		int[] slot = {0, 1, 2, 3, 4, 6, 7, 8};
		for (int i = 0; i < slot.length; i++)
			assertEquals("row " + i, t[slot[i]].getTimeInMillis(), shown[i].getTimeInMillis());
	}

	/** Stores a place as the location dialog does; a null method is picked by the country code. */
	private void place(HisoblashUsullari method, String country, String city, double lat, double lng, TimeZone zone) {
		SharedPreferences.Editor e = prefs.edit();
		// Otherwise the given method is stored together with the Qollama mode.
		if (method == null) MyApp.autoFindCalculationMethod(country, e);
		else e.putString(ctx.getString(R.string.PREF_USLUB), method.name())
				.putString(ctx.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK), YuqoriKengliklardagiMoslashishlar.Qollama.name());
		// Coordinates are stored as the bit patterns of the doubles, as computedRows reads them
		// back.
		e.putString(ctx.getString(R.string.PREF_MAZHAB), YuridikUslublar.Boshqalar.name())
				.putString(ctx.getString(R.string.PREF_LOKATSIYA_MAMLAKAT_ENGLISH), country)
				.putString(ctx.getString(R.string.PREF_LOKATSIYA_SHAHAR_ENGLISH), city)
				.putLong(ctx.getString(R.string.PREF_LOKATSIYA_KENGLIK), Double.doubleToLongBits(lat))
				.putLong(ctx.getString(R.string.PREF_LOKATSIYA_UZUNLIK), Double.doubleToLongBits(lng))
				.putInt(ctx.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET), zone.getRawOffset()).commit();
	}

	private double[] raw(HisoblashUsullari method, YuridikUslublar asr, YuqoriKengliklardagiMoslashishlar high,
			Calendar day, double lat, double lng, int zone) {
		NamozVaqtHisoblagich his = new NamozVaqtHisoblagich(ctx);
		his.setCalculationMethod(method);
		his.setAsrJurusticionType(asr);
		his.setHighLatsMethod(high);
		return his.getPrayerTimes(day, lat, lng, zone);
	}

	private Calendar[] times(YuridikUslublar asr, Calendar day) {
		return new NamozVaqtHisoblagich(ctx).getTimeInGregorian(
				raw(HisoblashUsullari.MWL, asr, YuqoriKengliklardagiMoslashishlar.Qollama, day, 41.26, 69.21, 5), day);
	}

	/**
	 * The month is 0-based here; the time is noon in Tashkent with all other fields cleared.
	 */
	private static Calendar day(int year, int month, int date) {
		Calendar c = Calendar.getInstance(TASHKENT);
		c.clear();
		c.set(year, month, date, 12, 0);
		return c;
	}

	/** Within 2 minutes of the expected HH:mm. */
	private static void near(String what, String hhmm, Calendar time) {
		// Minutes since midnight: "04:56" is 296.
		int want = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
		int got = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
		// Passes when the time is within two minutes of the expected value either way.
		assertTrue(what + ": " + hhmm + " expected, got " + got / 60 + ":" + got % 60, Math.abs(got - want) <= 2);
	}
}
