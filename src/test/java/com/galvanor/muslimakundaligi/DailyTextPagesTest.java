/*
 * Checks the main screen's daily text pages and the shopping needs page under the Tashkent zone,
 * each on a freshly launched ActivityMain. The text pages show the base's text for the selected
 * date, follow the next-day button and share that text. The shopping page keeps what was typed
 * only for the date it was typed on.
 */
package com.galvanor.muslimakundaligi;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The daily text pages (recipe 4, child upbringing 3, beauty 6) and the shopping needs page (5). */
@RunWith(RobolectricTestRunner.class)
public class DailyTextPagesTest {
	/**
	 * Indexed by Calendar.MONTH, which counts from 0, so March (2) gives "март".
	 */
	private static final String[] OYLAR = {"январ", "феврал", "март", "апрел", "май", "июн", "июл", "август", "сентябр", "октябр", "ноябр", "декабр"};
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");
	private ActivityMain a;

	/** The placeholder text res/raw/baza holds for the type and the date. */
	static String text(String type, Calendar day) {
		// For a recipe on 15 March: "Кун рецепти: 15 март учун намуна матн."; the day has no
		// leading zero.
		return type + ": " + day.get(Calendar.DAY_OF_MONTH) + " " + OYLAR[day.get(Calendar.MONTH)] + " учун намуна матн.";
	}

	@Before
	public void setUp() throws Exception {
		a = AppHost.launch().get();
	}

	private String shown(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void textOfTheSelectedDateChangesWithDayAndShares() throws Exception {
		// The pages read their texts from the imported base, so the import runs before any page is
		// shown.
		AppHost.runService(PushTest.startedService("UNZIP_BASE"));
		// Each row holds the pager page, the type label used in the expected text, the text view
		// and its share button.
		Object[][] pages = {
				{4, "Кун рецепти", R.id.kun_retsepti, R.id.kun_retsepti_share},
				{3, "Фарзанд тарбияси", R.id.farzand_tarbiyasi_haqida, R.id.farzand_tarbiyasi_share},
				{6, "Гўзаллик", R.id.gozallik_haqida, R.id.gozallik_haqida_share}};
		// One calendar serves all three pages because the selected date carries over between
		// pages. Page 4 moves from today to tomorrow, and page 3 then starts at tomorrow and moves
		// on to the day after.
		Calendar day = Calendar.getInstance();
		for (Object[] page : pages) {
			AppHost.showPage(a, (Integer) page[0]);
			int view = (Integer) page[2];
			assertEquals(text((String) page[1], day), shown(view));
			a.findViewById(R.id.ertangi_kun).performClick();
			AppHost.idle();
			day.add(Calendar.DATE, 1);
			assertEquals(text((String) page[1], day), shown(view));
			// The shared text begins with the page's text and a line break; only that start is
			// checked.
			assertTrue(FragmentHikmatlarTest.share(a, (Integer) page[3]).startsWith(shown(view) + "\n"));
		}
	}

	/** Taps edit/done; in touch mode no view has the focus before the first tap. */
	private void tapEdit() {
		a.findViewById(R.id.edit_button).performClick();
	}

	@Test
	public void shoppingNeedsKeptForTheirDateOnly() throws Exception {
		AppHost.showPage(a, 5);
		TextView preview = (TextView) a.findViewById(R.id.harid_zarurati_preview);
		EditText edit = (EditText) a.findViewById(R.id.harid_zarurati);
		InputMethodManager keyboard = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The first tap opens the editor and the soft keyboard.
		tapEdit();
		assertTrue(edit.isShown());
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		edit.setText("Non, sut, xurmo");
		// The second tap finishes editing: the keyboard closes and the preview shows the typed
		// text in place of the editor.
		tapEdit();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		assertTrue(preview.isShown());
		assertFalse(edit.isShown());
		assertEquals("Non, sut, xurmo", preview.getText().toString());
		assertEquals("Non, sut, xurmo", FragmentHikmatlarTest.share(a, R.id.harid_zarurati_share));

		// The next day has no needs, and going back a day shows them again, so the text is stored
		// for its own date.
		a.findViewById(R.id.ertangi_kun).performClick();
		AppHost.idle();
		assertEquals("", preview.getText().toString());
		a.findViewById(R.id.kechagi_kun).performClick();
		AppHost.idle();
		assertEquals("Non, sut, xurmo", preview.getText().toString());
	}
}
