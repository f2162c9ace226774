/*
 * Robolectric tests for the calendar page: the month grid's adapter is read cell by cell, with
 * views built fresh from the adapter each time, and the shown month is driven by a
 * CURRENT_DAY_CHANGED broadcast carrying a day under MELODIY_KUN. Cells hold Gregorian and Hijri
 * dates, gray or white backgrounds, today, crescent and mark indicators. Tapping or long-pressing
 * a cell opens the marks dialog; saved marks are read back with SQLiteYordamchi for the day's
 * start. The month buttons change only the grid, not the main screen's current day.
 */
package com.galvanor.muslimakundaligi;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.CalendarMark;
import com.galvanor.muslimakundaligi.views.CalendarDataGridView.KalendarKuni;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.galvanor.muslimakundaligi.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calendar page (ActivityMain page 7): the month grid, month buttons and the day marks dialog. */
@RunWith(RobolectricTestRunner.class)
public class FragmentKalendarTest {
	/**
	 * Opaque ARGB backgrounds: gray for days outside the shown month, white for its own days.
	 */
	private static final int GRAY = 0xFFE6E6E6, WHITE = 0xFFFFFFFF;
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");
	private ActivityMain main;

	@Before
	public void setUp() throws Exception {
		main = AppHost.launch().get();
		AppHost.showPage(main, 7);
	}

	/** The day the main screen announces, as its day buttons do. */
	private void showDay(int year, int month, int day) throws Exception {
		main.sendBroadcast(new Intent("CURRENT_DAY_CHANGED").putExtra("MELODIY_KUN", new GregorianCalendar(year, month, day, 12, 0)));
		AppHost.idle();
	}

	private GridView grid() {
		return (GridView) main.findViewById(R.id.calendar_gridview);
	}

	/**
	 * Builds a new view from the adapter, so each read reflects the adapter's current data rather
	 * than a view already on screen.
	 */
	private View cell(int i) {
		return grid().getAdapter().getView(i, null, grid());
	}

	private String label(int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	private static int background(View cell) {
		// The cell background is a GradientDrawable; its color state list's default color is what
		// is compared.
		return ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor();
	}

	private int headerColor(int id) {
		return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void monthGridShowsBothCalendarsAndTheMarksDialogSavesAMark() throws Exception {
		// Today's month first: only today's cell is highlighted
		Calendar today = Calendar.getInstance();
		int highlighted = 0;
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			KalendarKuni kun = (KalendarKuni) grid().getAdapter().getItem(i);
			boolean isToday = kun.year == today.get(Calendar.YEAR) && kun.month == today.get(Calendar.MONTH)
					&& kun.day == today.get(Calendar.DATE);
			boolean shown = cell(i).findViewById(R.id.today).getVisibility() == View.VISIBLE;
			assertEquals(isToday, shown);
			if (shown) highlighted++;
		}
		// Exactly one cell in the grid may carry the today indicator.
		assertEquals(1, highlighted);

		// The month buttons move only the grid: the main screen's next day is still tomorrow
		main.findViewById(R.id.keyingi_oy).performClick();
		main.findViewById(R.id.ertangi_kun).performClick();
		Calendar tomorrow = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());
		tomorrow.add(Calendar.DATE, 1);
		// Middle of today plus one day must equal the main screen's date, so the earlier
		// next-month click did not move it.
		assertEquals(tomorrow.getTimeInMillis(), main.mCurrentDate.getTimeInMillis());

		// March 2026 (1 March is a Sunday): 6 grayed February days lead, 42 cells to 5 April
		showDay(2026, Calendar.MARCH, 16);
		assertEquals("Март, 2026 / 1447", label(R.id.month_name));
		assertEquals("Рамазон", label(R.id.left_hicri_month));
		assertEquals("Шаввол", label(R.id.right_hicri_month));
		// Only Ramazon and Shavvol fall in this grid, so the middle header is hidden.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.central_hicri_month).getVisibility());
		// Six weeks of seven cells: cells 0–5 are 23–28 February, 6–36 are 1–31 March, 37–41 are
		// 1–5 April.
		assertEquals(42, grid().getAdapter().getCount());
		// With 1 March a Sunday at cell 6, cell 5 is Saturday 28 February, cell 21 is 16 March and
		// cell 25 is 20 March.
		View first = cell(0), saturday = cell(5), hayit = cell(25);
		assertEquals("23", text(first, R.id.date));
		// 23 February is five days after 1 Ramazon on 18 February, hence 6.
		assertEquals("6", text(first, R.id.hicri_date));
		assertEquals(GRAY, background(first));
		assertEquals(main.getResources().getColor(R.color.warning), ((TextView) saturday.findViewById(R.id.date)).getCurrentTextColor());
		// 20 March is 1 Shavvol: crescent
		assertEquals("20", text(hayit, R.id.date));
		assertEquals("1", text(hayit, R.id.hicri_date));
		assertEquals(WHITE, background(hayit));
		assertEquals(View.VISIBLE, hayit.findViewById(R.id.crescent).getVisibility());
		// 16 March is not the first day of a Hijri month, so no crescent.
		assertEquals(View.GONE, cell(21).findViewById(R.id.crescent).getVisibility());

		// Tap 16 March (27 Ramazon): hayz and another mark with a note
		assertEquals("27", text(cell(21), R.id.hicri_date));
		grid().performItemClick(cell(21), 21, 21);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title gives week day, day, month and year for the tapped cell.
		assertEquals("Душанба, 16 Март 2026 йил", shadowOf(dialog).getTitle().toString());
		dialog.findViewById(R.id.hayz).performClick();
		dialog.findViewById(R.id.boshqa_belgi).performClick();
		// Checking the other-mark box reveals the note field.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.izoh_layout).getVisibility());
		((EditText) dialog.findViewById(R.id.izoh)).setText("Safar");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();

		// Marks are keyed by the day's start, so the lookup normalises 16 March first.
		CalendarMark[] saved = new SQLiteYordamchi(main).kalendarBelgilariniOl(
				UmumiyFunksiyalar.kunniBoshiniOl(new GregorianCalendar(2026, Calendar.MARCH, 16)));
		// The hayz mark comes first, then the other mark carrying the note.
		assertEquals(2, saved.length);
		assertEquals(CalendarMark.BELGILASH_TURU_HAYZ, saved[0].getMark());
		assertEquals(CalendarMark.BELGILASH_TURU_BOSHQA, saved[1].getMark());
		assertEquals("Safar", saved[1].getDescription());
		assertEquals(View.VISIBLE, cell(21).findViewById(R.id.mark).getVisibility());
		// Cell 22, 17 March, has no saved mark.
		assertEquals(View.GONE, cell(22).findViewById(R.id.mark).getVisibility());

		// Long press on the same day: the dialog comes filled with what was saved
		grid().getOnItemLongClickListener().onItemLongClick(grid(), cell(21), 21, 21);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((CheckBox) dialog.findViewById(R.id.hayz)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.bemor)).isChecked());
		assertTrue(((CheckBox) dialog.findViewById(R.id.boshqa_belgi)).isChecked());
		assertEquals("Safar", ((EditText) dialog.findViewById(R.id.izoh)).getText().toString());
		// Negative closes the dialog without saving.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Next and previous month buttons
		main.findViewById(R.id.keyingi_oy).performClick();
		assertEquals("Апрель, 2026 / 1447", label(R.id.month_name));
		main.findViewById(R.id.otgan_oy).performClick();
		main.findViewById(R.id.otgan_oy).performClick();
		assertEquals("Февраль, 2026 / 1447", label(R.id.month_name));
		// 1 February 2026 is also a Sunday, so cell 6 is 1 February and cell 23 is 18 February.
		assertEquals("1", text(cell(23), R.id.hicri_date)); // 18 February is 1 Ramazon

		// A mark saved on a day of the browsed month keeps that month on screen, with the mark
		grid().performItemClick(cell(23), 23, 23);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.bemor).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// Saving a mark in a browsed month does not jump the grid back to the main screen's month.
		assertEquals("Февраль, 2026 / 1447", label(R.id.month_name));
		assertEquals(View.VISIBLE, cell(23).findViewById(R.id.mark).getVisibility());
	}

	@Test
	public void hijriHeadersFollowTheGridAcrossTheHijriYear() throws Exception {
		// June 2025: the grid runs from 28 Zulqa'da 1446 through Zulhijja into Muharram 1447
		showDay(2025, Calendar.JUNE, 10);
		assertEquals("Июнь, 2025 / 1446", label(R.id.month_name));
		assertEquals("Зулқаъда", label(R.id.left_hicri_month));
		assertEquals("Зулҳижжа", label(R.id.central_hicri_month));
		assertEquals("Муҳаррам", label(R.id.right_hicri_month));
		// Three Hijri months fall in this grid, so the middle header is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.central_hicri_month).getVisibility());
		// each header has the colour of its days' Hijri numbers
		assertEquals(headerColor(R.id.left_hicri_month),
				((TextView) cell(0).findViewById(R.id.hicri_date)).getCurrentTextColor());
		// Cell 41 is the last cell, in the third Hijri month.
		assertEquals(headerColor(R.id.right_hicri_month),
				((TextView) cell(41).findViewById(R.id.hicri_date)).getCurrentTextColor());

		// June of the next year: its own days (1 June 2026 is a Monday, 15 Zulhijja 1447)
		showDay(2026, Calendar.JUNE, 10);
		assertEquals("Июнь, 2026 / 1448", label(R.id.month_name));
		// 1 June 2026 is a Monday, so there are no leading days and cell 0 is the first of the
		// month.
		assertEquals("1", text(cell(0), R.id.date));
		assertEquals("15", text(cell(0), R.id.hicri_date));
	}
}
