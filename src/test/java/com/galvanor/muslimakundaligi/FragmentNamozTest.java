/*
 * Drives the main screen's prayer-times page on a phone built for Asia/Tashkent and checks what it
 * shows against the app's own NamozJadvali schedule for today. The single test first launches the
 * activity and runs its started services. It switches on the Tahajjud reminder, reschedules alarms
 * and cycles pause and resume. It then reads all eight list rows, comparing each name, time, bold
 * state, countdown and colour. After that it tries the two share buttons, a row click and the
 * location dialog. Last, it marks yesterday's first prayer and follows that mark across day
 * changes; countdown and mark rebuild the expected countdown text and fetch a row's checkbox.
 */
package com.galvanor.muslimakundaligi;

import android.app.Dialog;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.galvanor.muslimakundaligi.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The prayer times page (page 0 of the main screen) on a phone in Tashkent, the default place. */
@RunWith(RobolectricTestRunner.class)
public class FragmentNamozTest {
	/**
	 * Built with Asia/Tashkent. The HH:mm formatter below uses the JVM default zone, so the
	 * expected times match the page when the rule's zone is the default one.
	 */
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");

	@Test
	public void prayerPage() throws Exception {
		ActivityController<ActivityMain> controller = AppHost.launch();
		AppHost.runStartedServices(); // UNZIP_BASE imports the content base
		// Tahajjud's reminder on, with its default sound: none
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
				.putBoolean(controller.get().getString(R.string.PREF_ESLATISH_TAHAJJUD), true).apply();
		// Alarms are rescheduled after the preference write so the Tahajjud setting is in force.
		// Pause and resume plus idle let the activity pass through resume again before the rows
		// are read.
		MyApp.reScheduleAlarms();
		controller.pause().resume();
		AppHost.idle();
		ActivityMain activity = controller.get();
		// Page 0 is taken from the pager adapter's fragment reference, and getView gives that
		// fragment's root view, which the later lookups search.
		View page = ((ActivityMain.TabPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter())
				.getFragmentReference(0).getView();
		String city = MyApp.DEFAULT_CITY + ", " + MyApp.DEFAULT_COUNTRY;
		assertEquals(city, text(page, R.id.shahar));

		// This normalised today is reused for the expected duo, and later cloned to yesterday for
		// the stored-mark checks.
		Calendar today = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
		String dua = MyApp.kunDuosiniOl(activity, today, new Ext_HijriCalendar(activity, today, UmumiyFunksiyalar.getHicriAdjustment(activity)));
		assertFalse(dua.isEmpty());
		assertEquals(dua, text(page, R.id.kun_duosi));

		// Eight rows: names in order, times of the stored place in Tashkent time, the next one bold with its countdown
		ListView list = (ListView) page.findViewById(R.id.list);
		NamozJadvali jadval = NamozJadvali.bugun(activity);
		// This index decides which single row must be bold and carry a countdown; every other row
		// must be plain with an empty countdown.
		int next = jadval.keyingiFarzEslatmaIndeksi();
		int[] names = {R.string.Bomdod, R.string.QuyoshChiqishi, R.string.Zuho, R.string.Peshin, R.string.Asr,
				R.string.Shom, R.string.Xufton, R.string.Tahajjud};
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		assertEquals(8, list.getAdapter().getCount());
		// Zero-padded HH:mm strings sort like times, so a plain string comparison checks order:
		// "04:15" is after "00:00". Rows 0 to 6 must rise strictly, and the last row is exempt.
		String previous = "00:00";
		for (int i = 0; i < 8; i++) {
			// The system time is read before and after getView because the row computes its
			// countdown at some moment in between; if a minute boundary falls in that gap, one of
			// the two readings still matches.
			long before = System.currentTimeMillis();
			View row = list.getAdapter().getView(i, null, list);
			long after = System.currentTimeMillis();
			Calendar time = jadval.getFarzVaqtlari()[i];
			assertEquals(activity.getString(names[i]), text(row, R.id.namoz_nomi));
			String shown = text(row, R.id.namoz_vaqti);
			assertEquals(hm.format(time.getTime()), shown);
			if (i < 7) assertTrue(shown + " after " + previous, shown.compareTo(previous) > 0);
			previous = shown;
			// With Tahajjud's reminder on and no sound, its row icon must come from alarm_silence;
			// the shadow reports the resource id the drawable was created from.
			if (i == 7) assertEquals(R.drawable.alarm_silence,
					shadowOf(((ImageView) row.findViewById(R.id.eslatma_belgisi)).getDrawable()).getCreatedFromResId());
			Typeface face = ((TextView) row.findViewById(R.id.namoz_nomi)).getTypeface();
			// A null typeface counts as not bold, so only the row at next may have the BOLD style
			// bit set.
			assertEquals("row " + i, i == next, face != null && (face.getStyle() & Typeface.BOLD) != 0);
			TextView qolgan = (TextView) row.findViewById(R.id.qolgan_vaqt);
			if (i != next) {
				assertEquals("", qolgan.getText().toString());
				continue;
			}
			long left = time.getTimeInMillis() - before;
			String countdown = qolgan.getText().toString();
			assertTrue(countdown, countdown.equals(countdown(left)) || countdown.equals(countdown(time.getTimeInMillis() - after)));
			// The countdown turns to the warning colour under 15 minutes: 10 minutes left expects
			// R.color.warning, 2 hours expects R.color.black.
			int colour = activity.getResources().getColor(left < 15 * MyApp.MINUTE ? R.color.warning : R.color.black);
			assertEquals(colour, qolgan.getCurrentTextColor());
			// the upcoming prayer can't be marked yet
			assertFalse(mark(list, i).isEnabled());
		}
		// Noon prayer in Tashkent: between 12:00 and 13:30 local time
		String peshin = hm.format(jadval.getFarzVaqtlari()[3].getTime());
		// The schedule itself is checked here, not just that the page agrees with it.
		assertTrue(peshin, peshin.compareTo("12:00") > 0 && peshin.compareTo("13:30") < 0);

		page.findViewById(R.id.namoz_vaqtlari_share).performClick();
		// The shared text must begin with the city, the platform line separator and then the
		// schedule's share text.
		assertTrue(shared().startsWith(city + System.getProperty("line.separator") + jadval.bahamKorishUchunVaqtlarniOl()));
		page.findViewById(R.id.kun_duosi_share).performClick();
		assertTrue(shared().startsWith(dua));

		// Clicking row 3 must start ActivitySozlash, read from the shadow's next started activity.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertEquals(ActivitySozlash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		page.findViewById(R.id.find_location).performClick();
		Dialog location = ShadowDialog.getLatestDialog();
		assertTrue(location.isShowing());
		// The location dialog opens filled with the stored place's value in its kenglik field.
		assertEquals("41.26", ((EditText) location.findViewById(R.id.kenglik)).getText().toString());
		location.dismiss();

		// Yesterday's Bomdod has passed: marking it is stored for that day and survives a reload
		activity.findViewById(R.id.kechagi_kun).performClick();
		AppHost.idle();
		// The marking runs on the previous day because today's upcoming prayer can't be marked;
		// yesterday's row 0 is enabled and starts unchecked.
		CheckBox bomdod = mark(list, 0);
		assertTrue(bomdod.isEnabled());
		assertFalse(bomdod.isChecked());
		bomdod.performClick();
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DATE, -1);
		SQLiteYordamchi sql = new SQLiteYordamchi(activity);
		// The mark is stored for yesterday's date and prayer 0; today's entry for the same prayer
		// stays false.
		assertTrue(sql.namozOqilganmi(yesterday, 0));
		assertFalse(sql.namozOqilganmi(today, 0));
		// Going forward a day and back again rebuilds the rows, so the final checked state has to
		// come from storage rather than the old view.
		activity.findViewById(R.id.ertangi_kun).performClick();
		AppHost.idle();
		assertFalse(mark(list, 0).isChecked());
		activity.findViewById(R.id.kechagi_kun).performClick();
		AppHost.idle();
		assertTrue(mark(list, 0).isChecked());
	}

	/**
	 * Builds "-HH:MM" from milliseconds, with whole hours and the remaining minutes, truncated.
	 * For example, 7,530,000 ms (2 h 5 min 30 s) gives "-02:05".
	 */
	private static String countdown(long left) {
		return String.format("-%02d:%02d", left / MyApp.HOUR, left / MyApp.MINUTE % 60);
	}

	/**
	 * getView with a null convert view inflates a fresh row, so each call reads the adapter's
	 * current state.
	 */
	private static CheckBox mark(ListView list, int position) {
		return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.mark);
	}

	/** Picks "others" in the share dialog and returns the text handed to the chooser. */
	private static String shared() {
		ShadowDialog.getLatestDialog().findViewById(R.id.others).performClick();
		return AppHost.chooserText();
	}
}
