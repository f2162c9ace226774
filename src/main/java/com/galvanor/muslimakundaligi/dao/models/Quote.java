package com.galvanor.muslimakundaligi.dao.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvanor.muslimakundaligi.dao.ContentValuesCreater;
import com.galvanor.muslimakundaligi.dao.ObjectCursorCreator;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;

/**
 * Bitta hikmat (TABLE_HIKMAT jadvalidagi bir qator).
 * The no-argument constructor is the one ObjectCursorWrapper uses.
 */
public class Quote implements ContentValuesCreater, ObjectCursorCreator<Quote> {
    private static final String ID = "_id";

    // 0 while the quote has no row yet (AUTOINCREMENT ids start at 1)
    private long id;
    private long date;
    private String subject;
    private String link;
    private String text;
    private boolean downloaded;

    public Quote() {
    }

    /**
     * A quote read from the table carries its row id, so the CONFLICT_REPLACE insert of
     * DbProvider replaces that row; a new quote gets a new row.
     */
    @Override
    public ContentValues toValues() {
        ContentValues cv = new ContentValues();
        if (id > 0) {
            cv.put(ID, id);
        }
        cv.put(SQLiteYordamchi.TABLE_HIKMAT_KUN, date);
        cv.put(SQLiteYordamchi.TABLE_HIKMAT_MAVZU, subject);
        cv.put(SQLiteYordamchi.TABLE_HIKMAT_LINK_ID, link);
        cv.put(SQLiteYordamchi.TABLE_HIKMAT_MAQOLA, text);
        cv.put(SQLiteYordamchi.TABLE_HIKMAT_YUKLANGAN, downloaded ? 1 : 0);
        return cv;
    }

    /**
     * Fills this quote from the cursor's current row and returns it.
     */
    @Override
    public Quote createFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
        date = cursor.getLong(cursor.getColumnIndexOrThrow(SQLiteYordamchi.TABLE_HIKMAT_KUN));
        subject = cursor.getString(cursor.getColumnIndexOrThrow(SQLiteYordamchi.TABLE_HIKMAT_MAVZU));
        link = cursor.getString(cursor.getColumnIndexOrThrow(SQLiteYordamchi.TABLE_HIKMAT_LINK_ID));
        text = cursor.getString(cursor.getColumnIndexOrThrow(SQLiteYordamchi.TABLE_HIKMAT_MAQOLA));
        downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(SQLiteYordamchi.TABLE_HIKMAT_YUKLANGAN)) == 1;
        return this;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
