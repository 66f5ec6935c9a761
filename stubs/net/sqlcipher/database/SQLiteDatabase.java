/*
 * Replacement for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase: SQLCipher's
 * native libraries are Android's and don't load on the JVM, so the SQL work is handed on to
 * android.database.sqlite (real SQLite under Robolectric).
 * NO ENCRYPTION: the key is taken and not applied; files are plain SQLite.
 * Errors come out as net.sqlcipher.database.SQLiteException.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.AbstractWindowedCursor;
import net.sqlcipher.CursorWrapper;

public class SQLiteDatabase {

    public static final int CONFLICT_ABORT = android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;
    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: android.database.sqlite brings its own SQLite. */
    public static void loadLibs(Context context) {
    }

    /**
     * Opens the file at path; flags as android.database.sqlite's (0: read-write, the file must exist).
     * The key is not applied (no encryption).
     */
    public static SQLiteDatabase openDatabase(String path, String key,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** The new row id, or -1 on an error. */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    /** The new row id, or -1 when no row was inserted. */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    /** The rows of a query, as a CursorWrapper around the windowed cursor of android.database.sqlite. */
    public CursorWrapper rawQuery(String sql, String[] selectionArgs) {
        try {
            android.database.AbstractWindowedCursor cursor = (android.database.AbstractWindowedCursor) db.rawQuery(sql, selectionArgs);
            return new CursorWrapper(new AbstractWindowedCursor(cursor));
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static SQLiteException error(SQLException e) {
        return new SQLiteException(e.getMessage(), e);
    }
}
