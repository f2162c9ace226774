/*
 * Static helpers over the ContentResolver at DbProvider.CONTENT_URI_QUOTE. They store quotes while
 * skipping links already present, read rows with TABLE_HIKMAT_YUKLANGAN = 0 in TABLE_HIKMAT_KUN
 * order, and build a loader over rows with TABLE_HIKMAT_YUKLANGAN = 1, newest TABLE_HIKMAT_KUN
 * first.
 */
package com.galvanor.muslimakundaligi.dao;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.galvanor.muslimakundaligi.dao.models.Quote;

import java.util.ArrayList;
import java.util.List;

public class DbQueries {



    /**
     * Quotes ni baza ga yozish
     * @return qo'shimcha o'zgarish bo'lsa true, aks holda false
     */
    public static boolean storeQuotes(Context c, List<Quote> quotes) {
        return storeQuotes(c, quotes, false);
    }

    public static boolean storeQuotes(Context c, List<Quote> quotes, boolean override) {
        boolean hasChanges = false;
        for (Quote q : quotes) {
            String link = q.getLink();

            // Runs one query per quote to look for a row with the same link. With override false
            // only quotes without a match are inserted; with override true every quote is inserted
            // and the provider's CONFLICT_REPLACE handles key clashes. Returns true once any
            // insert happens.
            Cursor cursor = c.getContentResolver().query(DbProvider.CONTENT_URI_QUOTE, null, "TABLE_HIKMAT_LINK_ID = ?", new String[] { link }, null );
            if (override || !cursor.moveToFirst()) {
                //yozamiz!
                c.getContentResolver().insert(DbProvider.CONTENT_URI_QUOTE, q.toValues());
                hasChanges = true;
            }
            cursor.close();
        }
        return hasChanges;
    }

    public static List<Quote> getQuotesForDownload(Context c) {
        List<Quote> quotes = new ArrayList<>();
        Cursor cursor = c.getContentResolver().query(DbProvider.CONTENT_URI_QUOTE, null, "TABLE_HIKMAT_YUKLANGAN = 0", null, "TABLE_HIKMAT_KUN" );
        if (cursor.moveToFirst()) {
            do {
                // Each row becomes a new Quote filled in by createFromCursor from the cursor's
                // current position.
                quotes.add(new Quote().createFromCursor(cursor));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return quotes;
    }

    public static Loader<ObjectCursorWrapper<Quote>> getQuotesCursorLoader(Context c) {
        // Passing Quote.class lets the loader's ObjectCursorWrapper build a Quote for each row on
        // request.
        return new ObjectCursorLoader<Quote>(c, DbProvider.CONTENT_URI_QUOTE, null, "TABLE_HIKMAT_YUKLANGAN = 1", null, "TABLE_HIKMAT_KUN DESC", Quote.class);
    }
}
