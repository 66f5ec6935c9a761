/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (its native libraries are
 * Android's and don't load on the JVM). No encryption: see database.SQLiteDatabase.
 * An error in SQL work.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
