/*
 * Exposes the "devices" table of a DeviceDatabase to other app components through content URIs.
 * Each operation matches the URI against two patterns: the whole collection (code 10) or one row
 * whose numeric id is the last path segment (code 20). The database helper is built in onCreate,
 * which must run before any other call. Writes notify observers of the URI, and query registers
 * that URI on its cursor so observers learn of changes. Delete, insert and query print and swallow
 * SQLite errors and return their initial value instead.
 */
package com.quasarel.wifiinfo.Helpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

import app.devices.DeviceDatabase;

public class MyContentProvider extends ContentProvider {

    private static final String PROVIDER_NAME = "com.quasarel.wifiinfo.helpers.contentprovider";
    public static final Uri contentUri = Uri.parse("content://" + PROVIDER_NAME + "/todos");

    private static final UriMatcher uriMatcher;

    static {

        // Any URI not registered below matches NO_MATCH, which every method's default branch
        // rejects with IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "todos", 10);
        uriMatcher.addURI(PROVIDER_NAME, "todos/#", 20);

    }

    /**
     * Null until onCreate runs.
     */
    private DeviceDatabase dbHelper;


    public MyContentProvider() {

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int rowCount = 0;
        int uri_type = uriMatcher.match(uri);

        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            String id;
            switch (uri_type) {
                case 10:
                    rowCount = database.delete("devices",
                            selection, selectionArgs);
                    break;
                case 20:
                    id = uri.getLastPathSegment();
                    // With no caller selection, only the id clause is used and selectionArgs are
                    // dropped. Otherwise the two are joined, e.g. "_id=5 and name=?", with
                    // selectionArgs binding the placeholders.
                    if (TextUtils.isEmpty(selection)) {
                        rowCount = database.delete("devices",
                                "_id" + "=" + id, null);
                    } else {
                        rowCount = database.delete("devices",
                                "_id" + "=" + id + " and " + selection,
                                selectionArgs);
                    }
                    break;
                default:
                    // This exception is not a SQLiteException, so it escapes the catch below and
                    // reaches the caller.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            // Reached only when the delete did not throw, so failed deletes notify nobody.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (SQLiteException exception) {
            exception.printStackTrace();
        }
        // Stays 0 when a SQLiteException was caught.
        return rowCount;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Stays -1 if a SQLiteException is caught before the insert returns.
        long rowId = -1;
        int uriType = uriMatcher.match(uri);
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            // Only the collection URI accepts inserts. A single-row URI (code 20) is rejected.
            switch (uriType) {
                case 10:
                    rowId = database.insert("devices", null, values);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // to notify the Content Observers
            getContext().getContentResolver().notifyChange(uri, null);

            // The result holds only the decimal row id, e.g. "7", not the content URI with the id
            // appended.
            return Uri.parse(String.valueOf(rowId));
        } catch (SQLiteException exception) {
            exception.printStackTrace();
        }
        return Uri.parse(String.valueOf(rowId));
    }

    /*
       The onCreate() method initializes your
       content provider. Android calls this
       method when it starts your provider.
   */
    @Override
    public boolean onCreate() {

        // The helper exists from here on, and every other method relies on it being set.
        dbHelper = new DeviceDatabase(getContext());
        return false;
    }

    /*
    Returns null if the database query fails.
    The sort order passed in is ignored; rows
    are always ordered by _id descending.
    */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("devices");

        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case 20:
                // SQLiteQueryBuilder ANDs this id clause with any selection the caller passes to
                // query.
                sqLiteQueryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;
            case 10:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Stays null when the query throws a SQLiteException.
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = sqLiteQueryBuilder.query(database, projection, selection,
                    selectionArgs, null, null, String.format(Locale.US, "%s DESC", "_id"));
            // make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (SQLiteException exception) {
            exception.printStackTrace();
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int rowCount = 0;
        int uriType = uriMatcher.match(uri);
        // Unlike the other methods, update has no catch, so a SQLiteException propagates to the
        // caller.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String rowId;

        switch (uriType) {
            case 10:
                rowCount = database.update("devices", values, selection, selectionArgs);
                break;
            case 20:
                rowId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // Combines the id and the caller's selection in the same way as delete.
                    rowCount = database.update("devices", values, "_id" + "=" + rowId, null);
                } else {
                    rowCount = database.update("devices", values,
                            "_id" + "=" + rowId + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // This method must return the number of rows updated.
        getContext().getContentResolver().notifyChange(uri, null);
        // Observers are notified before this, even when no row matched and rowCount is 0.
        return rowCount;
    }
}
