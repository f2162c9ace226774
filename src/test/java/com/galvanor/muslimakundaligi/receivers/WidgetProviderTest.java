/*
 * Drives the home-screen widget on a Robolectric app: it sets defaults, runs ContentUpdater with
 * UNZIP_BASE, places a WidgetProvider widget and compares its texts, icons and countdown with what
 * NamozJadvali and UmumiyFunksiyalar give for today. It then sends the minute-tick alarm, lowers
 * the stored place offset so the next prayer has passed, renames the city and broadcasts a clock
 * change, and finally clicks share and the widget. The HomeScreen shadow makes partial updates
 * show up in the placed view, which the countdown checks after a tick rely on.
 */
package com.galvanor.muslimakundaligi.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.ActivityMain;
import com.galvanor.muslimakundaligi.AppHost;
import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.services.ContentUpdater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.galvanor.muslimakundaligi.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget on a phone in Tashkent, the default place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetProviderTest.HomeScreen.class)
public class WidgetProviderTest {
	/**
	 * Action of the minute alarm's saved intent; tick finds that alarm by it.
	 */
	private static final String TICK = "com.galvanor.muslimakundaligi.ACTION_ON_MINUTE_CHANGE";
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");

	/** The home screen's part Robolectric leaves out: a partial update is drawn into the placed widget. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
			// Applies the partial update to the view the shadow made for this id, so reads from
			// widget see it.
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}
	}

	@Test
	public void widgetOnTheHomeScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MyApp.setDefaultValues(app);
		AppHost.runService(new Intent("UNZIP_BASE").setClass(app, ContentUpdater.class));
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// The widget is placed with layout_widget, and widget is the view made for it.
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.layout_widget);
		View widget = shadowOf(manager).getViewFor(id);

		String city = MyApp.DEFAULT_CITY + ", " + MyApp.DEFAULT_COUNTRY;
		assertEquals(city, text(widget, R.id.shahar));
		Calendar today = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
		Ext_HijriCalendar hijri = new Ext_HijriCalendar(app, today, UmumiyFunksiyalar.getHicriAdjustment(app));
		assertEquals(UmumiyFunksiyalar.getDayPresentation(app, today.get(Calendar.DAY_OF_WEEK), today.get(Calendar.DATE),
				today.get(Calendar.MONTH), today.get(Calendar.YEAR)), text(widget, R.id.melodiy_sana));
		assertEquals(UmumiyFunksiyalar.getHijriDayPresentation(app, hijri), text(widget, R.id.hijriy_sana));
		String deeds = MyApp.bugungiAmallarniOl(app, today, hijri);
		// The widget shows the day's deeds, or the day's prayer text when there are none; it must
		// not be empty.
		String expected = deeds.isEmpty() ? MyApp.kunDuosiniOl(app, today, hijri) : deeds;
		assertFalse(expected.isEmpty());
		assertEquals(expected, text(widget, R.id.bugungi_amallar));

		NamozJadvali jadval = NamozJadvali.bugun(app);
		// The row marked as next: only it is bold and only it shows a countdown.
		int next = jadval.keyingiFarzEslatmaIndeksi();
		int[] names = {R.string.Bomdod, R.string.QuyoshChiqishi, R.string.Zuho, R.string.Peshin, R.string.Asr,
				R.string.Shom, R.string.Xufton, R.string.Tahajjud};
		// default reminders: adhan for Bomdod and Xufton, a beep for Peshin, Asr and Shom, none for the rest
		int[] icons = {R.drawable.alarm_adhan_white, 0, 0, R.drawable.alarm_beep_white, R.drawable.alarm_beep_white,
				R.drawable.alarm_beep_white, R.drawable.alarm_adhan_white, 0};
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		for (int i = 0; i < 8; i++) {
			// Row ids are prefix plus a 1-based row number, so row 0 is namoz_nomi_1.
			TextView name = (TextView) widget.findViewById(id(app, "namoz_nomi_", i));
			assertEquals(app.getString(names[i]), name.getText().toString());
			assertEquals(hm.format(jadval.getFarzVaqtlari()[i].getTime()), text(widget, id(app, "namoz_vaqti_", i)));
			boolean bold = name.getText() instanceof Spanned
					&& ((Spanned) name.getText()).getSpans(0, name.length(), StyleSpan.class).length > 0;
			assertEquals(i == next, bold);
			ImageView icon = (ImageView) widget.findViewById(id(app, "eslatma_belgisi_", i));
			assertEquals(icons[i] != 0, icon.getVisibility() == View.VISIBLE);
			if (icons[i] != 0)
				assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(i == next, widget.findViewById(id(app, "qolgan_vaqt_", i)).getVisibility() == View.VISIBLE);
		}
		TextView countdown = (TextView) widget.findViewById(id(app, "qolgan_vaqt_", next));
		checkCountdown(app, countdown, jadval.getFarzVaqtlari()[next]);

		// The minute alarm redraws the countdown and arms the next one
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm tick = tick(alarms);
		assertEquals(AlarmManager.RTC, tick.getType());
		// The tick is set 50 ms past a whole minute.
		assertEquals(50, tick.getTriggerAtMs() % MyApp.MINUTE);
		// The tick is after now and no more than a minute and 50 ms ahead.
		assertTrue(tick.getTriggerAtMs() > System.currentTimeMillis() && tick.getTriggerAtMs() <= System.currentTimeMillis() + MyApp.MINUTE + 50);
		// Cleared so the next check shows that the tick itself redrew the text.
		countdown.setText("");
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(tick.operation);
		tick.operation.send();
		AppHost.idle();
		checkCountdown(app, countdown, jadval.getFarzVaqtlari()[next]);
		assertNotNull(tick(alarms));

		// The next prayer's time passes (all times a minute past it, by the place's offset): the
		// next tick moves the countdown to the row after it
		String offset = app.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET);
		// past is the time from now to a minute after the next prayer's reminder, its time plus
		// its reminder offset in minutes; if that reminder is 20 minutes away, past is 21 minutes.
		long past = jadval.getFarzVaqtlari()[next].getTimeInMillis() + NamozJadvali.getEslatmaSurilishlari()[next] * MyApp.MINUTE
				- System.currentTimeMillis() + MyApp.MINUTE;
		// The stored offset becomes 5 hours minus past, 4:39 in the 21-minute example.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(offset, (int) (5 * MyApp.HOUR - past)).commit();
		// Marked dirty so bugun builds the table from the new offset.
		NamozJadvali.setDirty();
		NamozJadvali moved = NamozJadvali.bugun(app);
		int after = moved.keyingiFarzEslatmaIndeksi();
		assertTrue(after != next);
		// as on a phone, each broadcast reaches a new receiver
		new WidgetProvider().onReceive(app, shadowOf(tick(alarms).operation).getSavedIntent());
		AppHost.idle();
		for (int i = 0; i < 8; i++)
			assertEquals(i == after, widget.findViewById(id(app, "qolgan_vaqt_", i)).getVisibility() == View.VISIBLE);
		checkCountdown(app, (TextView) widget.findViewById(id(app, "qolgan_vaqt_", after)), moved.getFarzVaqtlari()[after]);
		// Puts the offset back to 5 hours and marks the table dirty again, so the checks below use
		// the normal times.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(offset, 5 * MyApp.HOUR).commit();
		NamozJadvali.setDirty();

		// A clock change redraws the whole widget from the stored settings
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.PREF_LOKATSIYA_SHAHAR), "Самарқанд").commit();
		// A clock change broadcast; the widget must reread the city just stored.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		AppHost.idle();
		assertEquals("Самарқанд, " + MyApp.DEFAULT_COUNTRY, text(widget, R.id.shahar));

		// Share hands the city and times to the chooser; a tap opens the prayer page
		widget.findViewById(R.id.namoz_vaqtlari_share).performClick();
		String shared = AppHost.chooserText();
		// The shared text is the city line, the line separator, then the times from jadval, built
		// before the offset change.
		assertEquals("Самарқанд, " + MyApp.DEFAULT_COUNTRY + System.getProperty("line.separator") + jadval.bahamKorishUchunVaqtlarniOl(), shared);
		widget.performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
		// The opening intent's action names the prayer page.
		assertEquals(MyApp.FRAGMENT_NAMOZ, open.getAction());
	}

	private static void checkCountdown(Context context, TextView countdown, Calendar time) {
		// ms left until the prayer; a prayer already passed gives a negative value.
		long left = time.getTimeInMillis() - System.currentTimeMillis();
		String shown = countdown.getText().toString();
		// Text for left or for left + 5 s is accepted, so a countdown drawn a little earlier still
		// matches.
		assertTrue(shown, shown.equals(format(left)) || shown.equals(format(left + 5000)));
		// Less than 15 minutes left shows the warning colour, otherwise white.
		int colour = context.getResources().getColor(left < 15 * MyApp.MINUTE ? R.color.warning : R.color.white);
		assertEquals(colour, countdown.getCurrentTextColor());
	}

	private static String format(long left) {
		// Whole hours and minutes, rounded down: 5 400 000 ms gives "-01:30".
		return String.format("-%02d:%02d", left / MyApp.HOUR, left / MyApp.MINUTE % 60);
	}

	private static ShadowAlarmManager.ScheduledAlarm tick(ShadowAlarmManager alarms) {
		// Returns the first alarm carrying the tick action, skipping alarms with no operation, or
		// null if there is none.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.operation != null && TICK.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	private static int id(Context context, String prefix, int row) {
		// getIdentifier returns 0 when no id has that name.
		return context.getResources().getIdentifier(prefix + (row + 1), "id", context.getPackageName());
	}
}
