/*
 * Robolectric tests drive the quote content provider only through the application's
 * ContentResolver, so URI matching, selection building and MIME types are all checked from the
 * caller's side. The helpers insert rows and read back the subject column in `_id` order, so each
 * expected string lists rows in insertion order. One test walks a single table through insert,
 * query, update and delete on table and item URIs, tracking which of three rows each item-URI
 * selection reaches. The other checks that malformed or foreign URIs raise
 * IllegalArgumentException.
 */
package com.galvanor.muslimakundaligi;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galvanor.muslimakundaligi.dao.DbProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.*;

/** The quote provider's rules: table and item URIs, id joined with the caller's selection, unknown URIs. */
@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {
	private static final Uri QUOTES = DbProvider.CONTENT_URI_QUOTE;
	private ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		AppHost.newProcess();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Inserts a row with fixed day and download values, so rows differ only in subject and link;
	 * returns the URI the provider hands back, which the test parses for the id.
	 */
	private Uri add(String subject, String link) {
		ContentValues cv = new ContentValues();
		cv.put("TABLE_HIKMAT_KUN", 1);
		cv.put("TABLE_HIKMAT_MAVZU", subject);
		cv.put("TABLE_HIKMAT_LINK_ID", link);
		cv.put("TABLE_HIKMAT_YUKLANGAN", 0);
		return cr.insert(QUOTES, cv);
	}

	/**
	 * Concatenates subjects with a trailing ';' each, so an empty table yields "" and three rows
	 * yield "A;B;C;".
	 */
	private String subjects(Uri uri, String sel, String... args) {
		StringBuilder b = new StringBuilder();
		// An empty varargs array becomes null, so selection strings without placeholders get no
		// argument array; sorting by `_id` keeps results in insertion order.
		try (Cursor c = cr.query(uri, null, sel, args.length == 0 ? null : args, "_id")) {
			while (c.moveToNext()) b.append(c.getString(c.getColumnIndex("TABLE_HIKMAT_MAVZU"))).append(';');
		}
		return b.toString();
	}

	@Test
	public void tableAndItemUrisWithJoinedSelection() {
		Uri a = add("A", "la");
		Uri b = add("B", "lb");
		add("C", "lc");
		// The item URI must be the table URI followed by "/" and the new row's id.
		assertEquals(QUOTES.toString() + "/" + ContentUris.parseId(a), a.toString());
		assertEquals("A;B;C;", subjects(QUOTES, null));
		assertEquals("B;", subjects(b, null));
		assertEquals("B;", subjects(QUOTES, "TABLE_HIKMAT_LINK_ID = ?", "lb"));
		assertTrue(cr.getType(QUOTES).startsWith(ContentResolver.CURSOR_DIR_BASE_TYPE));
		assertTrue(cr.getType(b).startsWith(ContentResolver.CURSOR_ITEM_BASE_TYPE));

		// The item id is ANDed with the caller's selection, whose own arguments come first.
		ContentValues cv = new ContentValues();
		cv.put("TABLE_HIKMAT_MAVZU", "X");
		// B's link is "lb", so neither alternative matches once ANDed with B's id and no row
		// changes.
		assertEquals(0, cr.update(b, cv, "TABLE_HIKMAT_LINK_ID = ? OR TABLE_HIKMAT_LINK_ID = ?", new String[]{"la", "lc"}));
		// Now the second alternative matches B, so exactly B's subject becomes "X".
		assertEquals(1, cr.update(b, cv, "TABLE_HIKMAT_LINK_ID = ? OR TABLE_HIKMAT_LINK_ID = ?", new String[]{"la", "lb"}));
		assertEquals("A;X;C;", subjects(QUOTES, null));
		// Row A is addressed but its subject is "A", not "C", so nothing is deleted.
		assertEquals(0, cr.delete(a, "TABLE_HIKMAT_MAVZU = ?", new String[]{"C"}));
		assertEquals(1, cr.delete(a, "TABLE_HIKMAT_MAVZU = ?", new String[]{"A"}));
		assertEquals("X;C;", subjects(QUOTES, null));
		// Only X and C remain, so a table delete with no selection removes 2 rows.
		assertEquals(2, cr.delete(QUOTES, null, null));
		assertEquals("", subjects(QUOTES, null));
	}

	@Test
	public void unknownUrisAreRejected() {
		// One URI has a non-numeric segment after the quote table, the other names a table the
		// provider does not serve.
		Uri[] bad = {Uri.withAppendedPath(QUOTES, "abc"), Uri.withAppendedPath(DbProvider.CONTENT_URI, "TABLE_OTHER")};
		for (Uri uri : bad) {
			try {
				cr.query(uri, null, null, null, null);
				fail("query " + uri);
			} catch (IllegalArgumentException expected) {
			}
			try {
				cr.delete(uri, null, null);
				fail("delete " + uri);
			} catch (IllegalArgumentException expected) {
			}
		}
		// Only the table URI takes inserts.
		try {
			// A numeric item URI is well formed, yet insert still rejects it.
			cr.insert(Uri.withAppendedPath(QUOTES, "7"), new ContentValues());
			fail("insert on an item URI");
		} catch (IllegalArgumentException expected) {
		}
	}
}
