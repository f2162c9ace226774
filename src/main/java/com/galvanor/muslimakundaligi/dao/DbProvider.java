/*
 * Exposes the TABLE_HIKMAT table of SQLiteYordamchi's database as a content provider, with one URI
 * for the whole table and one for a single row ending in a numeric id. A static UriMatcher turns
 * each incoming URI into a table or row code, and every operation switches on that code and
 * rejects anything else with IllegalArgumentException. Each operation gets the database from
 * SQLiteYordamchi.getInstance when it runs, so onCreate does no setup. Writes call notifyChange on
 * the request URI, and query registers its cursor on that URI, so observers such as loaders can
 * reload after an insert, update or delete.
 */
package com.galvanor.muslimakundaligi.dao;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;

public class DbProvider extends ContentProvider {

    public static final String AUTHORITY = "com.galvanor.muslimakundaligi.Provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI_QUOTE = Uri.withAppendedPath(
            CONTENT_URI, "TABLE_HIKMAT");

    /**
     * getType returns this directory type for the table URI; the item type below uses the same
     * subtype and differs only in its base type.
     */
    private static final String MIME_TYPE_QUOTES = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.galvanor.muslimakundaligi.quotes_items";

    private static final String MIME_TYPE_QUOTE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.galvanor.muslimakundaligi.quotes_items";

    // integer values used in content URI
    private final static int Quotes = 1;
    private final static int Quote = 2;

    // Create and initialize URI matcher.
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The '#' wildcard matches only a numeric segment, so .../TABLE_HIKMAT/7 gives Quote,
        // while a non-numeric tail gives NO_MATCH (-1), which every switch below rejects.
        uriMatcher.addURI(AUTHORITY, "TABLE_HIKMAT", Quotes);
        uriMatcher.addURI(AUTHORITY, "TABLE_HIKMAT/#", Quote);
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening anything, because each operation opens the database when it
        // needs it.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case Quotes:
                queryBuilder.setTables(SQLiteYordamchi.TABLE_HIKMAT);
                break;
            case Quote:
                queryBuilder.setTables(SQLiteYordamchi.TABLE_HIKMAT);
                // For a row URI the id is path segment 1, since segment 0 is TABLE_HIKMAT. It is
                // escaped as a quoted literal, so /TABLE_HIKMAT/7 adds _id = '7', and the builder
                // ANDs this with any selection the caller passes.
                queryBuilder.appendWhere("_id = ");
                queryBuilder.appendWhereEscapeString(uri.getPathSegments()
                        .get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = SQLiteYordamchi.getInstance(getContext()).getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        // Registering the request URI means observers of this cursor hear the notifyChange calls
        // made by insert, update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case Quotes:
                return MIME_TYPE_QUOTES;
            case Quote:
                return MIME_TYPE_QUOTE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long id = 0;
        // Only the table URI is accepted here; a row URI falls through to default and throws.
        switch (uriMatcher.match(uri)) {
            case Quotes:
                SQLiteDatabase sqlDB = SQLiteYordamchi.getInstance(getContext()).getWritableDatabase();
                // CONFLICT_REPLACE removes any row that clashes on a unique or primary key and
                // then inserts the new one. A quote whose key already exists therefore replaces
                // the old row instead of failing. If the insert fails, the id is -1 and the
                // returned URI ends in -1.
                id = sqlDB.insertWithOnConflict(SQLiteYordamchi.TABLE_HIKMAT, null, contentValues,
                        SQLiteDatabase.CONFLICT_REPLACE);
                Uri returnUri = ContentUris.withAppendedId(DbProvider.CONTENT_URI_QUOTE, id);
                getContext().getContentResolver().notifyChange(uri, null);
                return returnUri;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;
        String id;
        String table;

        switch (uriMatcher.match(uri)) {
            case Quotes:
                table = SQLiteYordamchi.TABLE_HIKMAT;
                break;
            case Quote:
                table = SQLiteYordamchi.TABLE_HIKMAT;
                // A match on TABLE_HIKMAT/# guarantees two path segments, so this early break,
                // which leaves only the caller's selection, is reached only if that pattern
                // changes.
                if (uri.getPathSegments().size() <= 1) {
                    break;
                }
                id = uri.getPathSegments().get(1);
                // The id goes last in the args and '_id = ?' goes last in the clause, which keeps
                // the placeholders in order. For example, selection 'a = ?' with args {x} and id 5
                // becomes '(a = ?) AND _id = ?' with {x, 5}.
                selectionArgs = getSelectionArgs(id, selectionArgs);
                selection = getWhereClause("_id = ?", selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase sqlDB = SQLiteYordamchi.getInstance(getContext()).getWritableDatabase();

        // For the table URI with a null selection, delete removes every row and returns how many
        // it removed.
        rowsDeleted = sqlDB.delete(table, selection, selectionArgs);

        // Notifies the request URI so that cursors registered on it in query can reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        int rowsUpdated;
        String id;
        String table;

        switch (uriMatcher.match(uri)) {
            case Quotes:
                table = SQLiteYordamchi.TABLE_HIKMAT;
                break;
            case Quote:
                table = SQLiteYordamchi.TABLE_HIKMAT;
                // Uses the same id handling as delete: the row id is ANDed onto the caller's
                // selection as a bound argument.
                if (uri.getPathSegments().size() <= 1) {
                    break;
                }
                id = uri.getPathSegments().get(1);
                selectionArgs = getSelectionArgs(id, selectionArgs);
                selection = getWhereClause("_id = ?", selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase sqlDB = SQLiteYordamchi.getInstance(getContext()).getWritableDatabase();
        // Returns the number of rows changed; a null selection on the table URI updates every row.
        rowsUpdated = sqlDB.update(table, contentValues, selection,
                selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    //////// Helpers

    private static String getWhereClause(String extendWhere, String selection) {
        // The caller's clause is wrapped in parentheses so that an OR inside it cannot bind to the
        // added condition. A null selection returns extendWhere unchanged.
        selection = selection != null ? "(" + selection + ") AND "
                + extendWhere : extendWhere;
        return selection;
    }

    /**
     * Returns a new array with extendArg after the caller's arguments and leaves the input array
     * unmodified.
     */
    private static String[] getSelectionArgs(String extendArg,
                                            String[] selectionArgs) {
        String[] newSelectionArgs;
        // A null argument array becomes a one-element array that holds only the id.
        if (selectionArgs == null) {
            newSelectionArgs = new String[1];
            newSelectionArgs[0] = extendArg;
        } else {
            newSelectionArgs = new String[selectionArgs.length + 1];
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
            newSelectionArgs[selectionArgs.length] = extendArg;
        }
        return newSelectionArgs;
    }

}
