/*
 * Checks the date helpers under the Tashkent zone: Hijri conversion and the Hijri shift
 * preference, holiday detection, Monday-first week numbers, and day start and noon. It also checks
 * which dua a day gets: special days get their own string resources and other days get a text from
 * the imported base.
 */
package com.galvanor.muslimakundaligi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.services.ContentUpdater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar.getHicriAdjustment;
import static com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar.getWeekDay;
import static com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar.kunniBoshiniOl;
import static com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar.kunniOrtasiniOl;
import static java.util.Calendar.FEBRUARY;
import static java.util.Calendar.JANUARY;
import static java.util.Calendar.JUNE;
import static java.util.Calendar.MARCH;
import static org.junit.Assert.assertEquals;

/** Date rules: Hijri conversion and its shift setting, week column, day boundaries, the day's dua. */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");

	private static Calendar day(int year, int month, int day) {
		// Noon keeps the date well away from midnight, so the zone offset cannot move it to
		// another day.
		return new GregorianCalendar(year, month, day, 12, 0);
	}

	private Ext_HijriCalendar hijri(Calendar day, int adjustment) {
		return new Ext_HijriCalendar(ctx, day, adjustment);
	}

	private static String dmy(Ext_HijriCalendar h) {
		// Day, month and year with no padding; the month counts from 1, and 9 is Ramazon in these
		// cases.
		return h.getHijriDay() + "." + h.getHijriMonth() + "." + h.getHijriYear();
	}

	private String dua(Calendar day) {
		return MyApp.kunDuosiniOl(ctx, day, hijri(day, 0));
	}

	@Test
	public void hijriDateFollowsTheShiftSettingAndKnowsQadrNight() {
		// 17 and 18 February fall on either side of a Hijri month boundary; 16 and 17 June fall on
		// either side of a year boundary.
		assertEquals("1.9.1447", dmy(hijri(day(2026, FEBRUARY, 18), 0)));
		assertEquals("29.8.1447", dmy(hijri(day(2026, FEBRUARY, 17), 0)));
		assertEquals("30.12.1447", dmy(hijri(day(2026, JUNE, 16), 0))); // 1447 is a leap year
		assertEquals("1.1.1448", dmy(hijri(day(2026, JUNE, 17), 0)));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String key = ctx.getString(R.string.PREFS_HIJRIY_KUN_SURILISHI);
		// With nothing stored yet, the adjustment is 0.
		assertEquals(0, getHicriAdjustment(ctx));
		// "+1" moves the Hijri date one day ahead: 17 February becomes 1.9.1447, as 18 February is
		// with no shift.
		prefs.edit().putString(key, "+1").commit();
		assertEquals("1.9.1447", dmy(hijri(day(2026, FEBRUARY, 17), getHicriAdjustment(ctx))));
		prefs.edit().putString(key, "-1").commit();
		assertEquals("29.8.1447", dmy(hijri(day(2026, FEBRUARY, 18), getHicriAdjustment(ctx))));
		// "avto" gives an adjustment of 0, like the default.
		prefs.edit().putString(key, "avto").commit();
		assertEquals(0, getHicriAdjustment(ctx));

		// 16 March is 27.9.1447, so it is Qadr night. 15 March is the 26th, which gives -1 (no
		// holiday), unless the shift of 1 makes it the 27th.
		assertEquals(R.string.qadr_kechasi, hijri(day(2026, MARCH, 16), 0).getHoliday()); // 27 Ramazon
		assertEquals(-1, hijri(day(2026, MARCH, 15), 0).getHoliday());
		assertEquals(R.string.qadr_kechasi, hijri(day(2026, MARCH, 15), 1).getHoliday());
	}

	@Test
	public void weekColumnIsMondayFirstAndDayBoundariesKeepTheLocalDate() {
		// Monday is 1 and Sunday is 7, whatever the locale's first day of the week.
		assertEquals(1, getWeekDay(day(2026, MARCH, 16))); // Monday
		assertEquals(5, getWeekDay(day(2026, MARCH, 20))); // Friday
		assertEquals(7, getWeekDay(day(2026, MARCH, 22))); // Sunday

		// 03:30 in Tashkent is still the previous day in UTC
		Calendar early = new GregorianCalendar(2026, MARCH, 16, 3, 30, 15);
		// 03:30:15 in Tashkent (UTC+5) is 22:30:15 on 15 March in UTC, yet the start and noon
		// returned are those of 16 March local.
		assertEquals(new GregorianCalendar(2026, MARCH, 16).getTimeInMillis(), kunniBoshiniOl(early).getTimeInMillis());
		assertEquals(new GregorianCalendar(2026, MARCH, 16, 12, 0).getTimeInMillis(), kunniOrtasiniOl(early).getTimeInMillis());
		assertEquals(3, early.get(Calendar.HOUR_OF_DAY)); // the argument is left as it was
	}

	@Test
	public void dayDuaOfSpecialDaysAndOfAnOrdinaryDayFromTheBase() throws Exception {
		// Ordinary days read their dua from the base, so it is imported first.
		AppHost.runService(new Intent("UNZIP_BASE").setClass(ctx, ContentUpdater.class));
		assertEquals(ctx.getString(R.string.QadrKechasiHadisi), dua(day(2026, MARCH, 16))); // 27 Ramazon
		assertEquals(ctx.getString(R.string.AzhoVaFitrHadisi), dua(day(2026, MARCH, 20))); // 1 Shavvol
		assertEquals(ctx.getString(R.string.AshuroKuniDuosi_3), dua(day(2026, JUNE, 26))); // 10 Muharram
		// 20 January is the first day of a Hijri month and gets the new-moon dua, not a weekday
		// text.
		assertEquals(ctx.getString(R.string.HilolDuosi), dua(day(2026, JANUARY, 20))); // 1 Sha'bon, a Tuesday
		assertEquals(ctx.getString(R.string.BozorDuosi_1), dua(day(2026, JANUARY, 3))); // a Saturday
		// Thursday 12 Rajab: the four weekend days since the month began have their own texts,
		// so the base gives Rajab's 8th
		assertEquals("Кун дуоси: Ражаб ойи, 8-дуо учун намуна матн.", dua(day(2026, JANUARY, 1)));
	}
}
