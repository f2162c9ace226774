/*
 * Checks two planner rules with Robolectric: which days a stored task is listed on for each repeat
 * kind, and how the task editor dialog keeps its times and reports save or cancel. Tasks are saved
 * with vazifaniSaqla and read back day by day with vazifalarRoyhatiniOl, and names turns each
 * day's list into a sorted, comma-joined string while checking each returned occurrence's time.
 * The dialog tests open DialogEventEdit on a fresh activity, drive its views and buttons, idle the
 * main looper, then read what the Result listener collected.
 */
package com.galvanor.muslimakundaligi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TimePicker;

import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;
import com.galvanor.muslimakundaligi.views.DialogEventEdit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the planner rests on: which days a task falls on, and the editor's times. */
@RunWith(RobolectricTestRunner.class)
public class VazifaRulesTest {
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");

	private static Calendar at(int year, int month, int day, int hour, int minute) {
		// The month is given 1-based and turned into Calendar's 0-based month, so at(2025, 1, 15,
		// 10, 0) is 15 January 2025 at 10:00 in the default zone.
		return new GregorianCalendar(year, month - 1, day, hour, minute);
	}

	/** A task on Wednesday 15 January 2025, 10:00-11:00. */
	private static Event task(String name, boolean repeat, int type) {
		// Every test task starts at 10:00 and ends at 11:00 on the same day, so names can check
		// hour 10 and a one-hour length on any day the task is listed.
		Event e = new Event(null, name, at(2025, 1, 15, 10, 0), at(2025, 1, 15, 11, 0));
		e.setRepeat(repeat);
		e.setRepeatType(type);
		return e;
	}

	private static String names(SQLiteYordamchi sql, Calendar day) {
		// The TreeSet sorts the names, so the expected strings are alphabetical whatever order the
		// list comes back in; a task listed twice on one day shows once.
		TreeSet<String> names = new TreeSet<>();
		for (Event e : sql.vazifalarRoyhatiniOl(day)) {
			names.add(e.getName());
			// Each comes back on the asked day at its own time of day.
			assertEquals(day.get(Calendar.DAY_OF_YEAR), e.getStartTime().get(Calendar.DAY_OF_YEAR));
			assertEquals(10, e.getStartTime().get(Calendar.HOUR_OF_DAY));
			// 60 * 60000 ms is 3 600 000 ms, the one hour between the start and end set in task.
			assertEquals(60 * 60000L, e.getEndTime().getTimeInMillis() - e.getStartTime().getTimeInMillis());
		}
		// An empty list gives an empty string.
		return String.join(",", names);
	}

	@Test
	public void repeatKindsFallOnTheirDays() {
		SQLiteYordamchi sql = new SQLiteYordamchi(RuntimeEnvironment.getApplication());
		// Repeat is off here, so the REPEAT_EVERY_DAY type must not count: "once" is expected only
		// on 15 January.
		sql.vazifaniSaqla(task("once", false, Event.REPEAT_EVERY_DAY));
		sql.vazifaniSaqla(task("daily", true, Event.REPEAT_EVERY_DAY));
		// REPEAT_WEEK_DAYS uses the weekday flags; only Monday and Friday are set.
		Event weekDays = task("monfri", true, Event.REPEAT_WEEK_DAYS);
		weekDays.setMonday(true);
		weekDays.setFriday(true);
		sql.vazifaniSaqla(weekDays);
		sql.vazifaniSaqla(task("weekly", true, Event.REPEAT_EVERY_WEEK));
		sql.vazifaniSaqla(task("monthly", true, Event.REPEAT_EVERY_MONTH));
		sql.vazifaniSaqla(task("yearly", true, Event.REPEAT_EVERY_YEAR));

		// On the start day every task is listed, monfri included, although 15 January 2025 is a
		// Wednesday.
		assertEquals("daily,monfri,monthly,once,weekly,yearly", names(sql, at(2025, 1, 15, 12, 0)));
		assertEquals("daily", names(sql, at(2025, 1, 16, 12, 0)));           // Thursday
		assertEquals("daily,monfri", names(sql, at(2025, 1, 17, 12, 0)));    // Friday
		assertEquals("daily,monfri", names(sql, at(2025, 1, 20, 12, 0)));    // Monday
		assertEquals("daily", names(sql, at(2025, 1, 21, 12, 0)));           // Tuesday
		// 22 January is seven days after the start, the same weekday, so weekly comes back.
		assertEquals("daily,weekly", names(sql, at(2025, 1, 22, 12, 0)));    // next Wednesday
		assertEquals("daily,monthly", names(sql, at(2025, 2, 15, 12, 0)));   // a Saturday
		// One year on, the same date matches yearly and monthly, but not weekly because the
		// weekday differs.
		assertEquals("daily,monthly,yearly", names(sql, at(2026, 1, 15, 12, 0)));  // a Thursday
	}

	/**
	 * Listener that collects each event passed to onEdit and onCancel, so a test can see which
	 * callback fired and with what.
	 */
	private static class Result implements DialogEventEdit.OnEditEventListener {
		final List<Event> edited = new ArrayList<>(), cancelled = new ArrayList<>();

		public void onEdit(Event event) { edited.add(event); }

		public void onCancel(Event event) { cancelled.add(event); }
	}

	private static String hm(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	private static AlertDialog open(Event event, Result result) {
		new DialogEventEdit(Robolectric.setupActivity(Activity.class), event, result).show();
		// The shadow hands back the dialog shown last, which is the one just opened.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void endStaysHalfAnHourAfterStart() {
		Result result = new Result();
		AlertDialog d = open(task("t", false, 0), result);
		TimePicker end = d.findViewById(R.id.endTime);
		// An end 10 minutes after the start snaps to 30 minutes after it.
		end.setCurrentHour(10);
		end.setCurrentMinute(10);
		// The start is 10:00, so an end of 10:10 is moved to 10:30.
		assertEquals("10:30", end.getCurrentHour() + ":" + end.getCurrentMinute());
		// Moving the start keeps that length.
		((TimePicker) d.findViewById(R.id.startTime)).setCurrentHour(13);
		// With the start moved from 10:00 to 13:00, the end goes from 10:30 to 13:30, the same 30
		// minutes after.
		assertEquals(13, (int) end.getCurrentHour());
		assertEquals(30, (int) end.getCurrentMinute());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click queued on the main looper before the listener's list is read.
		shadowOf(Looper.getMainLooper()).idle();
		// hm does not pad minutes, so 13:00 reads "13:0".
		assertEquals("13:0", hm(result.edited.get(0).getStartTime()));
		assertEquals("13:30", hm(result.edited.get(0).getEndTime()));
	}

	@Test
	public void cancelLeavesTaskUnchanged() {
		Result result = new Result();
		Event event = task("Дарс", false, 0);
		AlertDialog d = open(event, result);
		((android.widget.EditText) d.findViewById(R.id.title)).setText("Бошқа");
		((TimePicker) d.findViewById(R.id.startTime)).setCurrentHour(15);
		((TimePicker) d.findViewById(R.id.endTime)).setCurrentHour(18);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame: cancel passes back the same object that was opened, not another instance.
		assertSame(event, result.cancelled.get(0));
		assertTrue(result.edited.isEmpty());
		assertEquals("Дарс", event.getName());
		// The start hour set to 15 and end set to 18 in the pickers were not written into the
		// event.
		assertEquals("10:0", hm(event.getStartTime()));
		assertEquals("11:0", hm(event.getEndTime()));
		// The date is still the 15th, the day task set.
		assertEquals(15, event.getStartTime().get(Calendar.DATE));
	}
}
