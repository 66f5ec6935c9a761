/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.CursorWrapper (its native libraries are
 * Android's and don't load on the JVM): what SQLiteDatabase.rawQuery returns; the windowed
 * cursor it wraps is kept in the private field mCursor.
 */
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper {

    private final AbstractWindowedCursor mCursor;

    public CursorWrapper(AbstractWindowedCursor cursor) {
        super(cursor);
        mCursor = cursor;
    }
}
