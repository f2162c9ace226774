/*
 * Wraps a cursor so it can return typed objects. getModel creates a fresh instance of the stored
 * class by reflection and lets that instance read the wrapped cursor's current row through
 * ObjectCursorCreator. The class therefore needs an accessible no-argument constructor and must
 * implement ObjectCursorCreator.
 */
package com.galvanor.muslimakundaligi.dao;

import android.database.Cursor;
import android.database.CursorWrapper;

public class ObjectCursorWrapper<T> extends CursorWrapper {
    private final Class<T> mClass;

    public ObjectCursorWrapper(Cursor cursor, Class<T> clz) {
        super(cursor);
        mClass = clz;
    }
    /**
     * Joriy qatordan obyekt yaratadi
     * @return T: ObjectCursorWrapper dan kelgan obyekt
     */
    public final T getModel() {
        Cursor wrapped = getWrappedCursor();
        if (wrapped == null) {
            return null;
        } else {
            try {
                // If the class cannot be instantiated, the stack trace is printed and null is
                // returned. A class that does not implement ObjectCursorCreator throws
                // ClassCastException on this cast.
                ObjectCursorCreator<T> creater = (ObjectCursorCreator<T>) mClass.newInstance();
                return creater.createFromCursor(wrapped); // mening ObjectCursorCreator dan bo'lsa
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
