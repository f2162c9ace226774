package com.galvanor.muslimakundaligi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitySozlashTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");
	private ActivitySozlash activity;
	private PreferenceFragment fragment;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		MyApp.setDefaultValues(app);
		activity = Robolectric.buildActivity(ActivitySozlash.class).setup().get();
		fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		list = fragment.getView().findViewById(android.R.id.list);
	}

	private Preference pref(int key) {
		return fragment.findPreference(app.getString(key));
	}

	private String summary(int key) {
		return String.valueOf(pref(key).getSummary());
	}

	/** Scrolls the settings list to the preference's row and returns the row's view. */
	private View row(Preference p) throws Exception {
		ListAdapter adapter = list.getAdapter();
		int pos = 0;
		while (adapter.getItem(pos) != p) pos++;
		list.setSelection(pos);
		AppHost.idle();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** Taps the preference's row as the user does. */
	private void tap(int key) throws Exception {
		Preference p = pref(key);
		View v = row(p);
		list.performItemClick(v, list.getPositionForView(v), 0);
		AppHost.idle();
	}

	/** Trigger time of the NOTIFY_AZAN alarm of the given timetable row. */
	private long azanAlarm(int index) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if ("com.galvanor.muslimakundaligi.NOTIFY_AZAN".equals(i.getAction())
					&& i.getIntExtra("NAMOZ_ESLATMA_INDEKSI", -1) == index) return a.triggerAtTime;
		}
		throw new AssertionError("no alarm for row " + index);
	}

	@Test
	public void listsShowStoredValuesAndFollowChanges() throws Exception {
		assertEquals("Ўзбекча (кирилл)", summary(R.string.PREF_LOKATSIYA_TIL));
		assertTrue(summary(R.string.PREF_LOKATSIYA_SHAHAR), summary(R.string.PREF_LOKATSIYA_SHAHAR)
				.matches("Тошкент, Ўзбекистон\n\\(Кенглик: 41.26; Узунлик: 69.21\\)\n.+ \\(GMT 5\\)"));
		assertEquals("Ўзбекистон мусулмонлари идораси", summary(R.string.PREF_USLUB));
		assertEquals("Шофеъий, Моликий, Ҳанбалий (1 x соя)", summary(R.string.PREF_MAZHAB));
		assertEquals("Қўлланилмасин", summary(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK));
		assertEquals("Автоматик", summary(R.string.PREFS_HIJRIY_KUN_SURILISHI));
		assertEquals("3.0", summary(R.string.PREF_VERSIYA));

		// Some time passes on the screen (the collector runs), then the user picks other values.
		for (int i = 0; i < 3; i++) System.gc();
		long bomdod = azanAlarm(0);
		((ListPreference) pref(R.string.PREF_USLUB)).setValue("MWL");
		((ListPreference) pref(R.string.PREFS_HIJRIY_KUN_SURILISHI)).setValue("+1");
		((ListPreference) pref(R.string.PREF_LOKATSIYA_TIL)).setValue("ru");
		assertEquals("Мусулмон олами лигаси", summary(R.string.PREF_USLUB));
		assertEquals("+1", summary(R.string.PREFS_HIJRIY_KUN_SURILISHI));
		assertEquals("Русский", summary(R.string.PREF_LOKATSIYA_TIL));
		// MWL's Fajr angle (18°) differs from the default method's: the Bomdod alarm moves.
		assertTrue(azanAlarm(0) != bomdod);
		// Back on the main screen the prayer names are in the chosen language.
		ActivityMain main = AppHost.launch().get();
		AppHost.idle();
		assertTrue(AppHost.texts(main.getWindow().getDecorView()).contains("Фаджр"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void reminderRowDialogSavesShowsAndReschedules() throws Exception {
		long bomdod = azanAlarm(0);
		View rowView = row(pref(R.string.PREF_ESLATISH_BOMDOD));
		assertEquals("Бомдод", ((TextView) rowView.findViewById(R.id.title)).getText().toString());
		assertEquals("0 дақиқа", ((TextView) rowView.findViewById(R.id.qoshimcha_daqiqa)).getText().toString());
		assertEquals("Азон 1", ((TextView) rowView.findViewById(R.id.eslatma_musiqasi)).getText().toString());
		// On the 320 dp screen the sound's name is shown on one line
		assertEquals(1, ((TextView) rowView.findViewById(R.id.eslatma_musiqasi)).getLineCount());

		tap(R.string.PREF_ESLATISH_BOMDOD);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.qoshimcha_daqiqa)).setText("10");
		((Spinner) dialog.findViewById(R.id.oldin_keyin)).setSelection(0);
		((Spinner) dialog.findViewById(R.id.eslatma_musiqasi)).setSelection(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();

		assertEquals(-10, prefs.getInt(app.getString(R.string.PREF_SURILISH_BOMDOD), 0));
		assertEquals(2, prefs.getInt(app.getString(R.string.PREF_MUSIQA_BOMDOD), 0));
		rowView = row(pref(R.string.PREF_ESLATISH_BOMDOD));
		assertEquals("-10 дақиқа", ((TextView) rowView.findViewById(R.id.qoshimcha_daqiqa)).getText().toString());
		assertEquals("Азон 2", ((TextView) rowView.findViewById(R.id.eslatma_musiqasi)).getText().toString());
		// Opened again and closed with OK, the minutes keep their sign
		tap(R.string.PREF_ESLATISH_BOMDOD);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("10", ((EditText) dialog.findViewById(R.id.qoshimcha_daqiqa)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(-10, prefs.getInt(app.getString(R.string.PREF_SURILISH_BOMDOD), 0));
		rowView = row(pref(R.string.PREF_ESLATISH_BOMDOD));
		// Scrolled down row by row, rows further down are drawn in views that other rows made and
		// show their own prayer.
		for (int pos = list.getPositionForView(rowView); pos < list.getAdapter().getCount(); pos++) {
			list.setSelection(pos);
			AppHost.idle();
		}
		rowView = row(pref(R.string.PREF_ESLATISH_TAHAJJUD));
		assertEquals("Таҳажжуд", ((TextView) rowView.findViewById(R.id.title)).getText().toString());
		assertEquals("Овозсиз", ((TextView) rowView.findViewById(R.id.eslatma_musiqasi)).getText().toString());
		// Back up: a row drawn in a view that another row made opens its own dialog.
		tap(R.string.PREF_ESLATISH_PESHIN);
		assertEquals("Пешин", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The reminder now comes ten minutes before Bomdod, or before tomorrow's (a minute or two
		// away from today's) when that time of today has passed.
		long early = bomdod - 10 * 60000L - azanAlarm(0);
		if (early < -12 * MyApp.HOUR) early += MyApp.DAY;
		assertTrue(String.valueOf(early), Math.abs(early) < 3 * MyApp.MINUTE);
	}

	@Test
	public void contactAndLocationRows() throws Exception {
		tap(R.string.PREF_DASTURCHIGA_MUROJAT);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(MyApp.DASTURCHI_EMAILI, mail.getData().getSchemeSpecificPart());

		tap(R.string.PREF_LOKATSIYA_SHAHAR);
		Dialog location = ShadowDialog.getLatestDialog();
		assertTrue(location.isShowing());
		assertEquals("41.26", ((EditText) location.findViewById(R.id.kenglik)).getText().toString());
	}
}
