package com.galvanor.muslimakundaligi.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Queries the content resolver off the main thread and hands the rows over as an
 * ObjectCursorWrapper, so each row can be read as a T. While started, a change notified for the
 * cursor's URI loads it again; a cursor that is replaced or no longer wanted is closed here.
 */
public class ObjectCursorLoader<T> extends AsyncTaskLoader<ObjectCursorWrapper<T>> {
    private final ForceLoadContentObserver mObserver;

    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;
    private final Class<T> mClass;

    // The result last delivered (or kept for the next start)
    private ObjectCursorWrapper<T> mCursor;

    public ObjectCursorLoader(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder, Class<T> clz) {
        super(context);
        mObserver = new ForceLoadContentObserver();
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mClass = clz;
    }

    /**
     * Runs on the loader's worker thread.
     */
    @Override
    public ObjectCursorWrapper<T> loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection,
                mSelectionArgs, mSortOrder);
        if (cursor == null) {
            return null;
        }
        // getCount fills the cursor window here instead of on the main thread
        cursor.getCount();
        // The provider sets the notification URI on the cursor; a change on it reaches mObserver,
        // which reloads (or marks the content changed while stopped).
        cursor.registerContentObserver(mObserver);
        return new ObjectCursorWrapper<T>(cursor, mClass);
    }

    @Override
    public void deliverResult(ObjectCursorWrapper<T> cursor) {
        if (isReset()) {
            // Nobody wants it any more
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        ObjectCursorWrapper<T> oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one has been handed over
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * A load that was cancelled still finishes; its cursor is not delivered, so it is closed.
     */
    @Override
    public void onCanceled(ObjectCursorWrapper<T> cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
