/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (its native
 * libraries are Android's and don't load on the JVM). No encryption: see SQLiteDatabase.
 * Thrown when SQLite reports an error, e.g. a file that can't be opened or a bad statement.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
