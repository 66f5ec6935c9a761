/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.CursorWindow (its native libraries are
 * Android's and don't load on the JVM): the type checks of a cell, read from Android's own
 * cursor window (android.database.CursorWindow). Rows are cursor positions.
 */
package net.sqlcipher;

import android.database.Cursor;

public class CursorWindow {

    private final android.database.CursorWindow window;

    public CursorWindow(android.database.CursorWindow window) {
        this.window = window;
    }

    public boolean isNull(int row, int column) {
        return window.getType(row, column) == Cursor.FIELD_TYPE_NULL;
    }

    public boolean isLong(int row, int column) {
        return window.getType(row, column) == Cursor.FIELD_TYPE_INTEGER;
    }

    public boolean isFloat(int row, int column) {
        return window.getType(row, column) == Cursor.FIELD_TYPE_FLOAT;
    }

    public boolean isString(int row, int column) {
        return window.getType(row, column) == Cursor.FIELD_TYPE_STRING;
    }

    public boolean isBlob(int row, int column) {
        return window.getType(row, column) == Cursor.FIELD_TYPE_BLOB;
    }
}
