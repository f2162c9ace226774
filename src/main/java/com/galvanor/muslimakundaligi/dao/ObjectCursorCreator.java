/*
 * Contract for building one object of type T from a cursor's current row.
 */
package com.galvanor.muslimakundaligi.dao;

import android.database.Cursor;

public interface ObjectCursorCreator <T> {
    T createFromCursor(Cursor cursor);
}
