/*
 * Exercises the prayer reminder chain through Robolectric's shadow AlarmManager and
 * NotificationManager. Before each test the main activity is launched, which sets one NOTIFY_AZAN
 * alarm per prayer row. Tests look up alarms by action and the NAMOZ_ESLATMA_INDEKSI extra, fire
 * their PendingIntents and idle the looper. They then inflate notification 987 (the reminder) or
 * 565 (the read check) from its RemoteViews. Together they cover the reminder's sound, share and
 * replay, the repeating RENOTIFY_AZAN check with its delay and read buttons, silence on a day with
 * the HAYZ mark, and rescheduling after boot and a zone change.
 */
package com.galvanor.muslimakundaligi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.CalendarMark;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.galvanor.muslimakundaligi.AppHost.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Prayer reminders: the alarms the first run sets, as the system fires them. */
@RunWith(RobolectricTestRunner.class)
public class NamozVaqtlariReceiverTest {
	/**
	 * Prefix joined to the short action names before they are compared with a saved intent's
	 * action.
	 */
	private static final String A = "com.galvanor.muslimakundaligi.";
	/**
	 * Row index of Peshin, used as the NAMOZ_ESLATMA_INDEKSI extra when alarms are matched.
	 */
	private static final int PESHIN = 3;
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");
	private final Context app = RuntimeEnvironment.getApplication();
	private FragmentActivity main;
	private NotificationManager nm;

	@Before
	public void firstRun() throws Exception {
		main = AppHost.launch().get();
		AppHost.idle();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Keeps scheduled alarms whose PendingIntent is not cancelled, whose action equals A plus
	 * action and whose index extra equals index. An intent without the extra reads as -1 and
	 * matches no row.
	 */
	private List<ScheduledAlarm> alarms(String action, int index) {
		List<ScheduledAlarm> out = new ArrayList<>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (!shadowOf(a.operation).isCanceled() && (A + action).equals(i.getAction())
					&& i.getIntExtra("NAMOZ_ESLATMA_INDEKSI", -1) == index) out.add(a);
		}
		return out;
	}

	/**
	 * Requires exactly one match, so both a missing alarm and a duplicate fail with the action and
	 * index in the message.
	 */
	private ScheduledAlarm alarm(String action, int index) {
		List<ScheduledAlarm> found = alarms(action, index);
		assertEquals(action + " " + index, 1, found.size());
		return found.get(0);
	}

	/**
	 * A new formatter is created on each call and set to the current default zone, so after
	 * TimeZone.setDefault the same instant prints the new wall clock.
	 */
	private static String hhmm(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm");
		f.setTimeZone(TimeZone.getDefault());
		return f.format(millis);
	}

	/**
	 * Sends the alarm's PendingIntent and idles so the receiver and any work it posts run before
	 * the caller checks results.
	 */
	private void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		AppHost.idle();
	}

	/**
	 * Fails if the notification is absent, otherwise applies its content RemoteViews into a
	 * FrameLayout so its text views and buttons can be found and clicked.
	 */
	private View contentOf(int id) {
		Notification n = shadowOf(nm).getNotification(id);
		assertNotNull("notification " + id, n);
		return n.contentView.apply(app, new FrameLayout(app));
	}

	/**
	 * Clears every scheduled alarm so later lookups see only alarms set by what happens next.
	 */
	private void cancelAllAlarms() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
	}

	@Test
	public void azanAlarmPostsReminderWithPlayAndShare() throws Exception {
		// First run: one NOTIFY_AZAN alarm per prayer row.
		for (int i = 0; i < 8; i++) alarm("NOTIFY_AZAN", i);
		ScheduledAlarm peshin = alarm("NOTIFY_AZAN", PESHIN);
		long when = peshin.triggerAtTime;
		// The Peshin reminder is due within the next day.
		assertTrue(when > System.currentTimeMillis() && when < System.currentTimeMillis() + MyApp.DAY);
		fire(peshin);

		Notification n = shadowOf(nm).getNotification(987);
		View v = contentOf(987);
		assertEquals("Пешин вақти кирди (Тошкент)", text(v, R.id.prayer_time_name));
		assertEquals(hhmm(when), text(v, R.id.prayer_time));
		assertTrue(text(v, R.id.notification).length() > 0);
		// Peshin's defaults: the short tone and vibration.
		assertEquals(UmumiyFunksiyalar.getAssetFileUri(app, String.valueOf(R.raw.qisqa_tovush_1)), n.sound);
		assertNotNull(n.vibrate);
		// The chain moved on: the alarms are set again.
		alarm("NOTIFY_AZAN", PESHIN);

		// Share: a chooser with the city and the day's times.
		v.findViewById(R.id.share).performClick();
		String shared = AppHost.chooserText();
		assertTrue(shared, shared.startsWith("Тошкент") && shared.contains("Пешин:"));

		// Settings changed to no sound and no vibration: play shows the reminder again without them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.PREF_MUSIQA_PESHIN), 0)
				.putBoolean(app.getString(R.string.PREF_ESLATISH_VIBRATSIYA_PESHIN), false).commit();
		// Rescheduling applies the new settings, and cancelAll removes the old 987 so the one read
		// next comes from the play button.
		MyApp.reScheduleAlarms();
		nm.cancelAll();
		v.findViewById(R.id.play).performClick();
		AppHost.idle();
		n = shadowOf(nm).getNotification(987);
		assertNotNull("REPLAY_AZAN", n);
		assertNull(n.sound);
		assertNull(n.vibrate);
		// The replayed reminder keeps the original prayer time.
		assertEquals(hhmm(when), text(contentOf(987), R.id.prayer_time));
	}

	@Test
	public void checkerRepeatsUntilMarkedReadOrDelayed() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A one-minute repeat interval, so the first RENOTIFY_AZAN is expected about one minute
		// after the reminder fires.
		prefs.edit().putInt(app.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_PESHIN), 1).commit();
		// The checker only runs while the next prayer is further away than its interval: let a
		// prayer that is about to come pass first.
		for (Calendar c : NamozJadvali.bugun(app).getFarzVaqtlari()) {
			long d = c.getTimeInMillis() - System.currentTimeMillis();
			// Sleeps past any prayer due within three minutes, plus one second; prayers already
			// passed (negative d) are skipped.
			if (d >= 0 && d <= 3 * MyApp.MINUTE) Thread.sleep(d + 1000);
		}
		fire(alarm("NOTIFY_AZAN", PESHIN));
		long now = System.currentTimeMillis();
		ScheduledAlarm renotify = alarm("RENOTIFY_AZAN", PESHIN);
		// Tolerance of 5 s around now plus one minute.
		assertTrue(Math.abs(renotify.triggerAtTime - now - MyApp.MINUTE) < 5000);

		fire(renotify);
		View checker = contentOf(565);
		assertEquals("Пешин намозини ўқидингизми?", text(checker, R.id.prayer_time_name));
		// The read-check prompt is posted as ongoing.
		assertTrue((shadowOf(nm).getNotification(565).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// It keeps asking: the next check is set again.
		fire(alarm("RENOTIFY_AZAN", PESHIN));
		assertNotNull(shadowOf(nm).getNotification(565));

		// "Later": the prompt goes and a new check is set.
		cancelAllAlarms();
		contentOf(565).findViewById(R.id.delay).performClick();
		AppHost.idle();
		assertNull(shadowOf(nm).getNotification(565));
		renotify = alarm("RENOTIFY_AZAN", PESHIN);

		// "Read": stored for today, NAMOZ_OQILDI sent, the prayer page's box shows it, no more checks.
		fire(renotify);
		contentOf(565).findViewById(R.id.mark_checked).performClick();
		AppHost.idle();
		assertNull(shadowOf(nm).getNotification(565));
		SQLiteYordamchi sql = new SQLiteYordamchi(app);
		// The read mark is stored under today's normalised date and Peshin's index.
		assertTrue(sql.namozOqilganmi(UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance()), PESHIN));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "NAMOZ_OQILDI".equals(i.getAction())));
		// The list comes from the FragmentNamoz opened in @Before, so its Peshin checkbox reflects
		// the new mark.
		ListView list = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentNamoz) list = f.getView().findViewById(R.id.list);
		View row = list.getAdapter().getView(PESHIN, null, list);
		assertTrue(((CheckBox) row.findViewById(R.id.mark)).isChecked());
		// A check that fires after the prayer is marked posts no prompt.
		fire(alarm("RENOTIFY_AZAN", PESHIN));
		assertNull(shadowOf(nm).getNotification(565));
	}

	@Test
	public void noReminderOnHayzDay() throws Exception {
		ScheduledAlarm peshin = alarm("NOTIFY_AZAN", PESHIN);
		Calendar day = Calendar.getInstance();
		// The mark goes on the alarm's own day, which may be tomorrow if today's Peshin has
		// passed.
		day.setTimeInMillis(peshin.triggerAtTime);
		new SQLiteYordamchi(app).kalendarBelgilariniSaqla(UmumiyFunksiyalar.kunniBoshiniOl(day),
				new CalendarMark[]{new CalendarMark(CalendarMark.BELGILASH_TURU_HAYZ, "")});
		fire(peshin);
		assertNull(shadowOf(nm).getNotification(987));
		// No reminder and no read check are set up for a marked day.
		assertTrue(alarms("RENOTIFY_AZAN", PESHIN).isEmpty());
		// The next day's reminder is still set.
		alarm("NOTIFY_AZAN", PESHIN);
	}

	@Test
	public void bootAndZoneChangeReschedule() throws Exception {
		// Alarms are cleared first, so the eight found afterwards come from the boot broadcast.
		cancelAllAlarms();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle();
		for (int i = 0; i < 8; i++) alarm("NOTIFY_AZAN", i);
		long before = alarm("NOTIFY_AZAN", PESHIN).triggerAtTime;
		String wallClock = hhmm(before);

		// The phone moves to Dubai (an hour behind): the times are computed again for the new clock.
		cancelAllAlarms();
		// Dubai is an hour behind Tashkent. If the alarm instants were kept, Peshin would read an
		// hour earlier (12:31 becomes 11:31, diff -60) and fail. The check needs the wall-clock
		// time within 2 minutes, so the times must be recomputed for the new zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"));
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		AppHost.idle();
		for (int i = 0; i < 8; i++) alarm("NOTIFY_AZAN", i);
		String[] hm = hhmm(alarm("NOTIFY_AZAN", PESHIN).triggerAtTime).split(":");
		String[] was = wallClock.split(":");
		int diff = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) - Integer.parseInt(was[0]) * 60 - Integer.parseInt(was[1]);
		assertTrue(wallClock + " " + Arrays.toString(hm), Math.abs(diff) <= 2);
	}
}
