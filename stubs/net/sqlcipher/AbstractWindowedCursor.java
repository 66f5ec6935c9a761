/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.AbstractWindowedCursor (its native
 * libraries are Android's and don't load on the JVM): a query result of
 * android.database.sqlite, whose cursor window getWindow() hands out.
 */
package net.sqlcipher;

public class AbstractWindowedCursor extends android.database.CursorWrapper {

    private final android.database.AbstractWindowedCursor cursor;

    public AbstractWindowedCursor(android.database.AbstractWindowedCursor cursor) {
        super(cursor);
        this.cursor = cursor;
    }

    /** The window holding the rows around the current position (filled once the cursor moved). */
    public CursorWindow getWindow() {
        return new CursorWindow(cursor.getWindow());
    }
}
