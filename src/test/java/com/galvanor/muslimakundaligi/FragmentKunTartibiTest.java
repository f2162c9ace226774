package com.galvanor.muslimakundaligi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;
import com.galvanor.muslimakundaligi.views.EventListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The day planner page (page 1 of the main screen): taps, editor, drag, repeat by week day. */
@RunWith(RobolectricTestRunner.class)
public class FragmentKunTartibiTest {
	private static final String DINNER = "Кечки овқат";
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");
	private FragmentActivity main;
	private EventListView list;
	private SQLiteYordamchi sql;

	@Before
	public void openPlanner() throws Exception {
		main = AppHost.launch().get();
		AppHost.showPage(main, 1);
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentKunTartibi) list = f.getView().findViewById(R.id.toDoList);
		assertTrue(list.getWidth() > 0 && list.getHeight() > 0);
		sql = new SQLiteYordamchi(main);
	}

	private Object field(String name) throws Exception {
		Field f = EventListView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(list);
	}

	/** Names of the tasks the view draws. */
	@SuppressWarnings("unchecked")
	private List<String> shown() throws Exception {
		List<String> names = new ArrayList<>();
		for (Event e : (List<Event>) field("mEvents")) names.add(e.getName());
		return names;
	}

	/** The view's y of a time of the day (60 dp an hour, scrolled). */
	private float y(int hour, int minute) throws Exception {
		float dp = main.getResources().getDisplayMetrics().density;
		return (hour * 60 + minute) * dp - (float) field("mScrollY");
	}

	private void touch(int action, float x, float y) {
		assertTrue("on screen", y >= 0 && y < list.getHeight());
		// A user's gestures are apart in time (else a second tap counts as a double tap).
		if (action == MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps the left column at the time and returns the editor that opens. */
	private AlertDialog tap(int hour, int minute) throws Exception {
		float x = 60 * main.getResources().getDisplayMetrics().density, y = y(hour, minute) + 5;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		AppHost.idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static String hm(AlertDialog d, int picker) {
		TimePicker p = d.findViewById(picker);
		return p.getCurrentHour() + ":" + p.getCurrentMinute();
	}

	private Event stored(String name) {
		for (Event e : sql.vazifalarRoyhatiniOl(Calendar.getInstance()))
			if (e.getName().equals(name)) return e;
		return null;
	}

	private void ok(AlertDialog d) throws Exception {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void tapCreatesOpensAndDeletesTask() throws Exception {
		assertEquals(List.of(DINNER), shown());
		// An empty time: a new one-hour task starting at the tapped half hour.
		AlertDialog d = tap(20, 0);
		assertEquals("", ((EditText) d.findViewById(R.id.title)).getText().toString());
		assertEquals("20:0", hm(d, R.id.startTime));
		assertEquals("21:0", hm(d, R.id.endTime));
		// the end time is not squeezed on the 320 dp screen
		assertEquals(d.findViewById(R.id.startTime).getWidth(), d.findViewById(R.id.endTime).getWidth());
		assertEquals(View.GONE, d.findViewById(R.id.deleteEvent).getVisibility());
		((EditText) d.findViewById(R.id.title)).setText("Китоб ўқиш");
		ok(d);
		Event task = stored("Китоб ўқиш");
		assertEquals(20, task.getStartTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(60 * 60000L, task.getEndTime().getTimeInMillis() - task.getStartTime().getTimeInMillis());
		assertTrue(shown().contains("Китоб ўқиш"));

		// Tapping it opens it for editing; a new title is stored on the same row.
		d = tap(20, 20);
		assertEquals("Китоб ўқиш", ((EditText) d.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.deleteEvent).getVisibility());
		((EditText) d.findViewById(R.id.title)).setText("Қуръон ўқиш");
		ok(d);
		assertEquals(task.getId(), stored("Қуръон ўқиш").getId());
		assertNull(stored("Китоб ўқиш"));

		// Delete: gone from the base and the page.
		d = tap(20, 20);
		d.findViewById(R.id.deleteEvent).performClick();
		AppHost.idle();
		assertFalse(d.isShowing());
		assertNull(stored("Қуръон ўқиш"));
		assertEquals(List.of(DINNER), shown());
		// The dinner too (one of the two was the next task to remind of): no task reminder is left.
		tap(18, 20).findViewById(R.id.deleteEvent).performClick();
		AppHost.idle();
		assertEquals(List.of(), shown());
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			assertFalse(!shadowOf(a.operation).isCanceled()
					&& "com.galvanor.muslimakundaligi.NOTIFY_VAZIFA".equals(shadowOf(a.operation).getSavedIntent().getAction()));
	}

	@Test
	public void dragMovesAndStoresTask() throws Exception {
		save(tap(20, 0), "Сайр");
		float dp = main.getResources().getDisplayMetrics().density, x = 60 * dp, y = y(20, 30);
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Up by an hour and a half (90 dp), in moves.
		for (int i = 1; i <= 3; i++) touch(MotionEvent.ACTION_MOVE, x, y - 30 * i * dp);
		touch(MotionEvent.ACTION_UP, x, y - 90 * dp);
		AppHost.idle();
		Event moved = stored("Сайр");
		assertEquals(18, moved.getStartTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(30, moved.getStartTime().get(Calendar.MINUTE));
		assertEquals(19, moved.getEndTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(30, moved.getEndTime().get(Calendar.MINUTE));
	}

	private void save(AlertDialog d, String title) throws Exception {
		((EditText) d.findViewById(R.id.title)).setText(title);
		ok(d);
	}

	private static final int[] BOXES = {0, R.id.yakshanba, R.id.dushanba, R.id.seshanba, R.id.chorshanba,
			R.id.payshanba, R.id.juma, R.id.shanba};

	@Test
	public void weekDaysTaskShowsOnItsDaysAndDinnerEveryDay() throws Exception {
		Calendar day = Calendar.getInstance();
		// Made on tomorrow's page, repeating on tomorrow's and the day after next's week days.
		main.findViewById(R.id.ertangi_kun).performClick();
		AppHost.idle();
		AlertDialog d = tap(20, 0);
		((CheckBox) d.findViewById(R.id.takroriy)).setChecked(true);
		((Spinner) d.findViewById(R.id.takrorlash_turi)).setSelection(Event.REPEAT_WEEK_DAYS);
		day.add(Calendar.DATE, 1);
		((CheckBox) d.findViewById(BOXES[day.get(Calendar.DAY_OF_WEEK)])).setChecked(true);
		day.add(Calendar.DATE, 2);
		((CheckBox) d.findViewById(BOXES[day.get(Calendar.DAY_OF_WEEK)])).setChecked(true);
		save(d, "Тўгарак");
		assertEquals(List.of(DINNER, "Тўгарак"), shown());
		boolean[] expected = {false, true, false, true, false, false, false, false, true};
		main.findViewById(R.id.kechagi_kun).performClick();
		main.findViewById(R.id.kechagi_kun).performClick();
		// From today to a week after tomorrow.
		for (int i = 0; i < expected.length; i++) {
			main.findViewById(R.id.ertangi_kun).performClick();
			AppHost.idle();
			assertEquals("day " + i, expected[i], shown().contains("Тўгарак"));
			assertTrue(shown().contains(DINNER));
		}
	}
}
