/*
 * Runs the app's main and about screens under Robolectric, with a phone rule set to UTC. The tests
 * check the results through preferences, shadowed alarms, started services, broadcasts and views.
 * The first test depends on its order: it asserts what a first launch writes, schedules and
 * starts, runs those services, and then relaunches to check that the first-run steps do not
 * repeat. The helpers drain the started-service queue, map intents to their actions, and read the
 * tab titles from the first child of R.id.tabs.
 */
package com.galvanor.muslimakundaligi;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	@Rule public final AppHost.Phone phone = new AppHost.Phone("UTC");

	/**
	 * getNextStartedService removes each intent it returns, so this drains the queue and a later
	 * call sees only services started since then. Intents without a component are skipped.
	 */
	private List<Intent> startedServices() {
		List<Intent> started = new ArrayList<>();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() != null) started.add(i);
		}
		return started;
	}

	private static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent i : intents) actions.add(i.getAction());
		return actions;
	}

	private static List<String> tabTitles(ActivityMain activity) {
		// The strip's first child is the tab container, and each of its children is a tab
		// TextView.
		ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
		return titles;
	}

	@Test
	public void firstRunWritesDefaultsSchedulesAndStartsServices() throws Exception {
		// The phone's own zone (UTC here) differs from the default place's: the place's zone must
		// come from the time-zone service.
		ActivityController<ActivityMain> main = AppHost.launch();
		assertTrue(prefs.getBoolean(app.getString(R.string.ROYHATDAN_OTILDI), false));
		assertEquals("Тошкент", prefs.getString(app.getString(R.string.PREF_LOKATSIYA_SHAHAR), null));
		assertEquals("OZM", prefs.getString(app.getString(R.string.PREF_USLUB), null));
		// The latitude is stored as the raw bits of a double inside a long, so it is read back
		// with longBitsToDouble.
		assertEquals(41.26, Double.longBitsToDouble(prefs.getLong(app.getString(R.string.PREF_LOKATSIYA_KENGLIK), 0)), 1e-9);
		assertEquals("Asia/Tashkent", prefs.getString(app.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI), null));
		// 5 × 3,600,000 ms is a +5 h offset, which is the place's zone rather than the phone's
		// UTC.
		assertEquals(5 * 3600000, prefs.getInt(app.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET), 0));

		// One NOTIFY_AZAN alarm per timetable row, each in the future.
		TreeSet<Integer> rows = new TreeSet<>();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if ("com.galvanor.muslimakundaligi.NOTIFY_AZAN".equals(i.getAction())) {
				assertTrue(a.triggerAtTime > System.currentTimeMillis());
				rows.add(i.getIntExtra("NAMOZ_ESLATMA_INDEKSI", -1));
			}
		}
		// Exactly rows 0 to 7 must each have an alarm. A duplicate row is absorbed by the set,
		// while a missing extra would add −1 and fail the check.
		assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)), rows);

		// The sample dinner gets the task alarm: at 18:00 today, or tomorrow once that has passed.
		Calendar dinner = Calendar.getInstance();
		dinner.set(Calendar.HOUR_OF_DAY, 18);
		dinner.set(Calendar.MINUTE, 0);
		// Computes the expected time the same way: if 18:00 has already passed on the test's
		// clock, tomorrow's 18:00 is expected.
		if (dinner.getTimeInMillis() < System.currentTimeMillis()) dinner.add(Calendar.DATE, 1);
		long taskAlarm = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if ("com.galvanor.muslimakundaligi.NOTIFY_VAZIFA".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				taskAlarm = a.triggerAtTime;
		// The last task alarm found is compared. The one-minute tolerance covers the seconds and
		// milliseconds that dinner keeps from now.
		assertEquals(dinner.getTimeInMillis(), taskAlarm, 60000);

		// The sample dinner task repeats: it is listed for a day next week too.
		Calendar nextWeek = Calendar.getInstance();
		nextWeek.add(Calendar.DATE, 7);
		List<Event> events = new SQLiteYordamchi(app).vazifalarRoyhatiniOl(nextWeek);
		assertEquals(1, events.size());
		assertEquals("Кечки овқат", events.get(0).getName());
		assertEquals(18, events.get(0).getStartTime().get(Calendar.HOUR_OF_DAY));
		assertEquals(20, events.get(0).getEndTime().get(Calendar.HOUR_OF_DAY));

		// Today's texts are missing and the version code is 3: the base is unpacked (twice asked).
		List<Intent> services = startedServices();
		List<String> started = actions(services);
		// The count must be exactly two, not merely at least one.
		assertEquals(2, started.stream().filter("UNZIP_BASE"::equals).count());
		assertTrue(started.containsAll(Arrays.asList("download_quote_contents", "CHECK_FOR_UPDATE",
				"CHECK_APP_VERSION_OFFLINE", "com.galvanor.muslimakundaligi.ACTION_GCM_REG")));

		// Once the services have run, a later launch keeps the user's settings and neither
		// unpacks the base nor registers again.
		for (Intent service : services) AppHost.runService(service);
		// The first activity is fully torn down before the second launch. PREF_USLUB is then
		// changed so that the relaunch can show the default is not written again.
		main.pause().stop().destroy();
		prefs.edit().putString(app.getString(R.string.PREF_USLUB), "MWL").commit();
		AppHost.launch();
		assertEquals("MWL", prefs.getString(app.getString(R.string.PREF_USLUB), null));
		// Still one task next week, so the sample task was not inserted a second time.
		assertEquals(1, new SQLiteYordamchi(app).vazifalarRoyhatiniOl(nextWeek).size());
		started = actions(startedServices());
		// The action list is used as the failure message, so a failure shows every action that was
		// started.
		assertFalse(started.toString(), started.contains("UNZIP_BASE"));
		assertFalse(started.toString(), started.contains("com.galvanor.muslimakundaligi.ACTION_GCM_REG"));
	}

	@Test
	public void mainScreenTabsDaysIntentsAndMenu() throws Exception {
		// Sets the JVM default zone, which the Calendars below use when counting days.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tashkent"));
		ActivityController<ActivityMain> controller = AppHost.launch();
		ActivityMain main = controller.get();
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(Arrays.asList("Намоз ва дуо", "Кун тартиби", "Хабар ва сабоқлар", "Фарзанд тарбияси", "Кун рецепти",
				"Харид зарурати", "Гўзаллик", "Календар", "Қўшимча маълумотлар"), tabTitles(main));

		// Tapping a tab moves the pager; the day planner page clears what the last page left in
		// the menu holder.
		LinearLayout menuHolder = main.findViewById(R.id.menuHolder);
		// A placeholder child makes it visible whether the planner page empties the holder.
		menuHolder.addView(new View(main));
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
		strip.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(0, menuHolder.getChildCount());
		strip.getChildAt(7).performClick();
		assertEquals(7, pager.getCurrentItem());

		// Next day and back twice: the label shows the Gregorian and Hijri dates of that day and
		// the pages are told.
		TextView label = main.findViewById(R.id.date_label);
		String today = label.getText().toString();
		Calendar day = Calendar.getInstance();
		// The steps +1, −1, −1 end one day before the start, so the final label must differ from
		// today's.
		for (int step : new int[] {1, -1, -1}) {
			main.findViewById(step > 0 ? R.id.ertangi_kun : R.id.kechagi_kun).performClick();
			day.add(Calendar.DATE, step);
			String[] lines = label.getText().toString().split("\n");
			assertEquals(2, lines.length);
			// The first line must contain the day of the month followed by that month's name from
			// R.array.MelodiyOylar.
			assertTrue(lines[0], lines[0].contains(day.get(Calendar.DAY_OF_MONTH) + " "
					+ app.getResources().getStringArray(R.array.MelodiyOylar)[day.get(Calendar.MONTH)]));
			// The second line is checked only by its shape: a day number, some text and a year of
			// the form 14xx.
			assertTrue(lines[1], lines[1].matches("\\d{1,2} \\S.* 14\\d\\d"));
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			Intent last = null;
			// Earlier steps' broadcasts stay in the list, so only the latest CURRENT_DAY_CHANGED
			// is checked.
			for (Intent i : sent) if ("CURRENT_DAY_CHANGED".equals(i.getAction())) last = i;
			Calendar told = (Calendar) last.getSerializableExtra("MELODIY_KUN");
			// Only the day of the year is compared, not the time or the year.
			assertEquals(day.get(Calendar.DAY_OF_YEAR), told.get(Calendar.DAY_OF_YEAR));
		}
		assertFalse(today.equals(label.getText().toString()));

		// Notification and widget intents reach the open screen (singleTop) and pick the page.
		int[] pages = {1, 0, 2};
		String[] actions = {"FRAGMENT_KUNDALIK", "FRAGMENT_NAMOZ", "browse_quote"};
		// Starting on page 5, a page none of the intents expects, makes sure that each intent
		// moves the pager.
		pager.setCurrentItem(5);
		for (int i = 0; i < 3; i++) {
			controller.newIntent(new Intent(actions[i]));
			// The action is the failure message, naming which intent chose the wrong page.
			assertEquals(actions[i], pages[i], pager.getCurrentItem());
		}

		shadowOf(main).clickMenuItem(R.id.about);
		// The activity handles the menu click, and the component of the next started intent names
		// the screen that opened.
		assertEquals(ActivityHaqida.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(ActivitySozlash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutScreenLoadsItsPage() throws Exception {
		ActivityHaqida about = Robolectric.buildActivity(ActivityHaqida.class).setup().get();
		WebView web = about.findViewById(R.id.content);
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
		// The asset itself must also exist and contain a closing html tag.
		assertTrue(new String(readAll(about.getAssets().open("about.html")), "UTF-8").contains("</html>"));
	}

	private static byte[] readAll(java.io.InputStream in) throws Exception {
		try (java.io.InputStream s = in) {
			// try-with-resources closes the stream after readAllBytes, even when the read throws.
			return s.readAllBytes();
		}
	}

	@Test
	public void referencePageShowsHeadersAdditivesAndSymbols() throws Exception {
		ActivityMain main = AppHost.launch().get();
		ViewPager pager = main.findViewById(R.id.pager);
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(8).performClick();
		// Idling lets the clicked page create its fragment and fill the list before it is read.
		AppHost.idle();
		ListView list = ((ActivityMain.TabPagerAdapter) pager.getAdapter()).getFragmentReference(8).getView().findViewById(R.id.list);
		List<String> top = AppHost.texts(list);
		assertEquals("Зарарли озиқ-овқат қўшимчалари", top.get(0));
		assertEquals(Arrays.asList("E102", "Хавфли"), top.subList(1, 3));
		// Scroll to the last additive (the header itself takes no selection): the symbols follow.
		list.setSelection(76);
		AppHost.idle();
		List<String> bottom = AppHost.texts(list);
		assertEquals(Arrays.asList("Кир ювиш белгилари", "Дазмоллаш мумкин"), bottom.subList(2, 4));
		// getChildAt(2) is the third visible row, and its R.id.belgi image must have a drawable
		// set.
		View symbolRow = list.getChildAt(2);
		assertTrue(((android.widget.ImageView) symbolRow.findViewById(R.id.belgi)).getDrawable() != null);
	}

	@Test
	public void storedLanguageSetsTheLabels() throws Exception {
		// Defaults are written once first, so only the language preference differs between
		// launches.
		MyApp.setDefaultValues(app);
		String[][] expected = {
				{"ru", "Намаз и дуа", "Справочник"},
				{"en", "Prayer and dua", "Reference"},
				{"uz", "Namoz va duo", "Qoʻshimcha maʼlumotlar"},
				{"uz-CR", "Намоз ва дуо", "Қўшимча маълумотлар"}};
		for (String[] lang : expected) {
			// commit writes synchronously, so the launch that follows reads the new language.
			prefs.edit().putString(app.getString(R.string.PREF_LOKATSIYA_TIL), lang[0]).commit();
			ActivityMain main = AppHost.launch().get();
			List<String> titles = tabTitles(main);
			// Each language code is the failure message. Titles 0 and 8 are the first and last of
			// the nine tabs.
			assertEquals(lang[0], lang[1], titles.get(0));
			assertEquals(lang[0], lang[2], titles.get(8));
		}
	}
}
