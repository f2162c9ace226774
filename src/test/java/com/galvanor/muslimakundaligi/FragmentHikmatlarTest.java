/*
 * Robolectric test for the quotes page: four rows are inserted through the content provider, the
 * main activity is launched and page 2 is shown. Dates are yyyyMMdd integers, so sorting them
 * sorts days; the row with download flag 0 and no text is the newest but never appears, so display
 * starts at the newest downloaded quote. Backward and forward buttons step through the rest and
 * stop at each end. The test also checks URL spans, the share text and the page's broadcast
 * receiver as the pager destroys and rebuilds it.
 */
package com.galvanor.muslimakundaligi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.dao.DbProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Quotes page (page 2): newest first, backward/forward with stops at the ends, share, links. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHikmatlarTest {
	@Rule public final AppHost.Phone phone = new AppHost.Phone("UTC");

	/** Taps the share button, then "others" in the share dialog: the text the chooser gets. */
	static String share(Activity a, int button) {
		a.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.others).performClick();
		return AppHost.chooserText();
	}

	/**
	 * The link id is derived from the date, so each stored day gets its own id.
	 */
	private static void store(long date, String subject, String text, int downloaded) {
		ContentValues cv = new ContentValues();
		cv.put("TABLE_HIKMAT_KUN", date);
		cv.put("TABLE_HIKMAT_MAVZU", subject);
		cv.put("TABLE_HIKMAT_LINK_ID", "id" + date);
		cv.put("TABLE_HIKMAT_MAQOLA", text);
		cv.put("TABLE_HIKMAT_YUKLANGAN", downloaded);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DbProvider.CONTENT_URI_QUOTE, cv);
	}

	@Test
	public void newestFirstMoveStopShareAndLinks() throws Exception {
		store(20240102, "Sabr", "Sabr haqida https://example.uz/sabr sahifasi", 1);
		store(20240105, "Shukr", "Shukr haqida", 1);
		store(20240101, "Ilm", "Ilm haqida", 1);
		store(20240109, "Yuklanmagan", null, 0);
		ActivityMain a = AppHost.launch().get();
		AppHost.showPage(a, 2);
		TextView quote = (TextView) a.findViewById(R.id.hikmat);
		// A quote shows its subject, a line break, then its text.
		assertEquals("Shukr\nShukr haqida", quote.getText().toString());

		a.findViewById(R.id.backward).performClick();
		// Shukr is the newest shown quote, so backward stays on it.
		assertEquals("Shukr\nShukr haqida", quote.getText().toString());
		a.findViewById(R.id.forward).performClick();
		assertEquals("Sabr\nSabr haqida https://example.uz/sabr sahifasi", quote.getText().toString());
		// Only the URL inside the text gets a URLSpan; LinkMovementMethod is what makes such spans
		// respond to taps.
		URLSpan[] links = ((Spanned) quote.getText()).getSpans(0, quote.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("https://example.uz/sabr", links[0].getURL());
		assertTrue(quote.getMovementMethod() instanceof LinkMovementMethod);

		a.findViewById(R.id.forward).performClick();
		// From Sabr the first forward reaches Ilm, the oldest, and the second leaves it there.
		a.findViewById(R.id.forward).performClick();
		assertEquals("Ilm\nIlm haqida", quote.getText().toString());
		a.findViewById(R.id.backward).performClick();
		assertEquals("Sabr\nSabr haqida https://example.uz/sabr sahifasi", quote.getText().toString());

		// The chooser gets exactly the text on screen, subject line included.
		assertEquals(quote.getText().toString(), share(a, R.id.hikmatlar_share));

		// Paging far away destroys the page, and its download listener goes with it; coming back adds one again
		Intent downloaded = new Intent("QUOTE_CONTENT_DOWNLOADED");
		AppHost.showPage(a, 5);
		// Counts receivers registered on the application for that action: none while the page is
		// gone, exactly one after it returns, so returning does not leave duplicates.
		assertEquals(0, shadowOf(a.getApplication()).getReceiversForIntent(downloaded).size());
		AppHost.showPage(a, 2);
		assertEquals(1, shadowOf(a.getApplication()).getReceiversForIntent(downloaded).size());
	}
}
