/*
 * Robolectric tests open the location dialog either from the main screen's find_location button or
 * from the place preference in ActivitySozlash, then read the dialog's fields and, after OK, the
 * default SharedPreferences. A GPS fix is supplied through the shadow LocationManager, and
 * permissions are granted or denied on the shadow application before the dialog's own
 * find_location button is pressed. City search types into the AutoCompleteTextView and polls the
 * main looper until suggestions arrive. OK is checked for the stored place, coordinates, zone,
 * calculation method and rescheduled alarms. Two further tests call MyGeoCoder's zone lookup and
 * MyApp.autoFindCalculationMethod directly.
 */
package com.galvanor.muslimakundaligi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.HisoblashUsullari;
import com.galvanor.muslimakundaligi.controllers.MyGeoCoder;
import com.galvanor.muslimakundaligi.controllers.YuqoriKengliklardagiMoslashishlar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location dialog from the prayer page and from Settings: device fix, city search, OK. */
@RunWith(RobolectricTestRunner.class)
public class DialogLocationFinderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		main = AppHost.launch().get();
		AppHost.idle();
	}

	/**
	 * Reads a string preference by resource key; null when it was never written.
	 */
	private String pref(int key) {
		return prefs.getString(app.getString(key), null);
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the text a zone row shows: display name, then the raw offset in whole hours by
	 * integer division, e.g. Asia/Samarkand gives 18000000 / 3600000 = 5, "(GMT 5)".
	 */
	private static String zoneRow(String id) {
		TimeZone tz = TimeZone.getTimeZone(id);
		return tz.getDisplayName() + " (GMT " + tz.getRawOffset() / 3600000 + ")";
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A recent GPS fix on the device. */
	private void fix(double lat, double lng) {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Stamped with the wall clock, so the fix's age is close to zero when the dialog reads it.
		location.setTime(System.currentTimeMillis());
		shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * The main screen and the dialog both have a view with id find_location; this clicks the main
	 * screen's one and returns the dialog it opened.
	 */
	private AlertDialog openFromPrayerPage() throws Exception {
		main.findViewById(R.id.find_location).performClick();
		AppHost.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Collects trigger times of all scheduled alarms, so a change in any alarm time shows up as a
	 * different set.
	 */
	private Set<Long> alarmTimes() {
		Set<Long> times = new HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			times.add(alarm.triggerAtTime);
		return times;
	}

	@Test
	public void deviceFixFillsTheDialogAndOkStoresThePlace() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		fix(39.6542, 66.9597); // Samarkand
		// MWL is stored first so the later assertion proves OK replaced it with the method for the
		// fix's country.
		prefs.edit().putString(app.getString(R.string.PREF_USLUB), HisoblashUsullari.MWL.name()).commit();
		AlertDialog dialog = openFromPrayerPage();
		// Before the fix button is pressed the dialog shows the stored place.
		assertEquals("Тошкент, Ўзбекистон", text(dialog, R.id.shahar));

		// This is the dialog's own find_location button, which fills the fields from the device
		// fix.
		dialog.findViewById(R.id.find_location).performClick();
		AppHost.idle();
		assertEquals("Samarqand, O'zbekiston", text(dialog, R.id.shahar));
		assertEquals("39.6542", text(dialog, R.id.kenglik));
		assertEquals("66.9597", text(dialog, R.id.uzunlik));
		assertEquals(zoneRow("Asia/Samarkand"), ((Spinner) dialog.findViewById(R.id.vaqt_mintaqasi)).getSelectedItem().toString());

		Set<Long> before = alarmTimes();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("Samarqand", pref(R.string.PREF_LOKATSIYA_SHAHAR));
		assertEquals("Samarkand", pref(R.string.PREF_LOKATSIYA_SHAHAR_ENGLISH));
		assertEquals("O'zbekiston", pref(R.string.PREF_LOKATSIYA_MAMLAKAT));
		assertEquals("UZ", pref(R.string.PREF_LOKATSIYA_MAMLAKAT_ENGLISH));
		// Coordinates are stored as the long bits of a double; a missing key decodes to 0.0.
		assertEquals(39.6542, Double.longBitsToDouble(prefs.getLong(app.getString(R.string.PREF_LOKATSIYA_KENGLIK), 0)), 1e-9);
		assertEquals(HisoblashUsullari.OZM.name(), pref(R.string.PREF_USLUB));
		assertEquals("Asia/Samarkand", pref(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI));
		// Asia/Samarkand's raw offset is five hours, 18000000 ms, stored as an int.
		assertEquals(5 * 3600000, prefs.getInt(app.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET), 0));
		// OK must reschedule alarms for the new place, so at least one trigger time differs.
		assertNotEquals(before, alarmTimes());
		// The main screen's label is refreshed too, not only the preferences.
		assertEquals("Samarqand, O'zbekiston", ((TextView) main.findViewById(R.id.shahar)).getText().toString());
	}

	@Test
	public void typedCityFromSettingsListsSuggestionsAndPicksRussiasMethod() throws Exception {
		ActivitySozlash settings = Robolectric.buildActivity(ActivitySozlash.class).setup().get();
		AppHost.idle();
		// The preference is located in the fragment's ListView by reference equality, then clicked
		// through the list the way a tap would.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
		Preference place = fragment.findPreference(app.getString(R.string.PREF_LOKATSIYA_SHAHAR));
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter items = list.getAdapter();
		// Stays -1 if the adapter holds no item that is this preference.
		int position = -1;
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) == place) position = i;
		list.performItemClick(null, position, position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		AutoCompleteTextView city = (AutoCompleteTextView) dialog.findViewById(R.id.shahar);
		city.setText("Mos");
		// Polls up to 50 times at 100 ms, about five seconds, idling the main looper each time so
		// filtered suggestions can reach the adapter.
		for (int i = 0; i < 50 && city.getAdapter().getCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// "Mos" must match exactly one place.
		assertEquals(1, city.getAdapter().getCount());
		assertEquals("Moscow, Russia", city.getAdapter().getItem(0).toString());
		// the user taps the suggestion in the drop-down
		city.getOnItemClickListener().onItemClick(null, null, 0, 0);
		AppHost.idle();
		assertEquals("Moscow, Russia", city.getText().toString());
		assertEquals("55.7558", text(dialog, R.id.kenglik));
		assertEquals("37.6173", text(dialog, R.id.uzunlik));
		assertEquals(zoneRow("Europe/Moscow"), ((Spinner) dialog.findViewById(R.id.vaqt_mintaqasi)).getSelectedItem().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("Moscow", pref(R.string.PREF_LOKATSIYA_SHAHAR));
		assertEquals("RU", pref(R.string.PREF_LOKATSIYA_MAMLAKAT_ENGLISH));
		assertEquals(HisoblashUsullari.Russia.name(), pref(R.string.PREF_USLUB));
		// Russia gets YaqinNormalKenglik for high latitudes, unlike the Qollama every other
		// country code gets in methodByCountryCode.
		assertEquals(YuqoriKengliklardagiMoslashishlar.YaqinNormalKenglik.name(), pref(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK));
		assertEquals("Europe/Moscow", pref(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI));
		// The summary starts with the place, a line break and an opening parenthesis.
		assertTrue(place.getSummary().toString().startsWith("Moscow, Russia\n("));

		// A suggestion tapped when the lookup fails and the coordinates are cleared: no new place
		list.performItemClick(null, position, position);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		city = (AutoCompleteTextView) dialog.findViewById(R.id.shahar);
		city.setText("Kaz");
		for (int i = 0; i < 50 && city.getAdapter().getCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Set only after the "Kaz" suggestions have loaded, so only the lookup the tap starts is
		// affected.
		System.setProperty("muslimakundaligi.web", "http://127.0.0.1:1");
		((TextView) dialog.findViewById(R.id.kenglik)).setText("");
		city.getOnItemClickListener().onItemClick(null, null, 0, 0);
		AppHost.idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// OK after the failed lookup leaves the stored city as the earlier Moscow.
		assertEquals("Moscow", pref(R.string.PREF_LOKATSIYA_SHAHAR));
	}

	@Test
	public void withoutPermissionOrProviderTheFieldsStayAsTheyWere() throws Exception {
		// A fix exists, so any unchanged field below is due to the missing permission or provider,
		// not a missing location.
		fix(55.7558, 37.6173);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		AlertDialog dialog = openFromPrayerPage();
		dialog.findViewById(R.id.find_location).performClick();
		AppHost.idle();
		assertEquals("Тошкент, Ўзбекистон", text(dialog, R.id.shahar));
		// 41.26 is the latitude already shown for the stored place.
		assertEquals("41.26", text(dialog, R.id.kenglik));

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locations()).setLocationEnabled(false);
		dialog.findViewById(R.id.find_location).performClick();
		AppHost.idle();
		assertEquals("Тошкент, Ўзбекистон", text(dialog, R.id.shahar));
		assertEquals("69.21", text(dialog, R.id.uzunlik));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Read without idling the looper, so the write is expected during the click itself.
		assertEquals("Тошкент", pref(R.string.PREF_LOKATSIYA_SHAHAR));
		// OK stores the method for the shown place's country as well.
		assertEquals(HisoblashUsullari.OZM.name(), pref(R.string.PREF_USLUB));

		// Coordinates typed by hand and a zone picked in the list are what OK stores
		dialog = openFromPrayerPage();
		((TextView) dialog.findViewById(R.id.kenglik)).setText("40.5");
		((TextView) dialog.findViewById(R.id.uzunlik)).setText("70.94");
		Spinner zones = (Spinner) dialog.findViewById(R.id.vaqt_mintaqasi);
		// Selects the row whose text matches Dushanbe's; if several matched, the last would stay
		// selected.
		for (int i = 0; i < zones.getCount(); i++)
			if (zones.getItemAtPosition(i).toString().equals(zoneRow("Asia/Dushanbe"))) zones.setSelection(i);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(40.5, Double.longBitsToDouble(prefs.getLong(app.getString(R.string.PREF_LOKATSIYA_KENGLIK), 0)), 1e-9);
		assertEquals(70.94, Double.longBitsToDouble(prefs.getLong(app.getString(R.string.PREF_LOKATSIYA_UZUNLIK), 0)), 1e-9);
		assertEquals("Asia/Dushanbe", pref(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI));
	}

	@Test
	public void zoneOfAPlaceKeepsItsOwnDaylightSaving() {
		// Sydney keeps summer time in December, Tashkent never does
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
		// The default zone is set to Sydney, so a lookup that fell back to the device zone would
		// fail this check.
		TimeZone zone = new MyGeoCoder().getTimeZoneOfLocation(41.2995, 69.2401);
		assertEquals("Asia/Tashkent", zone.getID());
		// getOffset includes daylight saving; the December date is built in the Sydney default
		// zone, but the instant must still give Tashkent's five hours.
		assertEquals(5 * 3600000, zone.getOffset(new GregorianCalendar(2026, Calendar.DECEMBER, 18).getTimeInMillis()));
	}

	@Test
	public void methodByCountryCode() {
		// Each pair is a country code and the expected method name; the unknown "XX" and a null
		// code both fall back to MWL.
		String[][] cases = {{"UZ", "OZM"}, {"TJ", "OZM"}, {"TR", "MWL"}, {"GB", "MWL"}, {"PK", "Karachi"},
				{"US", "ISNA"}, {"SA", "Makkah"}, {"EG", "Misr"}, {"KG", "MufiyatKirgizistana"}, {"BY", "BELORUSSIYA"},
				{"UA", "UKRAINE"}, {"KZ", "KAZAKISTAN"}, {"FR", "UOIF"}, {"QA", "FixedAngleInterval"}, {"XX", "MWL"}, {null, "MWL"}};
		String highLatitude = app.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK);
		for (String[] c : cases) {
			SharedPreferences.Editor editor = prefs.edit();
			// Each call writes into a fresh editor that is committed before the check, so values
			// from earlier cases are overwritten.
			MyApp.autoFindCalculationMethod(c[0], editor);
			editor.commit();
			// The country code is the failure message, "null" for the null case.
			assertEquals(c[0], c[1], pref(R.string.PREF_USLUB));
			// The high-latitude key is checked every round, so every listed code must write
			// Qollama, not just leave an old value.
			assertEquals(c[0], YuqoriKengliklardagiMoslashishlar.Qollama.name(), prefs.getString(highLatitude, null));
		}
		SharedPreferences.Editor editor = prefs.edit();
		MyApp.autoFindCalculationMethod("RU", editor);
		editor.commit();
		assertEquals(HisoblashUsullari.Russia.name(), pref(R.string.PREF_USLUB));
		assertEquals(YuqoriKengliklardagiMoslashishlar.YaqinNormalKenglik.name(), prefs.getString(highLatitude, null));
	}
}
