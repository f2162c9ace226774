/*
 * Tests task reminders end to end with Robolectric's alarm and notification shadows. Tasks are
 * stored a few seconds ahead of real time, VazifalarniEslatish arms a NOTIFY_VAZIFA alarm at the
 * earliest one, and fire waits for the wall clock to pass each trigger before delivering it. Each
 * delivery must post the task's notification and arm the next task, and after the last one a
 * SCHEDULE_NEXT_DAY alarm at the start of tomorrow, which in turn arms tomorrow's task. The test
 * therefore runs for several real seconds.
 */
package com.galvanor.muslimakundaligi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.VazifaJadvali;
import com.galvanor.muslimakundaligi.controllers.VazifalarniEslatish;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Task reminders: the alarm at the next task, its notification, the next alarm. */
@RunWith(RobolectricTestRunner.class)
public class VazifaVaqtiReceiverTest {
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");
	private final Context app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() throws Exception {
		// Cancels every alarm left scheduled, so alarm() only finds those armed during this test.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
	}

	/** The one live alarm of the action. */
	private ScheduledAlarm alarm(String action) {
		// Keeps alarms not cancelled whose saved intent action is the package name plus the given
		// action.
		List<ScheduledAlarm> found = new ArrayList<>();
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (!shadowOf(a.operation).isCanceled()
					&& ("com.galvanor.muslimakundaligi." + action).equals(shadowOf(a.operation).getSavedIntent().getAction()))
				found.add(a);
		// Exactly one must match, so a stale or duplicate alarm fails with the action as the
		// message.
		assertEquals(action, 1, found.size());
		return found.get(0);
	}

	private Event store(SQLiteYordamchi sql, String name, long start) {
		Calendar s = Calendar.getInstance(), e = Calendar.getInstance();
		s.setTimeInMillis(start);
		// Each stored task lasts 30 minutes.
		e.setTimeInMillis(start + 30 * MyApp.MINUTE);
		Event event = new Event(null, name, s, e);
		// vazifaniSaqla must report success before the alarms are checked.
		assertTrue(sql.vazifaniSaqla(event));
		return event;
	}

	/** Waits until the alarm is due, then delivers it as the system does. */
	private void fire(ScheduledAlarm alarm) throws Exception {
		while (System.currentTimeMillis() <= alarm.triggerAtTime) Thread.sleep(100);
		// fireAlarm sends the alarm's pending intent; idle lets the work it started finish.
		shadowOf(am).fireAlarm(alarm);
		AppHost.idle();
	}

	@Test
	public void nextTaskArmedNotifiedThenNextDay() throws Exception {
		SQLiteYordamchi sql = new SQLiteYordamchi(app);
		// Rounded down to a whole second, so triggers compare exactly with now + 2000 and now +
		// 4000.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// Stored out of time order: the earlier task gets the alarm.
		store(sql, "Дарс", now + 4000);
		store(sql, "Ошхона", now + 2000);
		// setDirty is called after the stores here and again before the next-day alarm below.
		VazifaJadvali.setDirty();
		new VazifalarniEslatish().scheduleNotification(app);

		ScheduledAlarm first = alarm("NOTIFY_VAZIFA");
		// The earlier of the two start times, now + 2000, wins.
		assertEquals(now + 2000, first.triggerAtTime);
		fire(first);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both notifications are read under id 654; after the second fire the same id holds the
		// second task.
		Notification n = shadowOf(nm).getNotification(654);
		assertEquals("Ошхона", n.tickerText.toString());
		// Inflates the notification's RemoteViews into a throwaway FrameLayout to read the time it
		// shows.
		TextView time = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.event_time);
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		// The shown time is the task's start formatted HH:mm in the default zone.
		assertEquals(hhmm.format(now + 2000), time.getText().toString());

		// The next task is armed; once it has fired and none is left, the next day's alarm.
		ScheduledAlarm second = alarm("NOTIFY_VAZIFA");
		assertEquals(now + 4000, second.triggerAtTime);
		fire(second);
		assertEquals("Дарс", shadowOf(nm).getNotification(654).tickerText.toString());
		ScheduledAlarm nextDay = alarm("SCHEDULE_NEXT_DAY");
		// kunniBoshiniOl plus one day is the start of tomorrow, where the next-day alarm must be
		// set.
		Calendar tomorrow = UmumiyFunksiyalar.kunniBoshiniOl(Calendar.getInstance());
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(tomorrow.getTimeInMillis(), nextDay.triggerAtTime);
		// Every other alarm must be cancelled, so nothing else fires before tomorrow.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			assertTrue(shadowOf(a.operation).isCanceled() || a == nextDay);

		// A task stored for tomorrow is found when the next-day alarm runs.
		store(sql, "Бозор", now + MyApp.DAY);
		VazifaJadvali.setDirty();
		// Sent without waiting for the trigger time, unlike fire.
		shadowOf(am).fireAlarm(nextDay);
		AppHost.idle();
		// The task stored a day ahead is armed at exactly its start time.
		assertEquals(now + MyApp.DAY, alarm("NOTIFY_VAZIFA").triggerAtTime);
	}
}
